/*
 * Runs a background thread that, at a configured interval in minutes, clears stuck NFCe records
 * and archives MFE output files. Each pass of run first asks TspdEnviarNFCe to release notes that
 * failed recovery at least five times and that no other note points to as pending. It then resets
 * the recovery counter of referenced notes stuck the same way. When MFE is active, it also moves
 * files from earlier days from the MFE output directory into backup_mfe. The loop lasts while
 * liberarPendenciaAtivo is true, and setLiberarPendenciaAtivo also uses that flag to start the
 * thread or interrupt its wait.
 */
package br.zalbetix.main;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Level;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.Transformers;

public class TspdLiberaPendenciasAutomatico extends Thread {

	/**
	 * Both paths are resolved once at class load: backup_mfe under the resources root receives the
	 * moved MFE files, and the MFE output directory is their source.
	 */
	private static String aDiretorioBakup = Paths.get(TspdConfiguracao.ROOTRESOURCES, "backup_mfe").toString();
	private static String aDireitorioSaida = TspdConfigSat.getMfeDiretorioSaida();

	private final String className = TspdLiberaPendenciasAutomatico.class.getName();
	/**
	 * Loop flag read by run on each pass; it is set through setLiberarPendenciaAtivo, which also
	 * starts or interrupts the thread.
	 */
	private boolean liberarPendenciaAtivo = false;

	private void log(TspdConstMessages message) {
		TspdLog.log(className, Level.INFO, message);
	}

	private void log(String message) {
		TspdLog.log(className, Level.INFO, message);
	}

	private void log(TspdConstMessages message, Object... objects) {
		TspdLog.log(className, Level.INFO, message, objects);
	}

	@Override
	public final void run() {
		// Copies the properties file to its backup once, before the first pass, not on every
		// iteration.
		TspdUtils.backupArquivoNsconfig(TspdConfiguracao.ARQUIVOPROPERTIES, TspdConfiguracao.ARQUIVOPROPERTIESBACKUP);
		// Exits when the flag is cleared or the configured interval is zero or less; both are
		// rechecked after every sleep, so a change takes effect at the next wake-up.
		while (liberarPendenciaAtivo && TspdConfigNeverStop.getTempoResolveAutomatico() > 0) {
			// A failure in a pass is logged and the loop goes on to sleep, so one bad query or
			// note does not end the thread.
			try {
				if (TspdConfigNeverStop.isAtivarNumeracaoAutomatica()) {
					liberarSituacoesPendentes();
					liberarReferenciadasNaoResolvidas();
					if (TspdConfigSat.isMfeAtivo())
						moverArquivosDiretorioLog(aDiretorioBakup, aDireitorioSaida);
				}
			} catch (Exception e) {
				log("Erro ao liberar pendências automaticamente: " + e.getMessage());
			}
			sleep();
		}
	}

