/*
 * Unchecked exception taking either a TspdConstMessages entry with substitutions or a plain
 * message. The base class logs whichever is given at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConfiguracaoException extends EspdNeverStopBaseException {
    public EspdNeverStopConfiguracaoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    /**
     * Takes the log name first and the message second, the reverse of the sibling classes, and
     * swaps them back for the base call.
     */
    public EspdNeverStopConfiguracaoException(String LOG_NAME_CONFIGURACAO, String mensagem) {
        super(mensagem, LOG_NAME_CONFIGURACAO);
    }
}
