/*
 * Unchecked exception with a single constructor that turns a TspdConstMessages entry with
 * substitutions into its message and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroInstaladorAtualizacaoException extends EspdNeverStopBaseException {

    public EspdNeverStopErroInstaladorAtualizacaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
