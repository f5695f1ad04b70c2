/*
 * Unchecked exception with a single constructor that turns a TspdConstMessages entry plus
 * substitutions into its message and logs it at ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopAdicionarNumeracaoAutomaticaException extends EspdNeverStopBaseException {

    public EspdNeverStopAdicionarNumeracaoAutomaticaException(TspdConstMessages resName, String className,
                                                              Object... substituicoes) {
        super(resName, className, substituicoes);
    }


}
