/*
 * Thread that runs one-time startup work: it initializes the converter factory and the folder
 * request router, calls TspdNFCeFake.send, and sets the license thread flag. It sets the static
 * initialized flag whether these steps succeed or fail, and App.waitInitializeThread polls that
 * flag.
 */
package br.zalbetix.main;

import br.zalbetix.converter.TspdConverterFactory;
import br.zalbetix.folder.monitor.TspdFolderRequestRouter;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

public class TspdInitializeThread extends Thread{

	/**
	 * Set on success and on failure, so code waiting on it is not blocked forever by an error
	 * here.
	 */
	public static boolean initialized = false;
	private final String className = TspdInitializeThread.class.getName();

	private static TspdVerificaValidadeLicenca verificaValidadeLicenca = new TspdVerificaValidadeLicenca();

	protected void log(String pMessage) {
		TspdLog.log(className, pMessage, Level.INFO);
	}

	protected void log(String pMessage, Object... params) {
		TspdLog.log(className, pMessage, Level.INFO, params);
	}
	
	@Override
	public final void run() {
		// Once initialized is true, a further run does nothing.
		if(!initialized) {
			try {
				log("Inicializando artefatos");
				TspdConverterFactory.init();
				TspdFolderRequestRouter.init();
				log("Finalizando iniciação de artefatos");
				TspdNFCeFake.send();
				verificaValidadeLicenca.setLicensaValidaThread(true);
				
				initialized = true;
			} catch (Exception e) {
				log("Não foi possivel executar a Thread de inicialização: " + e.getMessage());
				// Set even after a failure so App.setAtivar stops waiting; any steps after the
				// failing one are skipped.
				initialized = true;
			}
		}
	}

}
