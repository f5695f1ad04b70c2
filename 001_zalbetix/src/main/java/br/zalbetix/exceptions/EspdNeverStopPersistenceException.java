/*
 * Exception type with two constructors that differ only in how the code is given: a
 * TspdConstMessages constant or a plain code string. Each also takes the cause text and optional
 * substitutes and forwards all of them to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopPersistenceException extends EspdNeverStopBaseException {
	public EspdNeverStopPersistenceException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
	
	public EspdNeverStopPersistenceException(String code, String fullCause,
			Object... substitutes) {
		super(code, fullCause, substitutes);
	}
}
