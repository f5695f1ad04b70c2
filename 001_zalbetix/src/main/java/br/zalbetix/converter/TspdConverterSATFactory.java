/*
 * Creates a new converter on each call. ve0006 and ve0007 both get TspdConverterCFeSat0006, ve0008
 * gets TspdConverterCFeSat0008, and any other version gets null.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquemaSat;

public abstract class TspdConverterSATFactory {
	public static TspdConverter newConverter(TspdVersaoEsquemaSat versao){
		switch (versao) {
		case ve0006:
		case ve0007:
			return new TspdConverterCFeSat0006();
		case ve0008:
			return new TspdConverterCFeSat0008();
		}
		return null;
	}
}
