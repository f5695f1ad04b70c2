/*
 * Exception type that callers can catch on its own. Its constructor passes the TspdConstMessages
 * entry, the cause text and the substitute values directly to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopNaoHouveComunicacaoEdocException extends EspdNeverStopBaseException {
	public EspdNeverStopNaoHouveComunicacaoEdocException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
