/*
 * Contract for converting the text of a TXT document into a conversion result.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdConverterReturn;

public interface TspdConverter {
	TspdConverterReturn converter(String arquivoTXT);
}
