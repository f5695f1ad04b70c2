/*
 * Serves TspdInutilizarNFCe over HTTP POST: request parameters are read into a case-insensitive
 * map and passed to its processa method, and the XML string it returns is written with status 200.
 * Any exception thrown inside processaInutiliza is caught in doPost, logged at ERROR with its
 * message, and rendered by TspdExceptionOutputConverter as the body.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdInutilizarNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdInutilizaNFCeServlet extends TspdBaseServlet
{
	private final String className = this.getClass().getSimpleName();

	/**
	 * Used only for the INFO start and end markers; errors bypass it and are logged at ERROR with
	 * the exception message.
	 */
	private void log(TspdConstMessages message)
	{
		TspdLog.log(className, Level.INFO, message);
	}

	public TspdInutilizaNFCeServlet() throws Exception { }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// This runs before the try block, so anything the inherited doPost throws is not converted
		// by the handler below.
		super.doPost(request, response);

		try
		{
			processaInutiliza(request, response);
		} catch (Exception e) {
			TspdLog.log(className, Level.ERROR, LOG_INUTILIZA_SERVLET_ERRO, e.getMessage());
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_INUTILIZA_SERVLET_ERRO, e.getMessage()), e), response);
		}
	}

	private void processaInutiliza(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		log(LOG_INUTILIZA_SERVLET_INICIANDO);
		TspdCaseInsensitiveHashMap params = getParameterRequest(request);

		TspdInutilizarNFCe artisanInutiliza = new TspdInutilizarNFCe();
		String xml = artisanInutiliza.processa(params);
		this.setResponse(200, xml, response);

		log(LOG_CONSULTA_SERVLET_FINALIZANDO);
	}

}
