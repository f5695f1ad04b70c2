/*
 * Entry point that starts the service and switches its background workers and HTTP server on or
 * off together. main configures logging and settings, starts the initialization thread, and may
 * sync configuration with eDoc, asking the operator on the console whether to continue if that
 * fails. It then calls setAtivar(true). setAtivar waits for the initialization thread, then
 * creates new workers and the server with its routes on each activation and starts them. The
 * static fields keep these instances so that a later setAtivar(false) can stop them.
 */
package br.zalbetix.main;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.configuracao.TspdSincronizarConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopExecutandoException;
import br.zalbetix.exceptions.EspdNeverStopJettyException;
import br.zalbetix.folder.monitor.TspdFolderMonitor;
import br.zalbetix.hiveboards.TspdHiveBoardsSync;
import br.zalbetix.jetty.TspdAtualizaNeverStopServlet;
import br.zalbetix.jetty.TspdCancelaNFCeServlet;
import br.zalbetix.jetty.TspdConsultaNFCeServlet;
import br.zalbetix.jetty.TspdConsultaOfflineNFCeServlet;
import br.zalbetix.jetty.TspdConsultarStatusOperacionalCFeSatServlet;
import br.zalbetix.jetty.TspdEmailNFCeServlet;
import br.zalbetix.jetty.TspdEnviarNFCeServlet;
import br.zalbetix.jetty.TspdImprimirNFCeServlet;
import br.zalbetix.jetty.TspdInutilizaNFCeServlet;
import br.zalbetix.jetty.TspdModoNFCeServlet;
import br.zalbetix.jetty.TspdMonitoraEdoc;
import br.zalbetix.jetty.TspdServidor;
import br.zalbetix.jetty.TspdSincronizaCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdException;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Level;

public abstract class App {

	private static TspdFolderMonitor folderMonitor;
	private static TspdMonitoraEdoc monitorarEdoc;
	private static TspdSincronizaCFeSat sincronizarCFeSAT;
	private static TspdLiberaPendenciasAutomatico liberarPendenciaAutomatico;
	private static TspdHiveBoardsSync hiveBoardsSync = new TspdHiveBoardsSync();

	private static TspdServidor servidor;

	public static void main(String[] args) throws Exception {
		TspdLog.configure();
		try {
			// Startup continues only when isNeverStopRunning returns true for this lock file;
			// otherwise main returns without starting anything.
			if (new TspdNeverStopLocker().isNeverStopRunning("neverstop.lock")) {
				configurar();
				// Runs in parallel with the eDoc sync below; setAtivar later blocks until this
				// thread sets its initialized flag.
				new TspdInitializeThread().start();
				if (sincronizacaoResolvida()) {
					setAtivar(true);
				} else {
					TspdLog.log("App", Level.ERROR, TspdConstMessages.ERRO_NEVERSTOP_EXECUTANDO_EXCEPTION);
					// Reached when the operator answered N to the sync failure prompt; the process
					// exits with status 1.
					System.exit(1);
				}
			}

		} catch (EspdNeverStopExecutandoException e) {
			// An EspdNeverStopExecutandoException raised during startup ends the process with
			// status 1.
			System.exit(1);
		}

	}

	private static void startHiveBoardsSync() {
		try {
			hiveBoardsSync.start();
		} catch (Exception e) {
			TspdLog.log("App", Level.ERROR, "Não foi possível iniciar a sincronização de informações para o HiveBoards: " + e.getMessage());
		}
	}

	private static boolean sincronizacaoResolvida() {
		boolean continuar = true;
		// When eDoc config sync is disabled, the method returns true and startup goes on.
		if (TspdConfigNeverStop.isObterConfiguracoesEdoc()) {
			try {
				TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(false);
			} catch (Exception e) {
				System.out.print(TspdMessages.get(TspdConstMessages.ERRO_SINCRONIZAR_CONFIG_EDOC_DIALOG, e
						.getMessage(), e.getMessage()) + "(S/N)");
				String resposta = lerResposta();
				// lerResposta returns upper case, so an answer of s or S lets startup continue.
				continuar = resposta.equals("S");
			}
		}
		return continuar;
	}

