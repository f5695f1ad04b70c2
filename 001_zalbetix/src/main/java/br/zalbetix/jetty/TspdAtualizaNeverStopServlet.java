/*
 * Handles GET requests by parsing the request parameters through the base servlet, passing them to
 * TspdAtualizarNeverStop.processa and sending its result with status 200. Any exception is turned
 * into a text reply, logged at error level and also sent with status 200.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdAtualizarNeverStop;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdAtualizaNeverStopServlet extends TspdBaseServlet
{
	/**
	 * Simple name of the runtime class, used as the log source.
	 */
	private final String className = this.getClass().getSimpleName();

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The base doGet first writes a 405 reply, and the reset inside setResponse discards it
		// when processing goes on.
		super.doGet(request, response);

		try
		{
			TspdAtualizarNeverStop atualizarNeverStop = new TspdAtualizarNeverStop();
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);
			TspdLog.log(className, Level.INFO, LOG_ATUALIZANEVERSTOP_SERVLET_PROCESSANDO, params.toString());
			this.setResponse(200, atualizarNeverStop.processa(params), response);

		} catch (Exception e) {
			// The same converted text is both logged and returned, so the log holds exactly what
			// the caller received.
			String resposta = TspdExceptionOutputConverter.convert(get(LOG_ATUALIZANEVERSTOP_SERVLET_ERRO, e.getMessage()), e);
			TspdLog.log(className, resposta, Level.ERROR);
			this.setResponse(200, resposta, response);
		}
	}

}
