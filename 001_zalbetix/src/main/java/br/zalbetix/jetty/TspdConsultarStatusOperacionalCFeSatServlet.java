/*
 * Handles GET requests by passing the parsed parameters to
 * TspdConsultarStatusOperacionalCFeSat.processa and returning its answer with status 200.
 * Exceptions are logged with their message and reported as a converted text reply, also with
 * status 200.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdConsultarStatusOperacionalCFeSat;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdConsultarStatusOperacionalCFeSatServlet extends TspdBaseServlet
{
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The base 405 reply is dropped by the reset inside setResponse.
		super.doGet(request, response);
		
		try
		{
			TspdConsultarStatusOperacionalCFeSat sat = new TspdConsultarStatusOperacionalCFeSat();
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);

			String resposta = sat.processa(params);
			// The parameters are logged only after processa returns, so a request that fails
			// inside processa leaves only the error entry, with no info entry holding its
			// parameters.
			TspdLog.log(TspdConsultarStatusOperacionalCFeSatServlet.class.getSimpleName(), Level.INFO, LOG_CONSULTASTATUS_SERVLET_INICIANDO, params.toString());
			this.setResponse(200, resposta, response);
			TspdLog.log(TspdConsultarStatusOperacionalCFeSatServlet.class.getSimpleName(), Level.INFO, LOG_CONSULTARSTATUS_SERVLET_RESPOSTA, resposta);
		}
		catch (Exception e)
		{
			TspdLog.log(TspdConsultarStatusOperacionalCFeSatServlet.class.getSimpleName(), Level.ERROR, LOG_CONSULTARSTATUS_SERVLET_ERRO, e.getMessage());
			// The reply body combines the localized error message with the exception.
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_CONSULTARSTATUS_SERVLET_ERRO, e.getMessage()), e), response);
		}

	}
	
}
