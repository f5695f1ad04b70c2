/*
 * Unchecked exception whose single constructor resolves a TspdConstMessages entry with
 * substitutions and logs it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConsultaOfflineCheckParamsException extends EspdNeverStopBaseException {

    public EspdNeverStopConsultaOfflineCheckParamsException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
