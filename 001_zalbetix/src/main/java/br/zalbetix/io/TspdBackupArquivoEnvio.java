package br.zalbetix.io;

import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;
import br.zalbetix.utils.TspdZip;

import java.io.File;
import java.nio.file.Paths;

import org.apache.log4j.Level;

/**
 * Thread que compacta as pastas diárias (yyyy-MM-dd) de arquivos enviados de dias anteriores
 * em &lt;pathDestino&gt;/[produto_]yyyy-MM-dd.zip e remove a pasta compactada.
 * A pasta do dia atual continua aberta para receber os novos arquivos.
 */
public class TspdBackupArquivoEnvio extends Thread {

	// Constantes
	private static final String CLASSNAME = TspdBackupArquivoEnvio.class.getSimpleName();
	private static final String FORMATO_PASTA_DIA = "\\d{4}-\\d{2}-\\d{2}";

	// Atributos
	private String produto = "";
	private String pathOrigem;
	private String pathDestino;


	@Override
	public void run() {
		// Cada envio dispara uma thread: uma compactação por vez
		synchronized (TspdBackupArquivoEnvio.class) {
			try {
				compactarPastasDiasAnteriores();
			} catch (Exception e) {
				TspdLog.log(CLASSNAME, e);
			}
		}
	}


	// Métodos Privados
	private void compactarPastasDiasAnteriores() {
		
		final File[] pastas = new File(pathOrigem).listFiles();
		if (pastas == null) {
			return;
		}
		
		final String diaAtual = TspdUtils.getCurrentDate();
		
		for (final File pasta : pastas) {
			
			if (pasta.isDirectory() && pasta.getName().matches(FORMATO_PASTA_DIA) && !pasta.getName().equals(diaAtual)) {
				
				final String nomeZip = (produto.isEmpty() ? "" : produto + "_") + pasta.getName() + ".zip";
				final String arquivoZip = Paths.get(pathDestino, nomeZip).toString();
				
				TspdLog.log(CLASSNAME, Level.INFO, String.format("Compactando a pasta %s em %s", pasta.getPath(), arquivoZip));
				
				final TspdZip zip = new TspdZip();
				zip.setPathOrigem(pasta.getPath());
				zip.setPathDestino(arquivoZip);
				zip.compactar();
				
				TspdUtils.deleteDir(pasta);
			}
		}
	}


	// Métodos Públicos
	public final void setProduto(final String produto) {
		this.produto = produto;
	}

	public final void setPathOrigem(final String pathOrigem) {
		this.pathOrigem = pathOrigem;
	}

	public final void setPathDestino(final String pathDestino) {
		this.pathDestino = pathDestino;
	}

}
