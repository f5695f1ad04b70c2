/*
 * Reports the operational status of the fiscal device. processa checks the license, draws a
 * session number, then asks either the MF-e path or the SAT communication object, depending on
 * configuration. Any exception along the way is returned as converted output text instead of being
 * thrown.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdComunicacaoSAT;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import org.apache.log4j.Level;

public class TspdConsultarStatusOperacionalCFeSat implements TspdAtividade {
	
	private String className = getClass().getSimpleName();
	/**
	 * Obtained lazily on the first non-MF-e call and then reused by later calls on the same
	 * instance.
	 */
	private TspdComunicacaoSAT sat;
	private TspdEnviarMFeSat mfe = new TspdEnviarMFeSat();

	private void log(TspdConstMessages constMessage, Object... valores) {
        TspdLog.log(className, Level.INFO, constMessage, valores);
    }

	@Override
	public String processa(TspdCaseInsensitiveHashMap parametros) {
		String retorno = "";
		
		try {
			// Runs before a session number is drawn, so a failed license check goes straight to
			// the catch and comes back as converted text.
			TspdValidaLicencaCFeSat.verificaLicencaValida();
			int numeroSessao = TspdUtils.getNumeroSessao();
			
			if (TspdConfigSat.isMfeAtivo()) {
				retorno = mfe.processaStatusOperacional(numeroSessao);
			} else {
				if (sat == null) {
					sat = TspdComunicacaoSAT.getInstance();
				}
				log(TspdConstMessages.LOG_INICIANDO_COMUNICACAO_DLL, numeroSessao);
				retorno = sat.ConsultarStatusOperacional(numeroSessao);
			}

		} catch (Exception ex) {
			return TspdExceptionOutputConverter.convert(ex);
		}
		
		return retorno;
	}
}
