/*
 * Exception that carries nothing beyond what the base exception stores. Its two constructors
 * accept either a message constant with arguments or a text message.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNevertopCFeSatFilaIntegradorMfeException extends EspdNeverStopBaseException {

    public EspdNevertopCFeSatFilaIntegradorMfeException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNevertopCFeSatFilaIntegradorMfeException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
