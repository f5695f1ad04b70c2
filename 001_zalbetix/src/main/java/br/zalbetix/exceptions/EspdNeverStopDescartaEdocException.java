/*
 * Unchecked exception whose one constructor formats a TspdConstMessages entry and logs it at ERROR
 * through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDescartaEdocException extends EspdNeverStopBaseException {
    public EspdNeverStopDescartaEdocException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
