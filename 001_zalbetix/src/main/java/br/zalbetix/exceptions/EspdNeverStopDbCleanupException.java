/*
 * Unchecked exception whose only constructor resolves a TspdConstMessages entry and logs it at
 * ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDbCleanupException extends EspdNeverStopBaseException {
    public EspdNeverStopDbCleanupException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
