/*
 * Unchecked exception whose single constructor formats a TspdConstMessages entry with
 * substitutions and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDuplicidadeNumeracaoException extends EspdNeverStopBaseException {
    public EspdNeverStopDuplicidadeNumeracaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
