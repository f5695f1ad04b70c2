package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008i 
 *
 */
public class TspdConverter008i extends TspdConverter008h {

	public TspdConverter008i() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008i));
	}
	
}
