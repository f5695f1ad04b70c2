/*
 * Sends GET and POST requests to the Edoc server configured in TspdConfigEdoc and returns the
 * response body as a string or as bytes. Each public entry point builds a new HttpClient, turns a
 * short resource name into a path under /ManagerAPIWeb/<documento>/, and adds product headers, an
 * authentication cookie and the neverstop flag before sending. Every request runs through
 * doRequest or doRequestB, which turn socket timeouts, refused connections and any other failure
 * into the project's unchecked HTTP exceptions. HTTPS is registered once, when the class loads.
 */
package br.zalbetix.comunicacao;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopErroAoIniciarServidorException;
import br.zalbetix.exceptions.http.EspdNeverStopConnectException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.exceptions.http.EspdNeverStopTimeOutException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;
import br.zalbetix.utils.TspdUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.contrib.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;

public abstract class TspdRequisicaoHTTP {
    
    static {
        // Runs once when the class loads, so an exception thrown here makes the class fail to
        // initialise (ExceptionInInitializerError) and every later use of it fails.
        configureHttpsProtocol();
    }
    
    private static HttpClient createHttpClient(){
        HttpClient httpClient = new HttpClient();
        // Retries a failed method up to 3 times, but not once its request has been fully sent.
        httpClient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(3, false));
        trataFormatoHeaderHostParaOEdoc(httpClient);
        // Cookies set by the server are not kept; authentication is sent by hand through
        // setAuthenticationCookie on each request.
        httpClient.getParams().setCookiePolicy("ignoreCookies");
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(TspdConfigEdoc.getTimeOutEdoc());
        return httpClient;
    }

    /**
     * Sets the Host header the server sees: "server:port" when the protocol is exactly "https",
     * and only the server name for any other value.
     */
    private static void trataFormatoHeaderHostParaOEdoc(HttpClient httpClient) {
        String virtualHost = "";
        if(TspdConfigEdoc.getProtocolo().equals("https")){
            virtualHost = TspdConfigEdoc.getServidorEdoc() + ":" + TspdConfigEdoc.getPortaEdoc();
        }else{
            virtualHost = TspdConfigEdoc.getServidorEdoc();
        }
        httpClient.getParams().setVirtualHost(virtualHost);
        TspdLog.log(getClassName(), Level.DEBUG, TspdConstMessages.LOG_HTTP_HEADERHOST, httpClient.getParams().getVirtualHost());
    }

    /**
     * Every string request goes through here. SocketTimeoutException and ConnectException must be
     * caught before Exception, because both are IOExceptions and would otherwise be caught by the
     * general branch. Unchecked exceptions thrown inside the callback, such as the status error
     * from verificarStatusParaEntrarEmContingencia, are also wrapped again as
     * EspdNeverStopRequestHTTPException.
     */
    private static String doRequest(String url, Map<String, String> map, HttpMethodCallback httpMethodCallback) {
        try {
            return httpMethodCallback.doRequest(url, map);
        } catch (SocketTimeoutException e) {
            throw new EspdNeverStopTimeOutException(TspdConstMessages.RETORNO_EDOC_TIMEOUT, getClassName());
        } catch (ConnectException e) {
            throw new EspdNeverStopConnectException(TspdConstMessages.ERRO_COMUNICACAO_EDOC, getClassName(), e.getMessage());
        } catch (Exception e) {
            throw new EspdNeverStopRequestHTTPException(TspdConstMessages.ERRO_COMUNICACAO_EDOC, getClassName(), e.getMessage());
        }
    }
    
    /**
     * Same exception translation as doRequest, for callbacks that return raw bytes.
     */
    private  static byte[] doRequestB(String url, Map<String, String> map, HttpMethodCallbackB httpMethodCallback) {
        try {
            return httpMethodCallback.doRequestB(url, map);
        } catch (SocketTimeoutException e) {
            throw new EspdNeverStopTimeOutException(TspdConstMessages.RETORNO_EDOC_TIMEOUT, getClassName());
        } catch (ConnectException e) {
            throw new EspdNeverStopConnectException(TspdConstMessages.ERRO_COMUNICACAO_EDOC, getClassName(), e.getMessage());
        } catch (Exception e) {
            throw new EspdNeverStopRequestHTTPException(TspdConstMessages.ERRO_COMUNICACAO_EDOC, getClassName(), e.getMessage());
        }
    }
    
    private static String getClassName(){
        return TspdRequisicaoHTTP.class.getSimpleName();
    }
    
    /**
     * Picks the document path from the "documento" entry, ignoring case. For example, "CFeSAT"
     * routes to /ManagerAPIWeb/cfesat/, while a missing entry or any other value routes to nfce.
     */
    public static String doRequestPost(String url, Map<String, String> map) {
        if (map.containsKey("documento") && map.get("documento").toLowerCase().equals("cfesat")) {
            return doRequestPost(url, map, "cfesat");
        } else {
            return doRequestPost(url, map, "nfce");
        }
    }
    
    /**
     * Identifies the caller to the server with three fixed-name headers, one of them carrying the
     * current NeverStop version.
     */
    private static void adicionarVersaoProdutoRequisicao(HttpMethod aMethod){
        aMethod.addRequestHeader("nome", "manager-neverstop");
        aMethod.addRequestHeader("versao", TspdUtils.getVersaoAtualNeverStop());
        aMethod.addRequestHeader("neverstop", "true");
    }
    
     /**
      * The map is written to (put of "neverstop"), so callers must pass a modifiable map. With an
      * unmodifiable map the put throws, and the caller receives EspdNeverStopRequestHTTPException.
      */
     public static String doRequestPost(String url, Map<String, String> map, final String aDocumento) {
        return doRequest(url, map, new HttpMethodCallback() {
            public String doRequest(String url, Map<String, String> map) throws Exception {

                HttpClient httpClient = createHttpClient();
                URI uri = criaUriComunicacaoEdoc(url, aDocumento);
                PostMethod post = new PostMethod();
                try {

                    post.setURI(uri);
                    
                    adicionarVersaoProdutoRequisicao(post);
                    // Map entries are sent as form parameters in the POST body, not in the URL.
                    getParamsUrlByRequisicao(post, map);

                    setAuthenticationCookie(post);

                    // Neverstop param
                    map.put("neverstop", "true");

                    TspdLog.log(getClassName(), Level.INFO, TspdConstMessages.LOG_HTTP_POST, uri.toString(), map.get("arquivo"));


                    // HTTP status codes below 500 are not errors here; for example, a 404 body is
                    // returned to the caller as an ordinary response.
                    int executeMethod = httpClient.executeMethod(post);
                    String responseString = post.getResponseBodyAsString();

                    verificarStatusParaEntrarEmContingencia(executeMethod, responseString);

                    TspdLog.log(getClassName(), Level.INFO, TspdConstMessages.LOG_HTTP_RESPONSE, executeMethod);


                    return responseString;
                } finally {
                    // Runs on success and on failure, so the connection is always given back to
                    // the connection manager.
                    post.releaseConnection();
                }
            }
        });
    }
     
    /**
     * Only 5xx statuses raise an exception, and the response body is used as its message. Callers
     * use this to decide when to switch to contingency.
     */
    private static void verificarStatusParaEntrarEmContingencia(int status, String responseString) {
        if(status >= 500){
            throw new EspdNeverStopRequestHTTPException("Erro na comunicação: " + responseString, getClassName());
        }
    }

    public static String doRequestGet(String url, Map<String, String> map) {
        return doRequestGet(url, map, "nfce");
    }

    /**
     * Unlike POST, the parameters, including the added neverstop flag, are encoded into the query
     * string.
     */
    public static String doRequestGet(String url, Map<String, String> map, final String aDocumento) {
        return doRequest(url, map, new HttpMethodCallback() {

            public String doRequest(String url, Map<String, String> map) throws Exception {

                HttpClient client = createHttpClient();

                // Neverstop param
                map.put("neverstop", "true");

                String queryString = TspdUtils.converteMapParaQueryString(map);
                // The "/" test in criaUriComunicacaoEdoc sees the whole url plus query string, so
                // a "/" anywhere in the parameters also makes the text be used as a full path.
                URI uri = criaUriComunicacaoEdoc(url + "?" + queryString, aDocumento);

                GetMethod get = new GetMethod();
                try {
                    adicionarVersaoProdutoRequisicao(get);
                    get.setURI(uri);
                    setAuthenticationCookie(get);

                    TspdLog.log(getClassName(), Level.DEBUG, TspdConstMessages.LOG_HTTP_GET, uri.toString());

                    int resultStatus = client.executeMethod(get);
                    String responseBodyAsString = get.getResponseBodyAsString();

                    verificarStatusParaEntrarEmContingencia(resultStatus, responseBodyAsString);
                    TspdLog.log(getClassName(), Level.DEBUG, TspdConstMessages.LOG_HTTP_RESPONSE, resultStatus);

                    return responseBodyAsString;
                } finally {
                    get.releaseConnection();
                }

            }
        });
    }

    public static byte[] doRequestGetBinary(String url, Map<String, String> map) {
        return doRequestGetBinary(url, map, "nfce");
    }

    /**
     * Reads the whole body into memory as bytes, for binary responses such as files.
     */
    public static byte[] doRequestGetBinary(String url, Map<String, String> map, final String aDocumento) {
        return doRequestB(url, map, new HttpMethodCallbackB() {

            public byte[] doRequestB(String url, Map<String, String> map) throws Exception {

                HttpClient client = createHttpClient();

                // Neverstop param
                map.put("neverstop", "true");

                String queryString = TspdUtils.converteMapParaQueryString(map);
                URI uri = criaUriComunicacaoEdoc(url + "?" + queryString, aDocumento);

                GetMethod get = new GetMethod();
                adicionarVersaoProdutoRequisicao(get);
                try {

                    get.setURI(uri);

                    setAuthenticationCookie(get);

                    TspdLog.log(getClassName(), Level.INFO, TspdConstMessages.LOG_HTTP_GET, uri.toString());
                    int execute = client.executeMethod(get);
                    // The body stream must be read before releaseConnection in the finally block,
                    // which closes it.
                    byte[] responseBytes = IOUtils.toByteArray(get.getResponseBodyAsStream());
                    if (execute >= 500) {
                        // The bytes are decoded with the platform default charset, and only to
                        // build the error message.
                        verificarStatusParaEntrarEmContingencia(execute, new String(responseBytes));
                    }
                    TspdLog.log(getClassName(), Level.INFO, TspdConstMessages.LOG_HTTP_RESPONSE, execute);
                    return responseBytes;
                } finally {
                    get.releaseConnection();
                }

            }
        });
    }

    /**
     * Packs group, CNPJ, login and password into one ampersand-separated value. Domain, path and
     * secure flag are given here, but setAuthenticationCookie only sends the name and value.
     */
    private static Cookie criarCookieAutenticacao() {
        String cookieString = "Grupo=" + TspdConfigEdoc.getGrupo() + "&cnpj=" + TspdConfigEdoc.getCnpj() + "&usuario=" + TspdConfigEdoc.getLogin() + "&senha=" + TspdConfigEdoc.getSenha();
        Cookie cookie = new Cookie(TspdConfigEdoc.getServidorEdoc(), "ManagerAPIWeb", cookieString, "/", null, false);
        return cookie;
    }

    /**
     * A resource containing "/" is taken as a complete path. Otherwise it is prefixed; for
     * example, resource "consulta" with document "nfce" becomes /ManagerAPIWeb/nfce/consulta.
     * Protocol, host and port always come from the configuration.
     */
    private static URI criaUriComunicacaoEdoc(String resource, String aDocumento) {

        String path;
        if (resource.contains("/")) {
            TspdLog.log(getClassName(), "Requisição HTTP: " + resource, Level.DEBUG);
            path = resource;
        } else {
            TspdLog.log(getClassName(), "Requisição modificada HTTP: " + resource, Level.DEBUG);
            path = "/ManagerAPIWeb/" + aDocumento + "/" + resource;
        }
        String protocol = TspdConfigEdoc.getProtocolo();
        int port = TspdConfigEdoc.getPortaEdoc();
        String hostname = TspdConfigEdoc.getServidorEdoc();

        try {
            return new URI(protocol, null, hostname, port, path);
        } catch (URIException e) {
            // A malformed URI is reported as a configuration error, and doRequest then wraps it
            // again as a communication error.
            throw new EspdNeverStopRequestHTTPException(TspdConstMessages.ERRO_CONFIGURACAO_HTTP, getClassName(), e.getMessage());
        }
    }
    
    private static void getParamsUrlByRequisicao(PostMethod post, Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            post.addParameter(entry.getKey(), entry.getValue());
        }
        // Neverstop param
        post.addParameter("neverstop", "true");
    }

    /**
     * In JUnit runs the configuration is loaded first, because the port read below comes from it.
     * The configured port becomes the default port for https; each URI still states its port
     * explicitly.
     */
    public static void configureHttpsProtocol() {
        if(TspdUtils.isJUnitTest()){
            TspdConfiguracao.loadConfig();
        }
        try {
            ProtocolSocketFactory socketFactory = new StrictSSLProtocolSocketFactory();
            Protocol sslProtocol = new Protocol("https", socketFactory, TspdConfigEdoc.getPortaEdoc());
            Protocol.registerProtocol("https", sslProtocol);
        } catch (GeneralSecurityException | IOException e) {
            TspdLog.log(getClassName(), Level.INFO , TspdConstMessages.LOG_ERRO_CONFIGURANDO_HTTPS, e.getClass().getSimpleName(), e.getMessage());
            // A failure here is treated as fatal at startup rather than left for each later
            // request to hit.
            throw new EspdNeverStopErroAoIniciarServidorException(TspdMessages.get(TspdConstMessages.ERRO_CONFIGURANDO_HTTPS), getClassName());
        }
    }

    private static void setAuthenticationCookie(HttpMethod method) {
        Cookie cookie = criarCookieAutenticacao();
        String cookieName = cookie.getName();
        String cookieValue = cookie.getValue();
        // setRequestHeader replaces any Cookie header already present, so only this single cookie
        // is sent.
        method.setRequestHeader("Cookie", cookieName + "=" + cookieValue);

        // Only the cookie name is logged; the value carries the credentials
        TspdLog.log(getClassName(), Level.DEBUG, TspdConstMessages.LOG_COOKIE, cookieName);
    }

    /**
     * Lets each HTTP method build and run its request while doRequest applies the shared exception
     * translation around it.
     */
    private static interface HttpMethodCallback {

        String doRequest(String url, Map<String, String> map) throws Exception;

    }

    private static interface HttpMethodCallbackB {

        byte[] doRequestB(String url, Map<String, String> map) throws Exception;
    }

}
