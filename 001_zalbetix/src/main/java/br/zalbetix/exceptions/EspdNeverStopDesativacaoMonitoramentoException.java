/*
 * Unchecked exception with a single constructor that turns a TspdConstMessages entry into its
 * message and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDesativacaoMonitoramentoException extends EspdNeverStopBaseException {
    public EspdNeverStopDesativacaoMonitoramentoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
