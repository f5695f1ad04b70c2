/*
 * Unchecked exception whose one constructor has the base class format a TspdConstMessages entry
 * and log it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConsultaPersonalizadaException extends EspdNeverStopBaseException {
    public EspdNeverStopConsultaPersonalizadaException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
