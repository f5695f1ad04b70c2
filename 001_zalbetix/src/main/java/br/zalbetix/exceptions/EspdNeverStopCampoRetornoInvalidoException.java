/*
 * Unchecked exception built from a TspdConstMessages entry with substitutions or from a literal
 * message, logged at ERROR by the base class. Its serialVersionUID is fixed at 1.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCampoRetornoInvalidoException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;
	
	public EspdNeverStopCampoRetornoInvalidoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

	public EspdNeverStopCampoRetornoInvalidoException(String mensagem, String className) {
		super(mensagem, className);
	}

}
