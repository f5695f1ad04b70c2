package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * Exception type that callers can catch on its own. Its constructor passes the TspdConstMessages
 * entry, the cause text and the substitutes straight to EspdNeverStopBaseException.
 */
public class EspdNeverStopRotaInvalidaException extends EspdNeverStopBaseException {
	public EspdNeverStopRotaInvalidaException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
