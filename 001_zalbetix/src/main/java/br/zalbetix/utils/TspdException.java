/*
 * Rethrows an EspdNeverStopBaseException as it is and wraps any other exception in an
 * EspdNeverStopCenarioNaoTratadoException carrying its message, so handleException never returns
 * normally.
 */
package br.zalbetix.utils;

import br.zalbetix.exceptions.EspdNeverStopBaseException;
import br.zalbetix.exceptions.EspdNeverStopCenarioNaoTratadoException;
import br.zalbetix.types.TspdConstMessages;

public abstract class TspdException {

	public final static void handleException(Exception e) {
		if (e instanceof EspdNeverStopBaseException) {
			throw (RuntimeException) e;
		}
		throw new EspdNeverStopCenarioNaoTratadoException(TspdConstMessages.ERRO_INESPERADO, TspdException.class.getSimpleName(), e.getMessage());
	}
}
