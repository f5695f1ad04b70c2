/*
 * HTTP request exception subclass with no added state. It passes either a message constant or
 * text, together with arguments, straight to its parent.
 */
package br.zalbetix.exceptions.http;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopTimeOutException extends EspdNeverStopRequestHTTPException {

    public EspdNeverStopTimeOutException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNeverStopTimeOutException(String classeGeradora, String mensagem, Object... args) {
        super(classeGeradora, mensagem, args);
    }
}
