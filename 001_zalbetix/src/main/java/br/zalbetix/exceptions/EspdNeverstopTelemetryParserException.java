package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * The Class EspdNeverstopTelemetryParserException.
 */
public class EspdNeverstopTelemetryParserException extends EspdNeverStopBaseException {

    /**
     * Instantiates a new espd neverstop telemetry parser exception.
     *
     * @param constMessage the const message
     * @param fullCause the full cause
     * @param substitutes the substitutes
     */
    public EspdNeverstopTelemetryParserException(TspdConstMessages constMessage, String fullCause, Object... substitutes) {
        super(constMessage, fullCause, substitutes);
    }

    /**
     * Instantiates a new espd neverstop telemetry parser exception.
     *
     * @param code the code
     * @param cause the cause
     */
    public EspdNeverstopTelemetryParserException(String code, String cause) {
        super(code, cause);
    }

}
