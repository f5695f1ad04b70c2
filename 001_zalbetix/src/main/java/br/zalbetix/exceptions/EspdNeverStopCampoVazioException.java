/*
 * Unchecked exception whose message is either a formatted TspdConstMessages entry or a given
 * string. Both constructors log the text at ERROR under className through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCampoVazioException extends EspdNeverStopBaseException {
    public EspdNeverStopCampoVazioException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopCampoVazioException(String mensagem, String className){
        super(mensagem, className);
    }
}
