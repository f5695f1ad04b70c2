/*
 * Extends RuntimeException, so it can propagate without being declared; it carries just a message.
 */
package br.zalbetix.exceptions;

public class EspdNeverstopCliParametroInvalidoException extends RuntimeException {

    public EspdNeverstopCliParametroInvalidoException(String mensagem) { super(mensagem); }

}
