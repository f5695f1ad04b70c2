/*
 * Exception used only as a distinct type to catch. Its constant-based and text-based constructors
 * both delegate directly to the base exception without changing anything.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopTelemetryParserInvalidSqlQueryException extends EspdNeverStopBaseException {

    public EspdNeverstopTelemetryParserInvalidSqlQueryException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNeverstopTelemetryParserInvalidSqlQueryException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
