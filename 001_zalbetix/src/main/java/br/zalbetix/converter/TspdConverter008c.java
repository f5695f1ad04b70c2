package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008c 
 *
 */
public class TspdConverter008c extends TspdConverter008b {
	
	public TspdConverter008c() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008c));
	}
}
