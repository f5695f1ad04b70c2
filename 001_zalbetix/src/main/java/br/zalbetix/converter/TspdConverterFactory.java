/*
 * Keeps one shared converter per TspdVersaoEsquema in a static map that is filled once, on first
 * use. getConverter triggers init when needed and returns the stored instance, so every caller
 * asking for the same version receives the same object.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdLog;

import java.util.HashMap;

import org.apache.log4j.Level;

public class TspdConverterFactory {
	private static HashMap<TspdVersaoEsquema, TspdConverter> map = new HashMap<TspdVersaoEsquema, TspdConverter>();
	private static boolean init;
	private static void log(String msg){
		TspdLog.log("TspdConverterFactory", Level.INFO, msg);
	}
	public static void init() {
		if (!init) {
			log("Instanciando converters");

			map.put(TspdVersaoEsquema.pl_007a, new TspdConverter007a());
			map.put(TspdVersaoEsquema.pl_008a, new TspdConverter008a());
			map.put(TspdVersaoEsquema.pl_008b, new TspdConverter008b());
			map.put(TspdVersaoEsquema.pl_008c, new TspdConverter008c());
			map.put(TspdVersaoEsquema.pl_008d, new TspdConverter008d());
			map.put(TspdVersaoEsquema.pl_008e, new TspdConverter008e());
			map.put(TspdVersaoEsquema.pl_008f, new TspdConverter008f());
			map.put(TspdVersaoEsquema.pl_008g, new TspdConverter008g());
			map.put(TspdVersaoEsquema.pl_008h, new TspdConverter008h());
			map.put(TspdVersaoEsquema.pl_008i, new TspdConverter008i());
			map.put(TspdVersaoEsquema.pl_008i1, new TspdConverter008i1());
			map.put(TspdVersaoEsquema.pl_009, new TspdConverter009());

			log("Finalizando instanciando converters");
			
			// The flag is set only after every converter is in the map, so init runs its body once
			// and later calls do nothing.
			init = true;
		}
	}

	public static TspdConverter getConverter(TspdVersaoEsquema vEsquema) {
		if (!init)
			init();

		// Returns null for a version that init does not register.
		return map.get(vEsquema);
	}

}
