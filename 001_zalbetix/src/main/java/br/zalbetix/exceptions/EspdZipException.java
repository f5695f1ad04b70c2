/*
 * Exception that offers only the constant-based constructor, which forwards its arguments
 * unchanged to the base.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdZipException extends EspdNeverStopBaseException {

    public EspdZipException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }
}
