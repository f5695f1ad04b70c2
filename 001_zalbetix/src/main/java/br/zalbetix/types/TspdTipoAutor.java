/*
 * Author types with numeric codes, which can be looked up through the map either by code or by
 * constant name.
 */
package br.zalbetix.types;

import java.util.HashMap;
import java.util.Map;

/**
 * @Projeto: Neverstop
 */
public enum TspdTipoAutor {
   EmpresaEmitente(1), 
   EmpresaDestinataria(2), 
   Empresa(3), 
   Fisco(5), 
   RFB(6), 
   OutrosOrgaos(9);

  private final int enumValue;
  private static Map<Integer, TspdTipoAutor> map = new HashMap<>();
  
  static {
    for (TspdTipoAutor tipo : TspdTipoAutor.values()) {
      map.put(tipo.asInt(), tipo);
    }
  }

  /**
   * Returns null for an unknown code such as 4, because the map has no entry for it.
   */
  public static TspdTipoAutor valueOf(int valor) {
    return map.get(valor);
  }

  /**
   * Matches the constant name and ignores case, so "fisco" gives Fisco. Any other text, null
   * included, falls back to EmpresaEmitente instead of failing.
   */
  public static TspdTipoAutor valueOfString(String valor) {
    for (Map.Entry<Integer, TspdTipoAutor> tipoAtual : map.entrySet()) {
      if (tipoAtual.getValue().name().equalsIgnoreCase(valor))
        return tipoAtual.getValue();
    }
    
    return EmpresaEmitente;
  }

  TspdTipoAutor(final int valor) {
    enumValue = valor;
  }

  public int asInt() {
    return enumValue;
  }
}
