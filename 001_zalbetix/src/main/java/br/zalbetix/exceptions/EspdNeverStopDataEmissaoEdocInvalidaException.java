/*
 * Unchecked exception with one constructor that formats a TspdConstMessages entry and logs it at
 * ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDataEmissaoEdocInvalidaException extends EspdNeverStopBaseException {
    public EspdNeverStopDataEmissaoEdocInvalidaException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
