package br.zalbetix.exceptions;

/**
 * Classe para tratar exceções da dll escpos
 *
 */
public class EspdNeverStopDllEscPosExecutarComandoException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopDllEscPosExecutarComandoException(String mensagem, String className) {
		super(mensagem, className);
	}

}