	private static String lerResposta() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		String resposta = "";
		do {
			try {
				resposta = reader.readLine();
			} catch (IOException e) {
				System.out.println("Erro ao ler resposta");
				System.exit(1);
			}

		} while (!(resposta.toUpperCase().equals("S") || resposta.toUpperCase().equals("N")));
		return resposta.toUpperCase();
	}

	public static void setAtivar(boolean ativar) {

		if (ativar) {
			// Blocks until TspdInitializeThread finishes before any worker is created.
			waitInitializeThread();
			configurandoEiniciandoThreads();
			ativarNeverStop();
		} else {
			desativarNeverStop();
		}

		// The flag changes only after the workers change state, so an exception from
		// ativarNeverStop or desativarNeverStop leaves the previous value in place.
		TspdConfigNeverStop.setNeverstopAtivo(ativar);
		if (ativar) {
			startHiveBoardsSync();
		}
	}

	private static void waitInitializeThread() {
		// Polls every 300 ms; an interrupt is printed and polling goes on.
		while (!TspdInitializeThread.initialized) {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private static void configurandoEiniciandoThreads() {
		try {
			criarFolderMonitor();

			criarServidor();

			monitorarEdoc = new TspdMonitoraEdoc();

			sincronizarCFeSAT = new TspdSincronizaCFeSat();

			liberarPendenciaAutomatico = new TspdLiberaPendenciasAutomatico();

		} catch (Exception ex) {
			// A failure while creating workers goes to handleException as a server creation error
			// instead of being thrown, so setAtivar still goes on to ativarNeverStop.
			TspdException.handleException(new EspdNeverStopJettyException(TspdConstMessages.SERVIDOR_ERRO_CRIAR,
					TspdServidor.class.getSimpleName(), ex.getMessage()));
		}

	}

	private static void criarFolderMonitor() {
		folderMonitor = new TspdFolderMonitor();
		folderMonitor.setDiretorioMonitorado(TspdConfigNeverStop.getDiretorioMonitorado());
	}

	private static void criarServidor() throws Exception {
		// Routes are added right away, before startServidor, which ativarNeverStop calls.
		servidor = new TspdServidor(TspdConfigNeverStop.getPortaNS());

		criarServlets();
	}

	private static void criarServlets() throws Exception {
		// Paths are relative to the /ManagerAPIWeb context; for example, this servlet answers at
		// /ManagerAPIWeb/nfce/envia.
		servidor.addRota(new TspdEnviarNFCeServlet(), "/nfce/envia");
		servidor.addRota(new TspdCancelaNFCeServlet(), "/nfce/cancela");
		servidor.addRota(new TspdImprimirNFCeServlet(), "/nfce/imprime");
		servidor.addRota(new TspdModoNFCeServlet(), "/nfce/modo");
		servidor.addRota(new TspdConsultaNFCeServlet(), "/nfce/consulta");
		servidor.addRota(new TspdAtualizaNeverStopServlet(), "/nfce/atualiza");
		servidor.addRota(new TspdEmailNFCeServlet(), "/nfce/email");
		servidor.addRota(new TspdInutilizaNFCeServlet(), "/nfce/inutiliza");
		servidor.addRota(new TspdConsultarStatusOperacionalCFeSatServlet(), "/sat/status");
		servidor.addRota(new TspdConsultaOfflineNFCeServlet(), "/nfce/consultaoffline");
	}

	private static void configurar() {
		TspdLog.configure();
		TspdConfiguracao.loadConfig();

		TspdRequisicaoHTTP.configureHttpsProtocol();

	}

	private static void desativarNeverStop() {
		// Acts on the instances from the last activation; every worker is switched off before the
		// server stops.
		folderMonitor.desativarMonitoramento();
		monitorarEdoc.setMonitoramentoAtivo(false);
		sincronizarCFeSAT.setMonitoramentoAtivo(false);
		liberarPendenciaAutomatico.setLiberarPendenciaAtivo(false);

		servidor.stopServidor();
	}

	private static void ativarNeverStop() {
		folderMonitor.ativarMonitoramento();
		monitorarEdoc.setMonitoramentoAtivo(true);
		// CF-e SAT sync is switched on only when SAT is active in the config; the other workers
		// are enabled unconditionally.
		if(TspdConfigSat.isSatAtivo()) {
			sincronizarCFeSAT.setMonitoramentoAtivo(true);
		}
		liberarPendenciaAutomatico.setLiberarPendenciaAtivo(true);

		// Started last, after the workers are enabled; a start failure propagates out of
		// setAtivar.
		servidor.startServidor();
	}

}
