/*
 * Discards an NFC-e note in two places. descartaNoEdoc asks the remote service to discard it,
 * retrying after a timeout, and checks the reply for a reported exception. descartaNoNeverstop
 * then replaces the local record with a discarded-note record inside one transaction.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.exceptions.EspdNeverStopDescartaEdocException;
import br.zalbetix.exceptions.http.EspdNeverStopTimeOutException;
import br.zalbetix.io.TspdTrataRetornoEdocDescarta;
import br.zalbetix.jetty.TspdMonitoraEdoc;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNFCeDescartada;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

public class TspdControladorDescarte {

	public void descartaNoEdoc(TspdNFCe nota) throws InterruptedException {

		String retorno = "";
		String resposta = "";

		TspdCaseInsensitiveHashMap params = new TspdCaseInsensitiveHashMap();
		params.put("ChaveNota", nota.getChave());

		TspdLog.log("TspdControladorDescarte", Level.INFO, TspdConstMessages.LOG_DESCARTA_EDOC, nota.getChave());

		try {

			resposta = TspdRequisicaoHTTP.doRequestPost("descarta", params);

		} catch (EspdNeverStopTimeOutException e) {
			// After a timeout the discard may or may not have reached the service, so the note is
			// looked up first. Retries happen only if the lookup finds a record; otherwise
			// resposta stays empty, the reply check is skipped and success is logged.
			TspdCaseInsensitiveHashMap notaParams = TspdMonitoraEdoc.preparaConsultaEdoc(nota.getChave(), "");

			if (!TspdMonitoraEdoc.isNenhumRegistro(new TspdConsultarNFCe().processa(notaParams))) {
				//tentar descartar a nota novamente
				int tentativas = 0;
				TspdLog.log("TspdControladorDescarte", "Iniciando tentativas de descartar novamente" + String.valueOf(tentativas), Level.INFO);

				int TENTATIVAS_MAXIMAS = 3;
				int TEMPO_ENTRE_TENTATIVAS = 1000;

				while(tentativas < 4) {

					TspdLog.log("TspdControladorDescarte", "Tentando descartar a nota novamente. Tentativa: " + String.valueOf(tentativas), Level.INFO);

					try {

						resposta = TspdRequisicaoHTTP.doRequestPost("descarta", params);
						break;
	
					} catch (Exception ex){

						// Each failed retry adds one to tentativas and sleeps 1000 ms. On the
						// third failure the last exception is rethrown unwrapped, so at most three
						// retries follow the first timeout, with about three seconds of waiting.
						tentativas++;
						Thread.sleep(TEMPO_ENTRE_TENTATIVAS);
						if (tentativas == TENTATIVAS_MAXIMAS)
							throw ex;
						
					}

				}

			}

		} catch (Exception exc) {
			// Catches only failures of the first post other than a timeout, wrapping the original
			// message in the discard error.
			throw new EspdNeverStopDescartaEdocException(TspdConstMessages.ERRO_DESCARTE_EDOC, "TspdControladorDescarte", exc.getMessage());
		}

		if(resposta != "") {
			TspdTrataRetornoEdocDescarta retornoEdoc = new TspdTrataRetornoEdocDescarta(resposta);

			// A handle-not-found exception reported by the service is let through as success. Any
			// other reported exception fails the discard with the raw service reply.
			if (retornoEdoc.getContemExcecao() && !retornoEdoc.getClasseException().equals("EspdManNFCeHandleNotFoundException")) {
				throw new EspdNeverStopDescartaEdocException(TspdConstMessages.ERRO_DESCARTE_EDOC, "TspdControladorDescarte", retornoEdoc.getRetornoOriginalManager());
			}
		}

		TspdLog.log("TspdControladorDescarte", Level.INFO, TspdConstMessages.LOG_DESCARTA_EDOC_SUCESSO, nota.getChave());
	}

	public void descartaNoNeverstop(TspdNFCe nota) {
		// Saving the discarded copy and deleting the original share one transaction. On any
		// failure it is rolled back and the exception rethrown, so neither change is kept alone.
		Session.begin();
		try {
			Session.saveOrUpdate(new TspdNFCeDescartada(nota));
			Session.delete(nota);
			
			TspdLog.log("TspdControladorDescarte", Level.INFO, TspdConstMessages.LOG_DESCARTA_NEVESTOP, nota.getChave());
			
			Session.commit();
		} catch (Exception ex) {
			Session.rollback();
			throw ex;
		}
	}
}
