/*
 * Exception type that can be built in two ways. One takes a TspdConstMessages entry with a cause
 * and substitutes; the other takes a raw code string and cause text. Both forward to
 * EspdNeverStopBaseException unchanged.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopMfeRespostaInvalidaIntegradorException extends EspdNeverStopBaseException {
	public EspdNeverStopMfeRespostaInvalidaIntegradorException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}

	public EspdNeverStopMfeRespostaInvalidaIntegradorException(String code,
			String cause) {
		super(code, cause);
	}
}
