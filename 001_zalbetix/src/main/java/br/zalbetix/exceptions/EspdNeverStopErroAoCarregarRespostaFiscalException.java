/*
 * Unchecked exception built in one of two ways. A TspdConstMessages entry with arguments is
 * formatted and logged at ERROR by the base class. A bare cause logs nothing and leaves
 * detailMessage at its initial value.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoCarregarRespostaFiscalException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;

	public EspdNeverStopErroAoCarregarRespostaFiscalException(TspdConstMessages resName,
			String className, Object... arguments) {
		super(resName, className, arguments);
	}
    
    public EspdNeverStopErroAoCarregarRespostaFiscalException(Throwable cause){
    	super(cause);
    }
}
