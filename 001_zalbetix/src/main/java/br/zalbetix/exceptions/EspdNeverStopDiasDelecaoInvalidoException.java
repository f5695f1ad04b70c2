/*
 * Unchecked exception with serialVersionUID fixed at 1. Its only constructor resolves a
 * TspdConstMessages entry with substitutions and logs it at ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopDiasDelecaoInvalidoException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;
	
	public EspdNeverStopDiasDelecaoInvalidoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
	
}
