/*
 * Unchecked exception built from a TspdConstMessages entry with substitutions or from a literal
 * message. In both cases the base class logs the text at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopContingenciaException extends EspdNeverStopBaseException {
    public EspdNeverStopContingenciaException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopContingenciaException(String mensagem, String className) {
        super(mensagem, className);
    }

}
