/*
 * Unchecked exception whose one constructor has the base class format a TspdConstMessages entry
 * with its substitutions and log it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdCampoVazioException extends EspdNeverStopBaseException {


    public EspdCampoVazioException(TspdConstMessages resName, String className,
                                   Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
