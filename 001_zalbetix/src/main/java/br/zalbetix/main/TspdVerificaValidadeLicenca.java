/*
 * Background thread that revalidates the CFe-SAT license every 24 hours while the SAT is active,
 * and marks the license invalid while the SAT is inactive. setLicensaValidaThread starts it. The
 * thread calls TspdValidaLicencaCFeSat.validaLicenca only when the shared flag in TspdConfigSat is
 * false.
 */
package br.zalbetix.main;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

public class TspdVerificaValidadeLicenca extends Thread {

	private final String className = TspdVerificaValidadeLicenca.class.getName();

	private boolean licensaValidaThread = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void run() {
		// isAlive is true for the running thread itself, so the loop lasts for the thread's
		// lifetime; an exception is logged and the loop continues.
		while (isAlive()) {
			try {
				if(TspdConfigSat.isSatAtivo()) {
					// A license already marked valid is not rechecked here; it is checked again
					// only after something else clears the flag.
					if (!TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj())) {
						TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_THREADLICENCA_INICIANDO);
						boolean licencaValida = TspdValidaLicencaCFeSat.validaLicenca();
						if (licencaValida) {
							TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),true);
						} else
							TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(),false);
						sleep();
					} else
						sleep();
				} else {
					TspdConfigSat.setLicencaValida(TspdConfigEdoc.getCnpj(), false);
					sleep();
				}
			} catch (Exception e) {
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_THREADLICENCA_EXCEPTION, e.getMessage());
			}
		}
	}
	
	/**
	 * Aguarda 24 horas até a próxima verificação da licença do CFe-SAT.
	 */
	private void sleep() {
		try {
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_THREADLICENCA_ESPERANDO);
			// 86,400,000 ms is 24 × 60 × 60 × 1000, one day; an interrupt ends the wait early and
			// the loop continues.
			Thread.sleep(86400000L);
		} catch (InterruptedException e) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_THREADLICENCA_INTERROMPIDA);
		}
	}

	/**
	 * @return retorna um boolean para criação da tread depois de validar a
	 *         licença
	 */
	public boolean isLicensaValidaThread() {
		return licensaValidaThread;
	}

	/**
	 * @param licensaValidaThread que é inserida para validação da licença.
	 */
	public void setLicensaValidaThread(boolean licensaValidaThread) {
		this.licensaValidaThread = licensaValidaThread;
		// Calls start only when the thread is not running; later calls while it runs just store
		// the value.
		if (!this.isAlive()) {
			start();
		}
	}
}
