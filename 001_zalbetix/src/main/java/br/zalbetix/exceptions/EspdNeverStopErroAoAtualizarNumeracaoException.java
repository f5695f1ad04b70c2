/*
 * Unchecked exception with one constructor that resolves a TspdConstMessages entry and logs it at
 * ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoAtualizarNumeracaoException extends EspdNeverStopBaseException {
    public EspdNeverStopErroAoAtualizarNumeracaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
