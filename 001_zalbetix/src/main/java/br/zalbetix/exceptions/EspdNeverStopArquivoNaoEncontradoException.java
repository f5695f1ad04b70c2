/*
 * Unchecked exception whose message comes either from a TspdConstMessages entry with substitutions
 * or from a ready string. Both constructors hand off to the base class, which logs the text at
 * ERROR under className.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopArquivoNaoEncontradoException extends EspdNeverStopBaseException {

    public EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages resName, String className,
                                                      Object... substituicoes) {
        super(resName, className, substituicoes);
    }

    public EspdNeverStopArquivoNaoEncontradoException(String mensagem, String className) {
        super(mensagem, className);
    }
}
