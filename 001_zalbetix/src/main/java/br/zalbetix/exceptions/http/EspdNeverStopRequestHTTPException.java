/*
 * Parent type for the HTTP exceptions in this package. It extends the base exception and offers a
 * constant-based constructor and two text-based ones, all of which delegate to the superclass.
 */
package br.zalbetix.exceptions.http;

import br.zalbetix.exceptions.EspdNeverStopBaseException;
import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopRequestHTTPException extends EspdNeverStopBaseException {

    public EspdNeverStopRequestHTTPException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNeverStopRequestHTTPException(String classeGeradora, String mensagem, Object... args) {
        super(classeGeradora, mensagem, args);
    }
    /**
     * In Java, a call with exactly two strings resolves to this fixed-arity overload rather than
     * the varargs one above.
     */
    public EspdNeverStopRequestHTTPException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
