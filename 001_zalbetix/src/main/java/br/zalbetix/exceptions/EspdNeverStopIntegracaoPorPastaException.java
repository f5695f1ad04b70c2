/*
 * Exception type that callers can catch on its own. Its constructor passes the message constant,
 * the cause text and the substitutes directly to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopIntegracaoPorPastaException extends EspdNeverStopBaseException {
	public EspdNeverStopIntegracaoPorPastaException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
