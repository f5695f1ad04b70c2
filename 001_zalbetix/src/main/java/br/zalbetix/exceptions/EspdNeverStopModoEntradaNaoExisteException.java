/*
 * Exception type that callers can catch on its own. Its constructor forwards the message constant,
 * the cause text and the substitute values unchanged to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopModoEntradaNaoExisteException extends EspdNeverStopBaseException {
	public EspdNeverStopModoEntradaNaoExisteException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
