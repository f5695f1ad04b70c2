/*
 * Unchecked exception taking either a TspdConstMessages entry with substitutions or literal text
 * as its message. The base class logs whichever is given at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopCampoInvalidoException extends EspdNeverStopBaseException {
    public EspdNeverStopCampoInvalidoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopCampoInvalidoException(String mensagem, String className){
        super(mensagem, className);
    }
}
