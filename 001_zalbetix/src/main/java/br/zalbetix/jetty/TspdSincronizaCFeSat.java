/*
 * Background monitor that pushes CF-e SAT records to eDoc. Each pass of run checks the eDoc status
 * through inherited methods. If eDoc is reported online, it reads unsynchronized CF-e from the
 * database and imports them one at a time. Errors are logged, and the loop waits and repeats until
 * the inherited monitoramentoAtivo flag is cleared.
 */
package br.zalbetix.jetty;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.core.TspdImportarCFeSatEdoc;
import br.zalbetix.exceptions.EspdNeverStopCenarioErradoException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.types.TspdConstMessages;

import java.util.List;

public class TspdSincronizaCFeSat extends TspdMonitoraEdoc {
	private final String className = TspdSincronizaCFeSat.class.getName();

	@Override
	public final void run() {
		// The flag is read once per pass, so clearing it takes effect only after the current pass
		// and wait end.
		while (monitoramentoAtivo) {
			try {
				verificarStatusEdoc();

				logStatusEdoc();

				if (TspdConfigEdoc.isEdocOnline()) {
					sincronizaCFes();
				}
			} catch (EspdNeverStopCenarioErradoException e) {
				log(TspdConstMessages.LOG_MONITORAEDOC_ERRO, e.getMessage());
			} catch (Exception e) {
				log(TspdConstMessages.LOG_MONITORAEDOC_ERRO_CONEXAO_EDOC, e.getMessage());
			}

			try {
				espera();
			} catch (InterruptedException e) {
				log(TspdConstMessages.LOG_MONITORAEDOC_INTERROMPIDA);
			}

			log(TspdConstMessages.LOG_MONITORAEDOC_REINICIANDO_MONITORAMENTO);
		}

		log(TspdConstMessages.LOG_MONITORAEDOC_FINALIZANDO);
	}

	private void sincronizaCFes() {
		TspdImportarCFeSatEdoc TspdImportarCFeSatEdoc = new TspdImportarCFeSatEdoc();

		List<TspdCFeSat> tspdCFeSat = getCFesNaoSincronizadas();

		if(tspdCFeSat.size() > 0) {
			log(TspdConstMessages.LOG_MONITORAEDOC_CFE_ENCONTRADAS_ENVIO, tspdCFeSat.size());
		}

		for (TspdCFeSat cfeSat : tspdCFeSat) {
			try {
				TspdImportarCFeSatEdoc.importaCFeSatNoEdoc(cfeSat);
			} catch (Exception e) {
				// a communication failure stops the batch; other errors only skip the current CF-e
				if (erroDeComunicacao(e)) {
					log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);
					// The remaining records in this batch are not attempted in this pass.
					break;
				} else {
					log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());
				}
			}
		}
	}

	private List<TspdCFeSat> getCFesNaoSincronizadas() {
		try {
			Session.begin();
			// Selects three cases: authorized records with an xmlad that is not yet sent;
			// cancelled records whose cancellation xmladc is not yet synchronized; and cancelled
			// records whose original xmlad was never sent. A sync flag of 0 and a null flag both
			// count as not synchronized.
			List<TspdCFeSat> lista = Session
					.list("FROM TspdCFeSat cfe WHERE (((cfe.sincronizadoenvioedoc = 0 or cfe.sincronizadoenvioedoc is null) and cfe.xmlad is not null and cfe.situacao = 'AUTORIZADA') or((cfe.sincronizadocancelamentoedoc = 0 or cfe.sincronizadocancelamentoedoc is null) and cfe.xmladc is not null and cfe.situacao = 'CANCELADA') or((cfe.sincronizadoenvioedoc = 0 or cfe.sincronizadoenvioedoc is null) and cfe.xmlad is not null and cfe.situacao = 'CANCELADA'))", 100);
			// The commit only closes the read transaction; the returned list is used after it.
			Session.commit();

			return lista;
		} catch (Exception e) {
			// Rolls back the open transaction before rethrowing as a persistence exception with
			// the original message.
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARCFE_ERRO_CONSULTA, className,
					e.getMessage());
		}
	}
}
