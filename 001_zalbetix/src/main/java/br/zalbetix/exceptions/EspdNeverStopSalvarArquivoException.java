package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * Exception type that callers can catch on its own. Its constructor passes the TspdConstMessages
 * entry, the cause text and the substitutes directly to EspdNeverStopBaseException.
 */
public class EspdNeverStopSalvarArquivoException extends EspdNeverStopBaseException {
	public EspdNeverStopSalvarArquivoException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
