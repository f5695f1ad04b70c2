/*
 * Maps the code page choices to the integer codes 0 to 6 and looks each one up by its integer
 * through a table filled once when the enum loads.
 */
package br.zalbetix.escpos.posprinter;

import java.util.HashMap;
import java.util.Map;

/**
* @Projeto: Neverstop
* Página de código (codificação dos caracteres) usada pela impressora ESC/POS.
*/
public enum TspdPosPaginaCodigo {

	CP437(0), CP850(1), CP860(2), CP858(3), CP1252(4), CP852(5), UTF8(6);

	private final static Map<Integer, TspdPosPaginaCodigo> map = new HashMap<>();
	static {
		for (TspdPosPaginaCodigo legEnum : TspdPosPaginaCodigo.values()) {
			map.put(legEnum.asInt(), legEnum);
		}
	}

	public static TspdPosPaginaCodigo valueOf(int indicator) {
		// Returns null for any integer outside 0 to 6; this overload takes an int, unlike the
		// inherited valueOf(String).
		return map.get(indicator);
	}

	private final int enumValue;

	TspdPosPaginaCodigo(final int valor) {
		enumValue = valor;
	}

	public int asInt() {
		return enumValue;
	}
}
