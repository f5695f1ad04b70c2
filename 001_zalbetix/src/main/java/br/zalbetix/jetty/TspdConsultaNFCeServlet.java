/*
 * Serves NFC-e queries over HTTP GET: request parameters are gathered into a case-insensitive map
 * and handed to TspdConsultarNFCe, and the XML string it returns is written back. Any exception on
 * that path is caught in doGet, logged at ERROR, and turned into the response body by
 * TspdExceptionOutputConverter.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.core.TspdConsultarNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;

public class TspdConsultaNFCeServlet extends TspdBaseServlet
{
	/**
	 * Taken from the runtime class, so a subclass would log under its own name.
	 */
	private final String className = this.getClass().getSimpleName();

	private void log(TspdConstMessages message)
	{
		TspdLog.log(className, Level.INFO, message);
	}

	public TspdConsultaNFCeServlet() throws Exception { }

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// This call sits outside the try block, so anything the inherited doGet throws is not
		// converted by the handler below.
		super.doGet(request, response);

		// Success and failure both answer with status 200, so a caller can tell them apart only by
		// the body content.
		try
		{
			processaConsulta(request, response);
		} catch (Exception e) {
			TspdLog.log(className, Level.ERROR, LOG_CONSULTA_SERVLET_ERRO, e.getMessage());
			this.setResponse(200, TspdExceptionOutputConverter.convert(get(LOG_CONSULTA_SERVLET_ERRO, e.getMessage()), e), response);
		}
	}

	private void processaConsulta(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		log(LOG_CONSULTA_SERVLET_INICIANDO);
		TspdCaseInsensitiveHashMap params = getParameterRequest(request);

		TspdConsultarNFCe consultarNFCe = new TspdConsultarNFCe();
		String xml = consultarNFCe.processa(params);
		this.setResponse(200, xml, response);

		log(LOG_CONSULTA_SERVLET_FINALIZANDO);
	}

}