	/**
	 * Arguments go destination first, source second; run passes the backup directory as
	 * destination and the MFE output directory as source. If the listing is interrupted, the list
	 * stays null and nothing is moved.
	 */
	public void moverArquivosDiretorioLog(String aDiretorioDestino, String aDiretorioOrigem) {
		TspdUtils.criarDiretorioSeNaoExistir(aDiretorioDestino);
		List<File> arrListaArquivos = null;
		try {
			arrListaArquivos = pegarArquivosDiaAnterior(aDiretorioOrigem);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (arrListaArquivos != null)
			for (File file : arrListaArquivos)
				moverArquivo(file, aDiretorioDestino);
	}

	private void moverArquivo(File srcFile, String aDiretorioDestino) {
		log(TspdConstMessages.LOG_MOVENDO_RETORNO_MFE_LOG, aDiretorioDestino);
		InputStream inStream = null;
		OutputStream outStream = null;
		try {

			File destFile = new File(aDiretorioDestino, srcFile.getName());
			inStream = new FileInputStream(srcFile);
			outStream = new FileOutputStream(destFile);

			byte[] buffer = new byte[1024];

			int length;

			// read returns -1 at end of file, which ends the copy; each chunk writes only the
			// bytes actually read.
			while ((length = inStream.read(buffer)) > 0)
				outStream.write(buffer, 0, length);

			inStream.close();
			outStream.close();
			// The source is deleted only after the whole copy and both closes succeed; an
			// exception before this skips deletion and is only logged, so the file stays for the
			// next pass.
			srcFile.delete();
			log(TspdConstMessages.LOG_MOVENDO_RETORNO_MFE_LOG_SUCESSO, destFile.getPath());

		} catch (Exception e) {
			log(TspdConstMessages.ERRO_MOVENDO_RETORNO_MFE_LOG, e.getMessage());
		}
	}

	/**
	 * Collects the regular files of the directory whose modification date falls on an earlier day;
	 * a missing or unreadable directory makes listFiles return null and gives an empty list.
	 */
	public List<File> pegarArquivosDiaAnterior(String aDiretorioOrigem) throws InterruptedException {
		File logDirectory = new File(aDiretorioOrigem);
		List<File> arrListaArquivos = new ArrayList<File>();
		int i = 0;
		do {
			File[] arquivos = logDirectory.listFiles();
			if (arquivos != null)
				for (File file : arquivos)
					if (file.isFile() && isArquivoDiaAnterior(file))
						arrListaArquivos.add(file);
		} while (arrListaArquivos == null && i < 5);
		return arrListaArquivos;
	}

	private boolean isArquivoDiaAnterior(File file) {
		Calendar calendarFile = Calendar.getInstance();
		calendarFile.setTimeInMillis(file.lastModified());
		Calendar calendarAtual = Calendar.getInstance();
		calendarAtual.setTimeInMillis(System.currentTimeMillis());
		// A file from a previous year counts directly, for example a file from 31 December seen on
		// 1 January; otherwise the day difference computed by TspdUtils decides.
		if (calendarAtual.get(Calendar.YEAR) - calendarFile.get(Calendar.YEAR) > 0)
			return true;
		return TspdUtils.differenceBetweenDays(calendarAtual.getTime(), calendarFile.getTime()) > 0;
	}

	private void liberarReferenciadasNaoResolvidas() {
		log("Iniciando a liberação de referenciadas não resolvidas");
		List<TspdNFCe> nfcesNaoResolvidas = getNFCesReferenciadasNaoResolvidas();

		// Each note is reset in its own transaction. A failure rolls back only that update and
		// rethrows, so later notes wait for the next pass while earlier commits remain.
		for (TspdNFCe nfce : nfcesNaoResolvidas) {
			Session.begin();
			try {
				log("Zerando a quantidade de recuperação da nota referenciada: " + nfce.getChave());
				Session.getSession().createQuery("UPDATE TspdNFCe n SET n.quantidaderecuperacao = :quantidaderecuperacao WHERE n.chave = :chave").setParameter("quantidaderecuperacao", 0).setParameter("chave", nfce.getChave()).executeUpdate();
				
				Session.commit();
				log("Quantidade de recuperação resetada para a nota: " + nfce.getChave());
			} catch (Exception e) {
				Session.rollback();
				throw e;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<TspdNFCe> getNFCesReferenciadasNaoResolvidas() {
		try {
			ProjectionList chavesNotasReferenciadas = Projections.projectionList();
			chavesNotasReferenciadas.add(Projections.property("chavenotapendente"), "chavenotapendente");

			// Subquery of every non-empty chavenotapendente, that is, the keys other notes point
			// to as pending.
			DetachedCriteria criteriaNotasPendentes = DetachedCriteria.forClass(TspdNFCe.class).add(Restrictions.ne("chavenotapendente", "")).add(Restrictions.isNotNull("chavenotapendente")).setProjection(chavesNotasReferenciadas);

			Criteria criteriaNotas = Session.getSession().createCriteria(TspdNFCe.class);
			// Selects up to 100 NORMAL-mode notes with five or more recovery attempts, not
			// inutilized or cancelled, whose key appears in that subquery.
			criteriaNotas.add(Restrictions.ge("quantidaderecuperacao", new Integer(5))).add(Restrictions.not(Restrictions.in("situacao", new TspdSituacao[] { TspdSituacao.INUTILIZADA, TspdSituacao.CANCELADA }))).add(Restrictions.eq("modoentrada", "NORMAL")).add(Subqueries.propertyIn("chave", criteriaNotasPendentes)).setMaxResults(100);

			ProjectionList notas = Projections.projectionList();
			notas.add(Projections.property("chave"), "chave");
			notas.add(Projections.property("quantidaderecuperacao"), "quantidaderecuperacao");

			criteriaNotas.setProjection(notas);
			// aliasToBean fills only chave and quantidaderecuperacao on each TspdNFCe; other
			// properties stay at their defaults.
			criteriaNotas.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));
			List<TspdNFCe> nfces = criteriaNotas.list();

			log("Foram encontradas " + nfces.size() + " notas referênciadas não resolvidas para liberar a pendencia automaticamente.");
			return nfces;
		} catch (Exception ex) {
			throw new EspdNeverStopPersistenceException("Erro ao consultar notas referenciadas para liberar liberar pendência: " + ex.getMessage(), className);
		}
	}

	private void liberarSituacoesPendentes() {

		log(TspdConstMessages.LIBERAPENDENCIA_AUTOMATICO_INICIANDO);

		List<TspdNFCe> nfces = getNFCesParaResolverAutomaticamente();

		// Only serie and cnf are sent to liberarNotaPendente, which is why the query projects
		// them; its text result is logged together with the key.
		for (TspdNFCe tspdNFCe : nfces) {
			TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();
			parametros.put("serie", tspdNFCe.getSerie());
			parametros.put("cnf", tspdNFCe.getCNf());

			String retorno = TspdEnviarNFCe.liberarNotaPendente(parametros);

			log(TspdConstMessages.LIBERAPENDENCIA_AUTOMATICO_RETORNO, tspdNFCe.getChave(), retorno);
		}
	}

	private void sleep() {
		try {
			log(TspdConstMessages.LIBERAPENDENCIA_AUTOMATICO_TEMPO_ESPERA, TspdConfigNeverStop.getTempoResolveAutomatico());
			// Minutes are converted to milliseconds: a setting of 5 sleeps 5*60*1000 = 300000 ms.
			// An interrupt only logs and returns, and the loop then rechecks its flag.
			Thread.sleep(TspdConfigNeverStop.getTempoResolveAutomatico() * 60 * 1000);
		} catch (InterruptedException e) {
			log(TspdConstMessages.LIBERAPENDENCIA_AUTOMATICO_INTERROMPIDO);
		}
	}

	@SuppressWarnings("unchecked")
	private List<TspdNFCe> getNFCesParaResolverAutomaticamente() {
		try {

			ProjectionList chavesNotasReferenciadas = Projections.projectionList();
			chavesNotasReferenciadas.add(Projections.property("chavenotapendente"), "chavenotapendente");

			DetachedCriteria criteriaNotasPendentes = DetachedCriteria.forClass(TspdNFCe.class).add(Restrictions.ne("chavenotapendente", "")).add(Restrictions.isNotNull("chavenotapendente")).setProjection(chavesNotasReferenciadas);

			Criteria criteriaNotas = Session.getSession().createCriteria(TspdNFCe.class);
			// Complements the referenced-notes query: up to 100 notes in ENVIADA, EXCEPTION or
			// RECEBIDA with five or more recovery attempts whose key no note's chavenotapendente
			// points to.
			criteriaNotas.add(Restrictions.ge("quantidaderecuperacao", new Integer(5))).add(Restrictions.in("situacao", new TspdSituacao[] { TspdSituacao.ENVIADA, TspdSituacao.EXCEPTION, TspdSituacao.RECEBIDA })).add(Subqueries.propertyNotIn("chave", criteriaNotasPendentes)).setMaxResults(100);

			ProjectionList notas = Projections.projectionList();
			notas.add(Projections.property("chave"), "chave");
			notas.add(Projections.property("serie"), "serie");
			notas.add(Projections.property("cnf"), "cnf");
			criteriaNotas.setProjection(notas);
			criteriaNotas.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

			List<TspdNFCe> nfces = criteriaNotas.list();
			log(TspdConstMessages.LIBERAPENDENCIA_AUTOMATICO_NOTASENCONTRADAS, nfces.size());

			return nfces;
		} catch (Exception ex) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.LIBERAPENDENCIA_CONSULTA_ERRO, className, ex.getMessage());
		}
	}

	public boolean isLiberarPendenciaAtivo() {
		return liberarPendenciaAtivo;
	}

	public void setLiberarPendenciaAtivo(boolean liberarPendenciaAtivo) {
		// Enabling a thread that is not alive starts it. Every other case, including enabling one
		// that is already running, interrupts it and cuts its current sleep short.
		this.liberarPendenciaAtivo = liberarPendenciaAtivo;
		if (liberarPendenciaAtivo && !isAlive())
			start();
		else
			interrupt();
	}

}
