/*
 * Exception built only from a message constant, a generating class name and optional arguments,
 * all passed to the base.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopTipoNodeInvalidoException extends EspdNeverStopBaseException {

    public EspdNeverstopTipoNodeInvalidoException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

}
