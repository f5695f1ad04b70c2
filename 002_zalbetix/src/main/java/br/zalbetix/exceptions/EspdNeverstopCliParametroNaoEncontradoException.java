/*
 * Unchecked exception with one constructor that forwards the message to RuntimeException, adding
 * no fields.
 */
package br.zalbetix.exceptions;

public class EspdNeverstopCliParametroNaoEncontradoException extends RuntimeException {

    public EspdNeverstopCliParametroNaoEncontradoException(String mensagem) { super(mensagem); }

}
