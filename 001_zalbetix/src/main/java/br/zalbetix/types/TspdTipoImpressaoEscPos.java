/*
 * ESC/POS printer families numbered 1 to 6, with a static map from each number back to its
 * constant.
 */
package br.zalbetix.types;

import java.util.HashMap;
import java.util.Map;

/**
* @Projeto: Neverstop
*/
public enum TspdTipoImpressaoEscPos {
   

  EscPosEpson(1), EscBematech(2), EscDaruma(3), EscVox(4), EscDiebold(5), EscEpsonP2(6);
    
    private final static Map<Integer, TspdTipoImpressaoEscPos> map = new HashMap<>();
    static {
        for (TspdTipoImpressaoEscPos legEnum : TspdTipoImpressaoEscPos.values()) {
            map.put(legEnum.asInt(), legEnum);
        }
    }
    
    /**
     * Returns null for any number outside 1 to 6. The static block above fills the map before any
     * call can reach it.
     */
    public static TspdTipoImpressaoEscPos valueOf(int indicator) {
        return map.get(indicator);
    }
    

  private final int enumValue;

  TspdTipoImpressaoEscPos(final int valor) {
    enumValue = valor;
  }

  public int asInt() {
    return enumValue;
  }
}
