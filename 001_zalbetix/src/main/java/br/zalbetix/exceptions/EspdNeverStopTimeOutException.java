package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * Exception type that callers can catch on its own. Its constructor forwards the message constant,
 * the cause text and the substitutes unchanged to EspdNeverStopBaseException.
 */
public class EspdNeverStopTimeOutException extends EspdNeverStopBaseException {
	public EspdNeverStopTimeOutException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
