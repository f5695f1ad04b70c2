/*
 * Sends commands to an HTTP service at a configured host and port, and returns the response body
 * decoded as UTF-8 text. Every request builds a new commons-httpclient client with the configured
 * socket timeout and a fresh HttpState, so no cookies carry over between calls. The command string
 * is appended to a fixed path to form the URL. POST sends a map as form fields, while GET relies
 * on any query string the caller has already added to the command.
 */
package br.zalbetix.comunicacao;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class TspdRequisicaoHTTP {

    private String servidor = "";
    private String porta = "";
    /**
     * Socket read timeout in milliseconds. The two-argument constructor keeps this default of
     * 60000, which is one minute.
     */
    private int timeout = 60000;

    public TspdRequisicaoHTTP(String servidor, String porta, int timeout) {
        this.servidor = servidor;
        this.porta = porta;
        this.timeout = timeout;
    }

    public TspdRequisicaoHTTP(String servidor, String porta) {
        this.servidor = servidor;
        this.porta = porta;
    }

    private HttpClient getRequest(){
        HttpClient http = new HttpClient();

        CookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        HttpState state = new HttpState();

        // The timeout applies to each blocking socket read, not to the whole exchange.
        http.getHttpConnectionManager().getParams().setSoTimeout(this.timeout);
        http.setState(state);
        http.getParams().setCookiePolicy(CookiePolicy.RFC_2109);

        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        return http;
    }

    public String doRequestPost(String comando, Map<String,String> parametros) throws HttpException, IOException {
        HttpClient http = getRequest();

        PostMethod requisicao = new PostMethod(this.getUrlComunicacaoEdoc(comando));
        this.getParamsUrlByRequisicao(requisicao, parametros);

        // executeMethod returns the status code rather than throwing on an HTTP error status, so
        // an error page body is still returned as text.
        http.executeMethod(requisicao);

        return new String(requisicao.getResponseBody(), "UTF-8");
    }

    public String doRequestGet(String comando) throws HttpException, IOException {
        HttpClient http = getRequest();

        // The comando may already carry "?query", which becomes part of the GET URL unchanged.
        GetMethod requisicao = new GetMethod(this.getUrlComunicacaoEdoc(comando));

        http.executeMethod(requisicao);

        return new String(requisicao.getResponseBody(), "UTF-8");
    }

    private String getUrlComunicacaoEdoc(String tipoEdoc) {
        return String.format("http://%s:%s/ManagerAPIWeb/nfce/%s", this.servidor, this.porta, tipoEdoc);
    }

    /**
     * Each map entry becomes one url-encoded form field of the POST body.
     */
    private void getParamsUrlByRequisicao(PostMethod requisicao, Map<String, String> parametros) {
        for (Map.Entry<String, String> parametro : parametros.entrySet()) {
            requisicao.addParameter(parametro.getKey(), parametro.getValue());
        }
    }

}
