/*
 * Exception type that callers can catch on its own. Its constructor forwards the TspdConstMessages
 * entry, the cause text and the substitute values unchanged to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopImpressaoSituacaoInvalidaException extends EspdNeverStopBaseException {
	public EspdNeverStopImpressaoSituacaoInvalidaException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
