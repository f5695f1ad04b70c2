/*
 * Unchecked exception whose message is a formatted TspdConstMessages entry, logged at ERROR by the
 * base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConverterTX2ParaXMLException extends EspdNeverStopBaseException {
    public EspdNeverStopConverterTX2ParaXMLException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    /**
     * No base constructor takes a TspdConstMessages with a Throwable, so this call binds to the
     * varargs one. The cause becomes the only substitution value and is not kept as the chained
     * cause.
     */
    public EspdNeverStopConverterTX2ParaXMLException(TspdConstMessages erroAoGerarXml, String className, Throwable cause) {
        super(erroAoGerarXml, className, cause);
    }
}
