/*
 * Queries the remote document service for NFC-e notes. consultar packs its six arguments into a
 * case-insensitive parameter map, and processa sends that map as a GET to the "consulta" endpoint.
 * The result is either the response body or the failure converted to output text.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

public class TspdConsultarNFCe implements TspdAtividade {
	@Override
	public final String processa(TspdCaseInsensitiveHashMap parametros) {
		// Any failure of the request is turned into a string result, so callers such as the
		// discard controller always get text back instead of an exception.
		try {
			return consultarManagerEdoc(parametros);
		} catch (Exception ex) {
			return TspdExceptionOutputConverter.convert(ex);
		}
	}

	private String consultarManagerEdoc (TspdCaseInsensitiveHashMap parametros) {
		return TspdRequisicaoHTTP.doRequestGet("consulta", parametros);
	}

	public final String consultar(String filtro, String campos, String visao, String limite, String ordem, String inicio) {
		TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();

		parametros.put("campos", campos);
		parametros.put("visao", visao);
		parametros.put("filtro", filtro);
		parametros.put("limite", limite);
		parametros.put("ordem", ordem);
		parametros.put("inicio", inicio);

		TspdLog.log("TspdConsultarNFCe", Level.INFO, "Realizando consulta da nota com os campos: " + campos);

		return this.processa(parametros);
	}

}
