/*
 * Sends the inputs as a POST to "inutiliza" through TspdRequisicaoHTTP and wraps the reply in
 * TspdTrataRetornoEdocInutiliza. It then logs and returns that object's original reply text. Any
 * Exception is turned into an output string by TspdExceptionOutputConverter and logged.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.io.TspdTrataRetornoEdocInutiliza;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

/**
 * 
 * Classe responsavel por controlar todo o fluxo da atividade de Inutilizar
 *
 */
public class TspdInutilizarNFCe implements TspdAtividade {

	private final String className = this.getClass().getSimpleName();

	@Override
	public final String processa(TspdCaseInsensitiveHashMap entradas) {

		String saida = "";
		try {
			leEVerificaEntrada(entradas);
			saida = inutilizar(entradas);
		} catch (Exception e) {
			saida = TspdExceptionOutputConverter.convert(e);
			TspdLog.log(this.className, saida, Level.ERROR);
		}
		return saida;

	}

	private void leEVerificaEntrada(TspdCaseInsensitiveHashMap entradas) {

	}

	/**
	 * Entries are forwarded as received; the same getRetornoOriginalManager value is both logged
	 * and returned.
	 */
	private String inutilizar(TspdCaseInsensitiveHashMap entradas) {
		TspdTrataRetornoEdocInutiliza retornoEdocInutiliza = new TspdTrataRetornoEdocInutiliza(TspdRequisicaoHTTP.doRequestPost("inutiliza", entradas));
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_RESOLVERNFCE_RESULTADO, retornoEdocInutiliza.getRetornoOriginalManager());
		return retornoEdocInutiliza.getRetornoOriginalManager();
	}
}
