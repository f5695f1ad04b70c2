/*
 * Unchecked exception, so callers need no throws clause; it keeps only the message it receives.
 */
package br.zalbetix.exceptions;

public class EspdNeverstopCliComandoException extends RuntimeException {

    public EspdNeverstopCliComandoException(String mensagemErro) { super(mensagemErro); }

}
