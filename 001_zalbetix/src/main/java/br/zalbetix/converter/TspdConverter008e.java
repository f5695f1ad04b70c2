package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008e 
 *
 */
public class TspdConverter008e extends TspdConverter008d {

	public TspdConverter008e() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008e));
	}
}
