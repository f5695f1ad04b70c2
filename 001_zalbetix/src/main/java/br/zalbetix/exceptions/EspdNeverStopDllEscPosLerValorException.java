package br.zalbetix.exceptions;

/**
 * Classe para tratar exceções da dll escpos
 *
 */
public class EspdNeverStopDllEscPosLerValorException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopDllEscPosLerValorException(String mensagem, String className) {
		super(mensagem, className);
	}

}
