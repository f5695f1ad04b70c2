/*
 * Unchecked exception with a single constructor that formats a TspdConstMessages entry with
 * substitutions and logs it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCnpjDiferenteConfiguracaoException extends EspdNeverStopBaseException {
    public EspdNeverStopCnpjDiferenteConfiguracaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
