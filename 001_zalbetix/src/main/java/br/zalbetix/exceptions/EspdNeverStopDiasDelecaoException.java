/*
 * Unchecked exception with fixed serialVersionUID 1, whose constructor formats a TspdConstMessages
 * entry and logs it at ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDiasDelecaoException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;
	
	public EspdNeverStopDiasDelecaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
