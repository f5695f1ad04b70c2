/*
 * Handles GET requests for TspdConsultaOffline: it logs the start, parses the parameters through
 * the base servlet, runs processa and returns the resulting text with status 200, then logs the
 * end. Failures go to tratarExcecao, which logs the exception message and answers with status 200
 * and the converted exception.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;

import br.zalbetix.core.TspdConsultaOffline;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdConsultaOfflineNFCeServlet extends TspdBaseServlet
{
	/**
	 * Simple name of the runtime class, so a subclass logs under its own name.
	 */
	private final String className = this.getClass().getSimpleName();

	private void log(TspdConstMessages message)
	{
		TspdLog.log(className, Level.INFO, message);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The base 405 reply is overwritten by the reset inside setResponse.
		super.doGet(request, response);

		try
		{
			log(LOG_CONSULTAOFFLINE_SERVLET_INICIANDO);
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);
			TspdLog.log(className, Level.INFO, LOG_CONSULTAOFFLINE_SERVLET_PROCESSANDO, params.toString());
			TspdConsultaOffline consultaOffline = new TspdConsultaOffline();
			String xml = consultaOffline.processa(params);
			this.setResponse(200, xml, response);
			log(LOG_CONSULTAOFFLINE_SERVLET_FINALIZANDO);

		} catch (Exception e) {
			tratarExcecao(response, e);
		}
	}

	/**
	 * Unlike the sibling servlets, the reply here is converted from the exception alone, with no
	 * localized prefix message.
	 */
	private void tratarExcecao(HttpServletResponse response, Exception e) throws IOException
	{
		TspdLog.log(className, Level.ERROR, LOG_CONSULTA_SERVLET_ERRO, e.getMessage());
		this.setResponse(200, TspdExceptionOutputConverter.convert(e), response);
	}

}
