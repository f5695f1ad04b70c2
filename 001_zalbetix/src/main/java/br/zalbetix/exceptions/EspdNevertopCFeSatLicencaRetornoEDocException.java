/*
 * Exception that only mirrors the two base constructors. A message constant with arguments or
 * plain text goes straight through unchanged.
 */
package br.zalbetix.exceptions;

import br.zalbetix.types.TspdConstMessages;

public class EspdNevertopCFeSatLicencaRetornoEDocException extends EspdNeverStopBaseException {

    public EspdNevertopCFeSatLicencaRetornoEDocException(TspdConstMessages constante, String classeGeradora, Object... args) {
        super(constante, classeGeradora, args);
    }

    public EspdNevertopCFeSatLicencaRetornoEDocException(String classeGeradora, String mensagem) {
        super(classeGeradora, mensagem);
    }
}
