/*
 * Unchecked exception whose only state is the message string handed to its constructor.
 */
package br.zalbetix.exceptions;

public class EspdNeverstopCliHttpException extends RuntimeException {

    public EspdNeverstopCliHttpException(String mensagem) { super(mensagem); }

}
