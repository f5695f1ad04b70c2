/*
 * Contract for activities that turn a case-insensitive parameter map into a text response.
 */
package br.zalbetix.core;

import br.zalbetix.utils.TspdCaseInsensitiveHashMap;

public interface TspdAtividade {
    
    String processa(TspdCaseInsensitiveHashMap parametros);
}
