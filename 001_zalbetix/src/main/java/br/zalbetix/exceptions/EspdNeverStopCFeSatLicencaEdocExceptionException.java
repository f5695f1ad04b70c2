/*
 * Unchecked exception whose sole constructor formats a TspdConstMessages entry with substitutions
 * as its message and logs it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCFeSatLicencaEdocExceptionException extends EspdNeverStopBaseException {
    public EspdNeverStopCFeSatLicencaEdocExceptionException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
