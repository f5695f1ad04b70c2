package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

/**
 * Exception utilizada quando a dll nao eh localizada
 */
public class EspdNeverstopDllEscPosNaoLocalizadaException extends EspdNeverStopBaseException {

    /**
     * Serial Version
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Construtor
     * 
     * @param tspdConstMessage mensagem do arquivo TspdConstMessages
     * @param message texto para a mensagem
     */ 
    public EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages tspdConstMessage, final String message) {
        super(tspdConstMessage, message);
    }

}
