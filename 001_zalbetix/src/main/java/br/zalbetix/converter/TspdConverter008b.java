package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008b 
 *
 */
public class TspdConverter008b extends TspdConverter008a {
	
	public TspdConverter008b() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008b));
	}
}
