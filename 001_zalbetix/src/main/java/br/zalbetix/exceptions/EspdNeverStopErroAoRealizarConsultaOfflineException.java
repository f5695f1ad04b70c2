/*
 * Unchecked exception with an explicit serialVersionUID. Its single constructor formats a
 * TspdConstMessages entry with substitutions and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoRealizarConsultaOfflineException extends EspdNeverStopBaseException {
	
	private static final long serialVersionUID = -4878822374339006861L;
	
	public EspdNeverStopErroAoRealizarConsultaOfflineException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
