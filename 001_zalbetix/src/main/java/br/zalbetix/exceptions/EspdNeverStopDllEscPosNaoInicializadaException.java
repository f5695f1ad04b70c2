package br.zalbetix.exceptions;

/**
 * Classe para tratar exceções da dll escpos
 *
 */
public class EspdNeverStopDllEscPosNaoInicializadaException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopDllEscPosNaoInicializadaException(String mensagem, String className) {
		super(mensagem, className);
	}

}
