package br.zalbetix.exceptions;

/**
 * Classe para tratar exceções da dll escpos
 *
 */
public class EspdNeverStopDllEscPosGravarValorException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopDllEscPosGravarValorException(String mensagem, String className) {
		super(mensagem, className);
	}

}
