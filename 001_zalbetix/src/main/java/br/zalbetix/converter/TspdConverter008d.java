package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008d 
 *
 */
public class TspdConverter008d extends TspdConverter008c {

	public TspdConverter008d() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008d));
	}
}
