/*
 * A string map that upper-cases keys in put, get, containsKey and remove, so lookups ignore case,
 * and that trims values when storing them. The first value put under the key arquivo, in any case,
 * is also kept untrimmed in conteudoOriginal; putAll always throws.
 */
package br.zalbetix.utils;

import br.zalbetix.exceptions.EspdNeverStopMetodoNaoPermitidoException;
import br.zalbetix.types.TspdConstMessages;

import java.util.HashMap;
import java.util.Map;

public class TspdCaseInsensitiveHashMap extends HashMap<String, String> {

	private String conteudoOriginal = "";
	
	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(((String) key).toUpperCase());
	}

	@Override
	public String get(Object key) {
		return super.get(((String) key).toUpperCase());
	}

	@Override
	public String put(String key, String value) {
		
		// Checked before trimming and only while nothing is recorded: put("Arquivo", " x ") stores
		// "x" under ARQUIVO and " x " as the original.
		if(key.equalsIgnoreCase("arquivo") && this.getConteudoOriginal().isEmpty()) {
			this.setConteudoOriginal(value);
		}
		
		return super.put((key).toUpperCase(), value.trim());
	}
	
	@Override
	public void putAll(Map<? extends String, ? extends String> m) {
		throw new EspdNeverStopMetodoNaoPermitidoException(
				TspdConstMessages.UTILS_ERRO_METODO_NAO_SUPORTADO,
				"TspdCaseInsensitiveHashMap");
	}

	@Override
	public String remove(Object key) {
		return super.remove(((String) key).toUpperCase());
	}
	
	public String getConteudoOriginal() {
		return conteudoOriginal;
	}

	public void setConteudoOriginal(String conteudoOriginal) {
		this.conteudoOriginal = conteudoOriginal;
	}
}
