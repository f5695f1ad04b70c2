/*
 * Unchecked exception whose only constructor has the base class format a TspdConstMessages entry
 * with substitutions and log it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCFeSatSituacaoNaoPodeCancelarException extends EspdNeverStopBaseException {
    public EspdNeverStopCFeSatSituacaoNaoPodeCancelarException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
