/*
 * Base servlet for HTTP endpoints: by default every HTTP method gets a 405 reply with a one-line
 * error and CORS headers. Subclasses can override only GET, POST and DELETE; the other methods are
 * final. For overridden handlers, getParameterRequest reads the raw input (the POST body, or the
 * query string otherwise) and URL-decodes it. It then loads the text as key=value lines into a
 * case-insensitive map that also keeps the decoded text. setResponse writes a full reply with the
 * same headers.
 */
package br.zalbetix.jetty;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.utils.TspdMessages.get;

import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;

public class TspdBaseServlet extends HttpServlet
{
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		setMetodoNaoSuportado(response, METODO_GET_NAO_SUPORTADO);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		setMetodoNaoSuportado(response, METODO_POST_NAO_SUPORTADO);
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		setMetodoNaoSuportado(response, METODO_DELETE_NAO_SUPORTADO);
	}

	/**
	 * HEAD, OPTIONS, PUT and TRACE are final, so they always answer 405.
	 */
	@Override
	protected final void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		setMetodoNaoSuportado(response, METODO_HEAD_NAO_SUPORTADO);
	}

	@Override
	protected final void doOptions(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		setMetodoNaoSuportado(response, METODO_OPTIONS_NAO_SUPORTADO);
	}

	@Override
	protected final void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		setMetodoNaoSuportado(response, METODO_PUT_NAO_SUPORTADO);
	}

	@Override
	protected final void doTrace(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		setMetodoNaoSuportado(response, METODO_TRACE_NAO_SUPORTADO);
	}

	public final TspdCaseInsensitiveHashMap getParameterRequest(HttpServletRequest request) throws IOException
	{
		TspdCaseInsensitiveHashMap parameters = new TspdCaseInsensitiveHashMap();

		String params = getParams(request);
		params = handleParams(params);

		// The check runs on decoded text and ignores case, so an encoded or mixed-case
		// "Interface=RespostaFiscal" also matches.
		if(params.toLowerCase().contains("interface=respostafiscal"))
		{
			String conteudoCData = TspdUtils.pegaConteudoCData(params);
			params = TspdUtils.trataConteudoCDATA(conteudoCData, params, "\n");
		}

		getParamsMap(parameters, params);

		return parameters;
	}

	private void getParamsMap(TspdCaseInsensitiveHashMap parameters, String params)
	{
		TspdLog.log("TspdBaseServlet", Level.DEBUG, "Parâmetros em String: " + params);
		TspdProperties properties = new TspdProperties();
		// Each line that handleParams produces is read as one key=value entry.
		properties.load(params);

		for (Map.Entry entry : properties.entrySet())
			parameters.put((String) entry.getKey(), (String) entry.getValue());

		// Keeps the whole decoded text for callers that need more than the parsed pairs.
		parameters.setConteudoOriginal(params);
	}

	private String handleParams(String params) throws UnsupportedEncodingException
	{
		// The search is case-insensitive. For "nomearquivo=x" the match at index 4 follows the
		// letter 'e', so it is dropped and the multipart marker is searched instead.
		int indexName = params.toLowerCase().indexOf("arquivo=");
		if(indexName > 0 && Character.isLetter(params.charAt(indexName - 1))) // "NomeArquivo=" não é o campo "arquivo"
			indexName = -1;
		if(indexName == -1)
			indexName = params.toLowerCase().indexOf("name=\"arquivo\"");
		
		// The 8 skipped characters are the length of "arquivo="; everything after is decoded as
		// one piece, so an '&' inside the file content does not split it.
		if (indexName > -1)
			params = URLDecoder.decode(params.substring(indexName + 8), "UTF-8");
		else
		{
			// cada par é decodificado depois da separação: "%26", "%3D" e as quebras de linha codificadas ficam no valor
			String[] pares = params.split("\\&");
			for (int i = 0; i < pares.length; i++)
				pares[i] = URLDecoder.decode(pares[i].replaceAll("(?i)%0D", "\\\\r").replaceAll("(?i)%0A", "\\\\n"), "UTF-8");
			// Joining with newlines turns "a=1&b=2" into two lines, the form the loader in
			// getParamsMap reads.
			params = String.join("\n", pares);
		}
		return params;
	}

	private String getParams(HttpServletRequest request) throws IOException, UnsupportedEncodingException
	{
		String params = "";

		// Only an exact "POST" reads the body; other methods use the query string, and with none
		// the result is an empty string.
		if (request.getMethod().equals("POST"))
			params = IOUtils.toString(request.getReader());
		else if (request.getQueryString() != null)
			params = request.getQueryString();

		return params;
	}

	public final void setResponse(int statusCode, String body, HttpServletResponse response) throws IOException
	{
		// reset drops any headers and buffered output written earlier, so the CORS headers are set
		// again afterwards.
		response.reset();
		response.getWriter().print(body);
		response.setStatus(statusCode);
		setHeaders(response);
	}

	private void setHeaders(HttpServletResponse response)
	{
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Headers", "Authorization, Origin, X-Requested-With, Content-Type, Accept");
		response.setHeader("Access-Control-Allow-Methods", "GET,PUT,POST,DELETE,OPTIONS");
		response.setHeader("Access-Control-Allow-Credentials", "true");
	}

	private void setMetodoNaoSuportado(HttpServletResponse response, TspdConstMessages metodo) throws IOException
	{
		response.setStatus(405);
		// The comma-separated line begins with a fixed marker and exception name, followed by the
		// localized message for the method.
		response.getWriter().println("EXCEPTION,EspdNeverStopRotaNaoSuportadaException,"+get(metodo));
		setHeaders(response);
	}
}
