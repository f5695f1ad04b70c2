package br.zalbetix.exceptions;

/**
 * Classe para tratar exceções da dll escpos
 *
 */
public class EspdNeverStopDllEscPosDiretorioNaoExisteException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopDllEscPosDiretorioNaoExisteException(String mensagem, String className) {
		super(mensagem, className);
	}

}
