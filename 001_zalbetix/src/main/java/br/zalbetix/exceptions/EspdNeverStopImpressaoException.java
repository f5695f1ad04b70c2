/*
 * Exception type with three constructors: a message constant with substitutes, a wrapped
 * Throwable, or a plain code and cause pair. Each one hands its arguments straight to
 * EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopImpressaoException extends EspdNeverStopBaseException {
	public EspdNeverStopImpressaoException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverStopImpressaoException(Throwable cause) {
		super(cause);
	}

	public EspdNeverStopImpressaoException(String code, String cause) {
		super(code, cause);
	}
}
