/*
 * Posts the input parameters to the "resolve" service and returns the raw manager reply taken from
 * the response. Any exception is turned into text in the EXCEPTION,<class>,<message> format
 * instead of being thrown.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.io.TspdTrataRetornoEdocResolve;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

/**
 * 
 * Classe responsavel por controlar o fluxo da atividade de Resolver uma NFC-e no Edoc
 * (parâmetros chavenota e, opcionalmente, eliminarnota).
 *
 */
public class TspdResolverNFCe implements TspdAtividade {

	private final String className = this.getClass().getSimpleName();

	@Override
	public final String processa(TspdCaseInsensitiveHashMap entradas) {

		String saida = "";
		try {
			saida = resolver(entradas);
		} catch (Exception e) {
			// The same text that is returned to the caller is also logged at ERROR level.
			saida = TspdExceptionOutputConverter.convert(e);
			TspdLog.log(this.className, saida, Level.ERROR);
		}
		return saida;
	}

	private String resolver(TspdCaseInsensitiveHashMap entradas) {
		TspdTrataRetornoEdocResolve retornoEdocResolve = new TspdTrataRetornoEdocResolve(TspdRequisicaoHTTP.doRequestPost("resolve", entradas));
		// The reply is logged before it is returned, so it is recorded even if the caller discards
		// it.
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_RESOLVERNFCE_RESULTADO, retornoEdocResolve.getRetornoOriginalManager());
		return retornoEdocResolve.getRetornoOriginalManager();
	}
}
