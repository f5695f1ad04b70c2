/*
 * Unchecked exception whose only constructor formats a TspdConstMessages entry and logs it at
 * ERROR through the base class.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNeverStopErroAoCarregarTX2Exception extends EspdNeverStopBaseException {
    public EspdNeverStopErroAoCarregarTX2Exception(TspdConstMessages resName, String className, Object... substituicoes) {
        super(resName, className, substituicoes);
    }

}
