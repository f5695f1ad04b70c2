/*
 * Unchecked exception with one constructor that formats a TspdConstMessages entry and logs it at
 * ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCenarioErradoException extends EspdNeverStopBaseException {
    public EspdNeverStopCenarioErradoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
