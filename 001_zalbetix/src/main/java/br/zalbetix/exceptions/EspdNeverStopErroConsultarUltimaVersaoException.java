/*
 * Unchecked exception whose sole constructor formats a TspdConstMessages entry with substitutions
 * and logs it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroConsultarUltimaVersaoException extends EspdNeverStopBaseException {

    public EspdNeverStopErroConsultarUltimaVersaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
}
