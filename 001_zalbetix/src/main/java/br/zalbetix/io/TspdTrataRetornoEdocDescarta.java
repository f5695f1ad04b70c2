/*
 * Wraps the whole parsed text returned for a discard into a single TspdRetornoEdocDescarta.
 * Parsing and logging both run in the constructor. getRetornoDescarta returns null when the base
 * class flagged an exception.
 */
package br.zalbetix.io;

import br.zalbetix.types.TspdConstMessages;

/**
 * Trata o retorno vindo do eDoc.
 */
public class TspdTrataRetornoEdocDescarta extends TspdTrataRetornoEdocBase {
	
	// Atributos
	private TspdRetornoEdocDescarta retornoDescarta = null;
	
	
	// Construtor Público
	public TspdTrataRetornoEdocDescarta(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			log(TspdConstMessages.LOG_DESCARTANFCE_RETORNO_EDOC, retornoParseado);
			
			tratarRetornoDescarta(retornoParseado);
		}
	}
	
	
	// Métodos Privados
	private void tratarRetornoDescarta(final String conteudo) {
		retornoDescarta = new TspdRetornoEdocDescarta(conteudo);
	}
	
	
	// Métodos Públicos
	public final TspdRetornoEdocDescarta getRetornoDescarta() {
		return retornoDescarta;
	}
	
}
