/*
 * Exception type that callers can catch on its own. Its single constructor passes the
 * TspdConstMessages entry, the cause text and any substitute values straight to
 * EspdNeverStopBaseException.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopObterNumeracaoAutomaticaNaoEncontradaException extends EspdNeverStopBaseException {
	public EspdNeverStopObterNumeracaoAutomaticaNaoEncontradaException(TspdConstMessages tspdConstMessage,
			String fullCause, Object... substitutes) {
		super(tspdConstMessage, fullCause, substitutes);
	}
}
