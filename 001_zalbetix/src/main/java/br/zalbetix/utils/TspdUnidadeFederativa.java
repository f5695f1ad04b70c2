package br.zalbetix.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Unidades federativas pelo código IBGE (os dois primeiros dígitos da chave de acesso).
 * toString() devolve a sigla.
 */
public enum TspdUnidadeFederativa {
	RO("11"), AC("12"), AM("13"), RR("14"), PA("15"), AP("16"), TO("17"),
	MA("21"), PI("22"), CE("23"), RN("24"), PB("25"), PE("26"), AL("27"), SE("28"), BA("29"),
	MG("31"), ES("32"), RJ("33"), SP("35"),
	PR("41"), SC("42"), RS("43"),
	MS("50"), MT("51"), GO("52"), DF("53");

	private final String codigoIbge;
	private static Map<String, TspdUnidadeFederativa> map = new HashMap<>();

	static {
		for (TspdUnidadeFederativa uf : TspdUnidadeFederativa.values()) {
			map.put(uf.getCodigoIbge(), uf);
		}
	}

	TspdUnidadeFederativa(String codigoIbge) {
		this.codigoIbge = codigoIbge;
	}

	/**
	 * Recebe a chave de acesso (44 dígitos) ou o código IBGE (2 dígitos).
	 * Sem código reconhecível (nulo, vazio ou desconhecido) devolve o padrão RO,
	 * como TspdTipoAutor devolve o seu primeiro valor.
	 */
	public static TspdUnidadeFederativa valueOfCodigo(String codigo) {
		if (codigo != null && codigo.length() >= 2) {
			TspdUnidadeFederativa uf = map.get(codigo.substring(0, 2));
			if (uf != null) {
				return uf;
			}
		}
		return RO;
	}

	public String getCodigoIbge() {
		return codigoIbge;
	}
}
