package br.zalbetix.exceptions;

/**
 * Exception utilizada quando a dll eh localizada mas o arquivo da impressora
 * nao eh
 */
public class EspdNeverstopDllEscPosArquivoNaoLocalizadoException extends EspdNeverStopBaseException {

    /**
     * Serial version
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construtor
     * 
     * @param code código interno da mensagem
     * @param message texto para a mensagem
     */
    public EspdNeverstopDllEscPosArquivoNaoLocalizadoException(final String code, final String message) {
        super(code, message);
    }

}
