/*
 * Alignment options for ESC/POS output, each tied to an integer code, with a lookup from a code
 * back to its constant.
 */
package br.zalbetix.types;

import java.util.HashMap;
import java.util.Map;

/**
* @Projeto: Neverstop
* @Classe: TspdTipoAlinhamentoEscPos
*/
public enum TspdTipoAlinhamentoEscPos {
   Esquerda(0), Centro(1), Direita(2);
	
    /**
     * Filled in the static block once all constants exist; valueOf(int) returns null for any code
     * outside 0 to 2.
     */
    private final static Map<Integer, TspdTipoAlinhamentoEscPos> map = new HashMap<>();
    static {
        for (TspdTipoAlinhamentoEscPos legEnum : TspdTipoAlinhamentoEscPos.values()) {
            map.put(legEnum.asInt(), legEnum);
        }
    }

	private final int enumValue;

	public static TspdTipoAlinhamentoEscPos valueOf(int indicator) {
    	return map.get(indicator);
	}

	TspdTipoAlinhamentoEscPos(final int valor) {
		this.enumValue = valor;
	}

	public int asInt() {
		return enumValue;
	}
}
