/*
 * Exception with no fields. Each constructor forwards to the matching base constructor, so a
 * thrower can choose between a message constant with extra arguments and plain text.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopTelemetryParserInvalidQueryTypeException extends EspdNeverStopBaseException {

    public EspdNeverstopTelemetryParserInvalidQueryTypeException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNeverstopTelemetryParserInvalidQueryTypeException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
