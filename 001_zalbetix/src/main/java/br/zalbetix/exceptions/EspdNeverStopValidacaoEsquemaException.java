/*
 * Exception type with two constructors. One takes a message constant with substitutes; the other
 * takes a prefix code string with cause text. Both forward to EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopValidacaoEsquemaException extends EspdNeverStopBaseException {

	/**
	 * Java serialization compares this value when reading an instance back, so changing it makes
	 * previously written instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	public EspdNeverStopValidacaoEsquemaException(final TspdConstMessages tspdConstMessage, final String fullCause,
			final Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverStopValidacaoEsquemaException(String prefixCode, String fullCause) {
		super(prefixCode, fullCause);
	}

}
