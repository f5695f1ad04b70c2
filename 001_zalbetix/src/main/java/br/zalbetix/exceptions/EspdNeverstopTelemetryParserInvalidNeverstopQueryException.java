/*
 * Exception that adds no state or logic of its own; both constructors pass their arguments
 * unchanged to the base exception, which handles any message building.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopTelemetryParserInvalidNeverstopQueryException extends EspdNeverStopBaseException {

    public EspdNeverstopTelemetryParserInvalidNeverstopQueryException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    /**
     * Lets callers supply free text instead of a message constant. There are no extra arguments
     * here.
     */
    public EspdNeverstopTelemetryParserInvalidNeverstopQueryException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
