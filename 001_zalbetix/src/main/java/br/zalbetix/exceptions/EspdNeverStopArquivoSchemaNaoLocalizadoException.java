/*
 * Unchecked exception built from either a TspdConstMessages entry with substitutions or a literal
 * message, which the base class logs at ERROR under className. It pins serialVersionUID to 1 so
 * its serialized form stays stable.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopArquivoSchemaNaoLocalizadoException extends EspdNeverStopBaseException {
	private static final long serialVersionUID = 1L;
	
	public EspdNeverStopArquivoSchemaNaoLocalizadoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }
	
	public EspdNeverStopArquivoSchemaNaoLocalizadoException(String mensagem, String className){
		super(mensagem, className);
	}
}
