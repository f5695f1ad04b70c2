package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * The Class EspdNeverstopTelemetryParserInvalidConfigQueryException.
 */
public class EspdNeverstopTelemetryParserInvalidConfigQueryException extends EspdNeverStopBaseException {

    /**
     * Instantiates a new espd neverstop telemetry parser invalid config query exception.
     *
     * @param constMessage the const message
     * @param fullCause the full cause
     * @param substitutes the substitutes
     */
    public EspdNeverstopTelemetryParserInvalidConfigQueryException(TspdConstMessages constMessage, String fullCause, Object... substitutes) {
        super(constMessage, fullCause, substitutes);
    }

    /**
     * Instantiates a new espd neverstop telemetry parser invalid config query exception.
     *
     * @param code the code
     * @param cause the cause
     */
    public EspdNeverstopTelemetryParserInvalidConfigQueryException(String code, String cause) {
        super(code, cause);
    }

}
