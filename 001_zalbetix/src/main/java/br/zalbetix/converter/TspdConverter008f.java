package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008f 
 *
 */
public class TspdConverter008f extends TspdConverter008e {
	
	public TspdConverter008f() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008f));
	}
}
