package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008i1
 *
 */
public class TspdConverter008i1 extends TspdConverter008i {

	public TspdConverter008i1() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008i1));
	}
}
