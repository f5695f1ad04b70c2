/*
 * Exception type with three constructors: a message constant with substitutes, a message constant
 * with cause text and a Throwable, or a Throwable alone. Each forwards its arguments to
 * EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopUnMarshallException extends EspdNeverStopBaseException {
	public EspdNeverStopUnMarshallException(TspdConstMessages tspdConstMessage, String fullCause,
			Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	/**
	 * Takes an explicit Throwable instead of varargs, so it selects a different constructor in the
	 * base class than the substitutes form.
	 */
	public EspdNeverStopUnMarshallException(final TspdConstMessages tspdConstMessage, final String fullCause,
			final Throwable cause) {
		super(tspdConstMessage, fullCause, cause);
	}

	/**
	 * Wraps an existing Throwable without a message constant or cause text.
	 */
	public EspdNeverStopUnMarshallException(Throwable cause) {
		super(cause);
	}
}
