/*
 * Exception type that callers can catch on its own. Its only constructor forwards the message
 * constant, the cause text and the substitutes unchanged to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopImportaEdocException extends EspdNeverStopBaseException {
	public EspdNeverStopImportaEdocException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
