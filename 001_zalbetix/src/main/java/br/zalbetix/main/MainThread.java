/*
 * Runnable that applies an activation choice through App.setAtivar. If that call fails, it
 * deactivates the service, notifies every registered listener, and rethrows the error as
 * EspdNeverStopErroAoIniciarServidorException.
 */
package br.zalbetix.main;

import br.zalbetix.configuracao.TspdDesativaNeverStopListener;
import br.zalbetix.exceptions.EspdNeverStopErroAoIniciarServidorException;

import java.util.ArrayList;
import java.util.List;

public class MainThread implements Runnable {
	private boolean ativarNS = true;
	/**
	 * Static, so the same listeners are shared by every MainThread instance.
	 */
	private static List<TspdDesativaNeverStopListener> listeners = new ArrayList<TspdDesativaNeverStopListener>();

	public void setAtivarNS(boolean ativar) {
		this.ativarNS = ativar;
	}

	public static void addListener(TspdDesativaNeverStopListener listener) {
		listeners.add(listener);
	}

	@Override
	public void run() {
		try {
			App.setAtivar(ativarNS);
		} catch (Exception e) {
			// Deactivates even when the failed call was itself a deactivation.
			App.setAtivar(false);
			for (TspdDesativaNeverStopListener tspdDesativaNeverStopListener : listeners) {
				tspdDesativaNeverStopListener.desativarNeverStop();
			}

			throw new EspdNeverStopErroAoIniciarServidorException(e.getMessage(), getClass().getSimpleName());
		}
	}
}
