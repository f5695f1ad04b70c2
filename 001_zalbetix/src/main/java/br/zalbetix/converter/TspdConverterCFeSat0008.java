/*
 * Specializes the shared CFe-SAT converter base by installing a dictionary built for schema
 * version ve0008 after base construction finishes.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquemaSat;

public class TspdConverterCFeSat0008 extends TspdConverterCFeSatBase {
	public TspdConverterCFeSat0008() {
		super();
		setDicionario(new TspdDictionary(TspdVersaoEsquemaSat.ve0008));
	}
}
