/*
 * Unchecked exception taking either a TspdConstMessages entry with substitutions or a literal
 * message. Either way the base class logs the text at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoCancelarException extends EspdNeverStopBaseException {
    public EspdNeverStopErroAoCancelarException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopErroAoCancelarException(String mensagem, String className) {
        super(mensagem, className);
    }
}
