/*
 * Base for the unchecked exceptions here. Every constructor except the cause-only one sets
 * detailMessage and logs at ERROR through TspdLog under className while the object is being built,
 * so a log entry is written even if the exception is never thrown. getMessage returns
 * detailMessage, not the text passed to RuntimeException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;

import org.apache.log4j.Level;

public class EspdNeverStopBaseException extends RuntimeException {

    /**
     * Stays at its initial value when only a cause is given, so getMessage then ignores the
     * cause's own message.
     */
    private String detailMessage = "";

    public EspdNeverStopBaseException(TspdConstMessages resName, String className, Object... substituicoes) {
        this.detailMessage = TspdMessages.get(resName, substituicoes);
        TspdLog.log(className, Level.ERROR, resName, substituicoes);
    }

    public EspdNeverStopBaseException(String mensagem, String className) {
        this.detailMessage = mensagem;
        TspdLog.log(className, mensagem, Level.ERROR);
    }

    public EspdNeverStopBaseException(String message, String className, Throwable cause) {
        super(message, cause);
        this.detailMessage = message;
        TspdLog.log(className, message, Level.ERROR);
    }

    public EspdNeverStopBaseException(String key, String className, Object... substituicoes) {
        this.detailMessage = TspdMessages.get(key, substituicoes);
        TspdLog.log(className, key, Level.ERROR, substituicoes);
    }

    public EspdNeverStopBaseException(Throwable cause) {
        super(cause);
    }

    @Override
    public final String getMessage() {
        return detailMessage;
    }

}
