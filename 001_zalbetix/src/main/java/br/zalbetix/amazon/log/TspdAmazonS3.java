/*
 * Selects files from one of the log folders, packs them into a temporary zip and uploads it with
 * an HTTP PUT, logging the response code. Each public Send method only picks a folder and an
 * optional day filter and hands the list to enviar. enviar reads the bucket address, builds the
 * object name, calls compactar and then put, and finally removes the temporary zip. An exception
 * raised while sending is logged as a warning and does not reach the caller.
 */
package br.zalbetix.amazon.log;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdZip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

/**
 * Envia os arquivos de log do NeverStop para o bucket de logs (HTTP PUT).
 * O endereço do bucket vem da chave NEVERSTOP.LOG.URLBUCKET do nsconfig.properties;
 * com a chave vazia nada é enviado.
 */
public class TspdAmazonS3 {

	public static final String NEVERSTOP_LOG_URLBUCKET = "NEVERSTOP.LOG.URLBUCKET";

	private static final String CLASSNAME = TspdAmazonS3.class.getSimpleName();
	/**
	 * Relative path, so it is resolved against the process working directory, unlike the two
	 * folders under ROOTRESOURCES.
	 */
	private static final String DIRETORIO_LOG = "log";
	private static final String DIRETORIO_LOGGER = TspdConfiguracao.ROOTRESOURCES + "/logger";
	private static final String DIRETORIO_DIAGNOSTIC = TspdConfiguracao.ROOTRESOURCES + "/diagnostic";
	/**
	 * Used as both the connect and the read timeout, in milliseconds (30 seconds).
	 */
	private static final int TIMEOUT = 30000;

	public void SendLog() {
		enviar("log", listarArquivos(DIRETORIO_LOG, null));
	}

	public void SendLogger() {
		enviar("logger", listarArquivos(DIRETORIO_LOGGER, null));
	}

	public void SendLogLastDay() {
		Calendar ontem = Calendar.getInstance();
		ontem.add(Calendar.DAY_OF_MONTH, -1);
		// Only files whose last-modified time, formatted with the same yyyy-MM-dd pattern in the
		// default time zone, falls on the calendar day before now are sent.
		enviar("log_ultimo_dia", listarArquivos(DIRETORIO_LOG, new SimpleDateFormat("yyyy-MM-dd").format(ontem.getTime())));
	}

	public void SendComputerDiagnostic() {
		enviar("diagnostic", listarArquivos(DIRETORIO_DIAGNOSTIC, null));
	}

	// arquivos da pasta; com dia (yyyy-MM-dd) informado, apenas os modificados nesse dia
	private List<File> listarArquivos(String diretorio, String dia) {
		List<File> arquivos = new ArrayList<File>();
		File[] lista = new File(diretorio).listFiles();
		// listFiles returns null when the path is not a readable directory; the empty list then
		// makes enviar return without sending anything.
		if (lista == null) {
			return arquivos;
		}
		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
		for (File arquivo : lista) {
			// Subfolders are skipped, not walked, so only files directly inside the folder are
			// sent.
			if (arquivo.isFile() && (dia == null || dia.equals(formato.format(new Date(arquivo.lastModified()))))) {
				arquivos.add(arquivo);
			}
		}
		return arquivos;
	}

	private void enviar(String tipo, List<File> arquivos) {
		File zip = null;
		try {
			String urlBucket = TspdConfiguracao.getProperties().getProperty(NEVERSTOP_LOG_URLBUCKET);
			// Returns before any temporary file is created, so the finally block sees zip as null
			// and nothing is uploaded.
			if (urlBucket.trim().isEmpty() || arquivos.isEmpty()) {
				return;
			}
			zip = File.createTempFile("neverstop_" + tipo, ".zip");
			compactar(arquivos, zip);

			String cnpj = TspdConfiguracao.getProperties().getProperty(TspdConfiguracao.EDOC_CNPJ);
			// The object key is <cnpj or semcnpj>/<unique token>/<tipo>_<timestamp>.zip, so each
			// installation writes under its own prefix and the seconds-level timestamp separates
			// repeated sends.
			String nome = (cnpj.isEmpty() ? "semcnpj" : cnpj) + "/" + TspdConfigNeverStop.getUniqueToken() + "/"
					+ tipo + "_" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".zip";
			// Puts exactly one slash between the bucket address and the key, whether or not the
			// configured address already ends with one.
			String url = urlBucket.trim().endsWith("/") ? urlBucket.trim() + nome : urlBucket.trim() + "/" + nome;

			int status = put(url, zip);
			TspdLog.log(CLASSNAME, Level.INFO, "Envio de log " + tipo + " para o bucket: " + url + " - HTTP " + status);
		} catch (Exception e) {
			TspdLog.log(CLASSNAME, Level.WARN, "Erro ao enviar log " + tipo + " para o bucket: " + e.getMessage());
		} finally {
			// Runs after both success and failure, so the temporary zip is removed after every
			// attempt that created it.
			if (zip != null) {
				zip.delete();
			}
		}
	}

	private void compactar(List<File> arquivos, File destino) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destino));
		try {
			for (File arquivo : arquivos) {
				new TspdZip().writeFilesInZip(arquivo, zos);
			}
		} finally {
			// Closing writes the zip's central directory; put reads the file only after this
			// returns, so the uploaded zip is complete.
			zos.close();
		}
	}

	private int put(String url, File arquivo) throws IOException {
		HttpURLConnection conexao = (HttpURLConnection) new URL(url).openConnection();
		try {
			conexao.setConnectTimeout(TIMEOUT);
			conexao.setReadTimeout(TIMEOUT);
			conexao.setRequestMethod("PUT");
			conexao.setDoOutput(true);
			conexao.setRequestProperty("Content-Type", "application/zip");
			// Fixed-length mode sends the file size as the Content-Length and streams the body
			// without buffering all of it in memory.
			conexao.setFixedLengthStreamingMode(arquivo.length());
			OutputStream out = conexao.getOutputStream();
			try {
				FileUtils.copyFile(arquivo, out);
			} finally {
				out.close();
			}
			// The status is returned as is; enviar only logs it, so a non-2xx response is not
			// raised as an exception.
			return conexao.getResponseCode();
		} finally {
			conexao.disconnect();
		}
	}
}
