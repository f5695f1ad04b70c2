/*
 * Unchecked exception whose message comes from a TspdConstMessages entry, from a String key with
 * substitutions, or from literal text. The base class logs each of these at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCheckParamsException extends EspdNeverStopBaseException {

    public EspdNeverStopCheckParamsException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    /**
     * A call with exactly two Strings binds to the literal-message constructor below, not to this
     * one, because Java prefers fixed-arity overloads over varargs.
     */
    public EspdNeverStopCheckParamsException(String key, String className, Object... substituicoes) {
        super(key, className, substituicoes);
    }

    public EspdNeverStopCheckParamsException(String mensagem, String className) {
        super(mensagem, className);
    }


}
