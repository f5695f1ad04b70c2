/*
 * Unchecked exception with one constructor that resolves a TspdConstMessages entry with
 * substitutions and logs it at ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCFeSatLicencaErroComunicacaoEdocException extends EspdNeverStopBaseException {
    public EspdNeverStopCFeSatLicencaErroComunicacaoEdocException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
