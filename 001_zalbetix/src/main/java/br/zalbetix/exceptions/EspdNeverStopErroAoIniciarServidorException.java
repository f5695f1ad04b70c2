/*
 * Unchecked exception carrying a literal message, which the base class logs at ERROR under
 * className.
 */
package br.zalbetix.exceptions;

public class EspdNeverStopErroAoIniciarServidorException extends EspdNeverStopBaseException {
    public EspdNeverStopErroAoIniciarServidorException(String mensagem, String className) {
        super(mensagem, className);
    }
}
