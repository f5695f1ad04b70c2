/*
 * Subclass of the HTTP request exception, so a handler catching that parent also catches this
 * type. Both constructors simply delegate upward.
 */
package br.zalbetix.exceptions.http;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConnectException extends EspdNeverStopRequestHTTPException {

    public EspdNeverStopConnectException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNeverStopConnectException(String classeGeradora, String mensagem, Object... args) {
        super(classeGeradora, mensagem, args);
    }
}
