/*
 * Exception with a single constructor, so it can only be created from a message constant plus
 * optional extra arguments.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopTipoEmissaoInvalidoException extends EspdNeverStopBaseException {

    public EspdNeverstopTipoEmissaoInvalidoException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }
}
