/*
 * Exception type that callers can catch on its own. Its constructor forwards the TspdConstMessages
 * entry, the cause text and the substitute values unchanged to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopVerificaCnpjArqIntegracaoException extends EspdNeverStopBaseException {
	public EspdNeverStopVerificaCnpjArqIntegracaoException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
