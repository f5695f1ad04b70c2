/*
 * Exception type with two constructors. One takes a message constant with substitutes; the other
 * takes a raw code string and cause text. Both forward to EspdNeverStopBaseException unchanged.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopParseException extends EspdNeverStopBaseException {
    public EspdNeverStopParseException(TspdConstMessages tspdConstMessage, String fullCause, Object... substitutes) {
        super(tspdConstMessage, fullCause, substitutes);
    }

    public EspdNeverStopParseException(String code, String cause) {
        super(code, cause);
    }
}
