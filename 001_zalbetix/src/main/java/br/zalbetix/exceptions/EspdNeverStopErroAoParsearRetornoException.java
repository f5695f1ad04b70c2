/*
 * Unchecked exception whose message is resolved from either a TspdConstMessages entry or a String
 * key, each with substitutions. The base class logs either form at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoParsearRetornoException extends EspdNeverStopBaseException {
    public EspdNeverStopErroAoParsearRetornoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopErroAoParsearRetornoException(String key, String className, Object... substituicoes) {
        super(key, className, substituicoes);
    }

}
