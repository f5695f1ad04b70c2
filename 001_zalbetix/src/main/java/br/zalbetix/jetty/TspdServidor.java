/*
 * Wraps an embedded Jetty server that serves static files and servlet routes on one port. Callers
 * register servlets through addRota, which also counts them, and then call startServidor.
 * startServidor builds the handler chain and refuses to start when no route was added.
 * stopServidor stops Jetty. Start and stop failures are rethrown as EspdNeverStopJettyException
 * carrying the Jetty error message.
 */
package br.zalbetix.jetty;

import br.zalbetix.exceptions.EspdNeverStopJettyException;
import br.zalbetix.exceptions.EspdNeverStopNenhumaRotaException;
import br.zalbetix.types.TspdConstMessages;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class TspdServidor {
	private final Server fServidor;
	private final ServletContextHandler fServeletHandler;
	/**
	 * Incremented by addRota; startServidor checks that it is non-zero before starting.
	 */
	private int fQtdRotas = 0;

	public TspdServidor(int pPorta) {
		fServidor = new Server(pPorta);
		// Created with session support; servlets added through addRota mount under the context
		// path that startServidor sets.
		fServeletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
	}

	private ResourceHandler getResourceHandler() {
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setDirectoriesListed(false);
		resourceHandler.setResourceBase("resources/public");
		return resourceHandler;
	}

	public final void startServidor() {
		try {
			fServeletHandler.setContextPath("/ManagerAPIWeb");

			HandlerList handlers = new HandlerList();
			// Order matters: the resource handler is tried first, and requests it does not handle
			// fall through to the servlet context.
			handlers.setHandlers(new Handler[] { getResourceHandler(), fServeletHandler });

			fServidor.setHandler(handlers);

			// Checked after the handlers are attached but before start, so a server with no routes
			// is not started; the exception is caught below and wrapped like any other start
			// failure.
			if(fQtdRotas == 0) {
				throw new EspdNeverStopNenhumaRotaException(TspdConstMessages.SERVIDOR_ERRO_ROTA, TspdServidor.class
						.getSimpleName());
			}

			fServidor.start();
		} catch (Exception ex) {
			// Shuts down a partly started server before the failure is rethrown.
			stopServidor();
			throw new EspdNeverStopJettyException(TspdConstMessages.SERVIDOR_ERRO_INICIAR, TspdServidor.class
					.getSimpleName(), ex.getMessage());
		}
	}

	public final void stopServidor() {
		try {
			fServidor.stop();
		} catch (Exception ex) {
			throw new EspdNeverStopJettyException(TspdConstMessages.SERVIDOR_ERRO_PARAR, TspdServidor.class
					.getSimpleName(), ex.getMessage());
		}
	}

	public final void addRota(TspdBaseServlet pServlet, String pRota) {
		fServeletHandler.addServlet(new ServletHolder(pServlet), pRota);
		setfQtdaRotas(fQtdRotas + 1);
	}

	public final int getfQtdaRotas() {
		return fQtdRotas;
	}

	private void setfQtdaRotas(int pQtdaRotas) {
		this.fQtdRotas = pQtdaRotas;
	}

}
