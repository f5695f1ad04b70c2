/*
 * Forwards the request parameters as a POST to the "email" endpoint through TspdRequisicaoHTTP and
 * returns the response text. Any exception is turned into an output string by
 * TspdExceptionOutputConverter instead of being thrown.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;

public class TspdEmailNFCe implements TspdAtividade {
    
    @Override
    public final String processa(TspdCaseInsensitiveHashMap parameters) {

        try {
            return this.EnviarEmailManagerEdoc(parameters);
        } catch(Exception e) {
            return TspdExceptionOutputConverter.convert(e);
        }
    }
     
    private String EnviarEmailManagerEdoc(TspdCaseInsensitiveHashMap parameters) {
        return TspdRequisicaoHTTP.doRequestPost("email", parameters);
    }
}
