/*
 * Unchecked exception with one constructor that resolves a TspdConstMessages entry with
 * substitutions and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConsumoIndevidoException extends EspdNeverStopBaseException {
    public EspdNeverStopConsumoIndevidoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }


}
