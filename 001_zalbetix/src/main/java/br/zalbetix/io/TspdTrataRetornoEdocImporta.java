/*
 * Builds one TspdRetornoEdocImporta from the whole parsed text returned for an import, inside the
 * constructor. When the base class flags an exception nothing is built and nothing is logged, so
 * getRetornoDescarta returns null.
 */
package br.zalbetix.io;

import br.zalbetix.types.TspdConstMessages;

/**
 * Trata o retorno vindo do eDoc.
 */
public class TspdTrataRetornoEdocImporta extends TspdTrataRetornoEdocBase {
	
	// Atributos
	private TspdRetornoEdocImporta retornoImporta = null;
	
	
	// Construtor Público
	public TspdTrataRetornoEdocImporta(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			log(TspdConstMessages.LOG_IMPORTACFE_RETORNO_EDOC, retornoParseado);
			
			tratarRetornoDescarta(retornoParseado);
		}
	}
	
	
	// Métodos Privados
	private void tratarRetornoDescarta(final String conteudo) {
		retornoImporta = new TspdRetornoEdocImporta(conteudo);
	}
	
	
	// Métodos Públicos
	public final TspdRetornoEdocImporta getRetornoDescarta() {
		return retornoImporta;
	}
	
}
