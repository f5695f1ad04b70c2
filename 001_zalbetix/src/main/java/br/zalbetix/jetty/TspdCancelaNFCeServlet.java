/*
 * Handles POST requests by parsing the parameters through the base servlet, passing them to
 * TspdCancelarNFCe.processa and returning its answer with status 200. On any exception the error
 * is logged and a reply built from it is also sent with status 200, so callers must read the body,
 * not the status, to tell failure from success.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdCancelarNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdCancelaNFCeServlet extends TspdBaseServlet
{
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The 405 reply written here is discarded by the reset inside setResponse.
		super.doPost(request, response);

		try
		{
			TspdCancelarNFCe cancelarNFCe = new TspdCancelarNFCe();
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);
			TspdLog.log("TspdCancelaNFCeServlet", Level.INFO, LOG_CANCELANFCE_SERVLET_PROCESSANDO, params.toString());
			String resposta = cancelarNFCe.processa(params);
			this.setResponse(200, resposta, response);
			TspdLog.log("TspdCancelaNFCeServlet", Level.INFO, LOG_CANCELANFCE_SERVLET_RESPOSTA, resposta);
		} catch (Exception e) {
			TspdLog.log("TspdCancelaNFCeServlet", Level.ERROR, LOG_CANCELANFCE_SERVLET_ERRO, e.getMessage());
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_CANCELANFCE_SERVLET_ERRO, e.getMessage()), e), response);
		}

	}

}
