/*
 * Sends JSON payloads by HTTP POST to a server whose host, port and route come from
 * TspdConfigHiveBoards, and returns the response body as a string. postData wraps the actual
 * request in a callback that the private doRequest runs, so that timeouts, connection failures and
 * any other errors become unchecked EspdNeverStop exceptions. Each call builds a fresh HttpClient
 * and URI. The static initializer registers a strict SSL socket factory for "https" once, when the
 * class loads.
 */
package br.zalbetix.hiveboards;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigHiveBoards;
import br.zalbetix.exceptions.EspdNeverStopErroAoIniciarServidorException;
import br.zalbetix.exceptions.http.EspdNeverStopConnectException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.exceptions.http.EspdNeverStopTimeOutException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.contrib.ssl.StrictSSLProtocolSocketFactory;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.log4j.Level;

public abstract class TspdHiveBoardsHTTPClient {

    static{
        // Runs once per class loader; if it throws, class initialization fails and later uses of
        // the class fail as well.
        configureHttpsProtocol();
    }

    protected static void log(String msg){
        TspdLog.log(getClassName(), msg, Level.INFO);
    }

    protected static void log(String msg, Object... params){
        TspdLog.log(getClassName(), msg, Level.INFO, params);
    }

    /**
     * Keeps the request body separate from the error mapping in doRequest.
     */
    private interface HttpMethodCallback{
        public String doRequest(String jsonData) throws Exception;
    }

    /**
     * Each call gets its own client. Cookies are ignored, so no session carries over between
     * calls. The connect timeout is 10000 ms and the read (socket) timeout is 30000 ms.
     */
    private static HttpClient createHttpClient(){
        HttpClient httpClient = new HttpClient();

        httpClient.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(10000);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(30000);

        return httpClient;
    }

    /**
     * The catch order matters: SocketTimeoutException and ConnectException are IOExceptions, so
     * the generic Exception branch must come last or they would lose their specific types.
     * Exceptions thrown inside the callback, such as those from URI creation or port parsing, end
     * up in the generic branch and are rewrapped with their message.
     */
    private static String doRequest(String jsonData, HttpMethodCallback callback){
        String responseBody;
        try {
            responseBody = callback.doRequest(jsonData);
        } catch (SocketTimeoutException ex) {
            throw new EspdNeverStopTimeOutException("Timeout ao sincronizar informações com HiveBoards: " + ex.getMessage(), getClassName());
        }
        catch(ConnectException ex){
            throw new EspdNeverStopConnectException("Erro ao conectar no servidor do HiveBoards: {0}", getClassName(), ex.getMessage());
        }
        catch(Exception ex){
            throw new EspdNeverStopRequestHTTPException("Erro ao sincronizar informações com HiveBoards: {0}", getClassName(), ex.getMessage());
        }

        return responseBody;
    }

    private static String getClassName(){
        return TspdHiveBoardsHTTPClient.class.getSimpleName();
    }

    public static String postData(String jsonData){
        return doRequest(jsonData, new HttpMethodCallback() {
            @Override
            public String doRequest(String jsonData) throws Exception {
                HttpClient httpClient = createHttpClient();

                // Configuration is read again on every request, so changes to host, port or route
                // take effect on the next call.
                URI uri = TspdHiveBoardsHTTPClient.criaUriComunicacao();
                PostMethod postMethod = new PostMethod();
                StringRequestEntity entity = new StringRequestEntity(jsonData, "application/json", "UTF-8");

                postMethod.setURI(uri);
                postMethod.setRequestEntity(entity);

                log("Enviando requisição para url: {0} com JsonData: {1}", uri.toString(), jsonData);

                // The status is only logged. A 4xx or 5xx response is not treated as an error, and
                // its body is still returned.
                int status = httpClient.executeMethod(postMethod);

                log("Status da resposta HiveBoards: {0}", status);

                return postMethod.getResponseBodyAsString();
            }
        });
    }

    private static URI criaUriComunicacao(){
        String path = TspdConfigHiveBoards.getRoute();
        String scheme = "http";
        int port = Integer.valueOf(TspdConfigHiveBoards.getPort());
        String host = TspdConfigHiveBoards.getHost();

        try{
           return new URI(scheme, null, host, port, path);
        } catch (URIException ex){
            throw new EspdNeverStopRequestHTTPException("Erro ao criar URI para HiveBoards: {0}", getClassName(), ex.getMessage());
        }
    }

    @SuppressWarnings({"deprecation"})
    private static void configureHttpsProtocol(){
        try {
            // The factory is registered globally for "https", with the default port taken from
            // TspdConfigEdoc. If setup fails, the failure is logged and startup is aborted with a
            // localized message.
            final StrictSSLProtocolSocketFactory strictSSLProtocolSocketFactory = new StrictSSLProtocolSocketFactory();
            Protocol.registerProtocol("https", new Protocol("https", strictSSLProtocolSocketFactory, TspdConfigEdoc.getPortaEdoc()));
        } catch (GeneralSecurityException | IOException exception) {
            TspdLog.log(getClassName(), Level.INFO, TspdConstMessages.LOG_ERRO_CONFIGURANDO_HTTPS, exception.getClass().getSimpleName(), exception.getMessage());
            throw new EspdNeverStopErroAoIniciarServidorException(TspdMessages.get(TspdConstMessages.ERRO_CONFIGURANDO_HTTPS), getClassName());
        }
    }
}
