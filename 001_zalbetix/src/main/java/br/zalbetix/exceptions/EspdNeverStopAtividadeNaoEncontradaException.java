/*
 * Unchecked exception with one constructor that resolves a TspdConstMessages entry and its
 * substitutions, then logs the result at ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopAtividadeNaoEncontradaException extends EspdNeverStopBaseException {
    public EspdNeverStopAtividadeNaoEncontradaException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
