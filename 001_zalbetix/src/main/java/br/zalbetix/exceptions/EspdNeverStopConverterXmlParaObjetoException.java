/*
 * Unchecked exception whose single constructor resolves a TspdConstMessages entry with
 * substitutions and logs it at ERROR.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopConverterXmlParaObjetoException extends EspdNeverStopBaseException {
    public EspdNeverStopConverterXmlParaObjetoException(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
