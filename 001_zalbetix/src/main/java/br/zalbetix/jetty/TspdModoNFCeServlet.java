/*
 * Accepts GET requests, passing the parsed parameters to TspdModoNFCe.processa and returning its
 * answer with status 200. When anything throws, it sends a converted error text, also with status
 * 200. POST is answered with a fixed localized message instead of being processed.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdModoNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdModoNFCeServlet extends TspdBaseServlet
{
	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// The base 405 reply is discarded by the reset inside setResponse.
		super.doGet(request, response);

		try
		{
			TspdModoNFCe modoNFCe = new TspdModoNFCe();
			TspdCaseInsensitiveHashMap params = getParameterRequest(request);
			TspdLog.log("TspdModoNFCeServlet", Level.INFO, LOG_MODONFCE_PROCESSANDO, params.toString());
			String resposta = modoNFCe.processa(params);
			this.setResponse(200, resposta, response);
			TspdLog.log("TspdModoNFCeServlet", Level.INFO, LOG_MODONFCE_RESPOSTA, resposta);
		} catch (Exception e) {
			TspdLog.log("TspdModoNFCeServlet", Level.ERROR, LOG_MODONFCE_ERRO, e.getMessage());
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_MODONFCE_ERRO, e.getMessage()), e), response);
		}

	}

	@Override
	protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		super.doPost(request, response);

		// Both the base 405 reply and this status are cleared by the reset in setResponse, so the
		// client receives status 200 with the not-supported message.
		response.setStatus(405);
		this.setResponse(200, get(MODO_METODO_POST_NAO_SUPORTADO), response);
	}

}
