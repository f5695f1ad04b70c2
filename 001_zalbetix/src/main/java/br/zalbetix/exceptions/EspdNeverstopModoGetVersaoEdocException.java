/*
 * Exception type with two constructors. One takes a TspdConstMessages entry with cause text and
 * substitutes; the other takes a raw code and cause string. Both forward unchanged to
 * EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverstopModoGetVersaoEdocException extends EspdNeverStopBaseException {
	public EspdNeverstopModoGetVersaoEdocException (TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverstopModoGetVersaoEdocException(String code, String cause) {
		super(code, cause);
	}
}
