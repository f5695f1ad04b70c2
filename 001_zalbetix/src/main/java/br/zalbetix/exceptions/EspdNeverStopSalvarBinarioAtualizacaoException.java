package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * Exception type that callers can catch on its own. Its constructor forwards the TspdConstMessages
 * entry, the cause text and the substitute values unchanged to EspdNeverStopBaseException.
 */
public class EspdNeverStopSalvarBinarioAtualizacaoException extends EspdNeverStopBaseException {
	public EspdNeverStopSalvarBinarioAtualizacaoException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
