/*
 * Handles POST requests by parsing the parameters through the base servlet, passing them to
 * TspdEnviarNFCe.processa and returning its answer with status 200, then logging that answer. On
 * any exception the message is logged and a converted error reply is sent, also with status 200,
 * so success and failure differ only in the body.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdEnviarNFCeServlet extends TspdBaseServlet
{
	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The base 405 reply is discarded by the reset inside setResponse.
		super.doPost(request, response);

		try
		{
			TspdEnviarNFCe enviarNFCe = new TspdEnviarNFCe();
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);
			TspdLog.log("TspdEnviarNFCeServlet", Level.INFO, LOG_ENVIARNFCE_SERVLET_PROCESSANDO, params.toString());
			String resposta = enviarNFCe.processa(params);
			this.setResponse(200, resposta, response);
			TspdLog.log("TspdEnviarNFCeServlet", Level.INFO, LOG_ENVIARNFCE_SERVLET_RESPOSTA, resposta);
		} catch (Exception e) {
			TspdLog.log("TspdEnviarNFCeServlet", Level.ERROR, LOG_ENVIARNFCE_SERVLET_ERRO, e.getMessage());
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_ENVIARNFCE_SERVLET_ERRO, e.getMessage()), e), response);
		}

	}

}
