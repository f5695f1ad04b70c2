/*
 * Unchecked exception whose single constructor resolves a TspdConstMessages entry with
 * substitutions and logs it at ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCenarioNaoTratadoException extends EspdNeverStopBaseException {
    public EspdNeverStopCenarioNaoTratadoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
