/*
 * Exception type with two constructors. One takes a message constant plus substitutes; the other
 * takes a plain code string and cause text. Both pass their arguments straight to
 * EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopMfeTimeoutException extends EspdNeverStopBaseException {
	public EspdNeverStopMfeTimeoutException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverStopMfeTimeoutException(String code, String cause) {
		super(code, cause);
	}
}
