/*
 * Specializes the shared CFe-SAT converter base by installing a dictionary built for schema
 * version ve0006 after base construction finishes.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquemaSat;

public class TspdConverterCFeSat0006 extends TspdConverterCFeSatBase {
	public TspdConverterCFeSat0006() {
		super();
		setDicionario(new TspdDictionary(TspdVersaoEsquemaSat.ve0006));
	}
}
