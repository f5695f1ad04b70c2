/*
 * Unchecked exception created from either a TspdConstMessages entry with substitutions or a plain
 * message string. In both cases the base class logs the text at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCFeSatLicencaException extends EspdNeverStopBaseException {
    public EspdNeverStopCFeSatLicencaException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopCFeSatLicencaException(String mensagem, String className) {
        super(mensagem, className);
    }
}
