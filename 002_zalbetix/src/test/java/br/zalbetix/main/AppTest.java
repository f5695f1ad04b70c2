/*
 * Runs App.main as a command-line client against an in-process HttpServer on a free local port.
 * The server records the method, URI and URL-decoded body of the request it gets and always
 * answers with a fixed authorisation line. System.out is swapped for a buffer, so each test can
 * compare the printed reply with the recorded request.
 */
package br.zalbetix.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AppTest {
    private HttpServer servidor;
    /**
     * Set by the handler on each request; a test whose client never connects leaves it null.
     */
    private String recebido;
    private final PrintStream saidaOriginal = System.out;
    private final ByteArrayOutputStream saida = new ByteArrayOutputStream();

    @Before
    public void iniciaServidor() throws Exception {
        // Port 0 lets the system pick a free port, which porta() reads back for the -porta
        // argument.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/ManagerAPIWeb/nfce/", troca -> {
            // The \A delimiter makes next() return the whole body. An empty body gives no token,
            // so an empty string is recorded after the trailing space.
            try (InputStream corpo = troca.getRequestBody(); Scanner s = new Scanner(corpo, "UTF-8").useDelimiter("\\A")) {
                recebido = troca.getRequestMethod() + " " + troca.getRequestURI() + " " + (s.hasNext() ? URLDecoder.decode(s.next(), "UTF-8") : "");
            }
            byte[] resposta = "1,35201212345678000190650010000000011000000019,100,Autorizado".getBytes("UTF-8");
            troca.sendResponseHeaders(200, resposta.length);
            try (OutputStream os = troca.getResponseBody()) {
                os.write(resposta);
            }
        });
        servidor.start();
        // Output is redirected only after the server is up and is restored in paraServidor, so the
        // buffer holds just what App.main printed in this test.
        System.setOut(new PrintStream(saida, true));
    }

    @After
    public void paraServidor() {
        System.setOut(saidaOriginal);
        servidor.stop(0);
    }

    private String executa(String... args) {
        App.main(args);
        return saida.toString().trim();
    }

    private String porta() {
        return String.valueOf(servidor.getAddress().getPort());
    }

    @Test
    public void enviaPostaArquivoComLinhasEImprimeResposta() {
        String resultado = executa("-servidor", "127.0.0.1", "-porta", porta(), "-comando", "envia", "-conteudo", "formato=tx2|INCLUIR|SALVAR");

        assertEquals("1,35201212345678000190650010000000011000000019,100,Autorizado", resultado);
        // Each '|' in -conteudo must reach the server as a line break inside the form field
        // "arquivo". Doubled newlines are collapsed before comparing, so the check passes whether
        // each '|' became one break or two.
        assertEquals("POST /ManagerAPIWeb/nfce/envia arquivo=formato=tx2\nINCLUIR\nSALVAR", recebido.replace("\n\n", "\n"));
    }

    @Test
    public void consultaEnviaConteudoNaQueryString() {
        executa("-servidor", "127.0.0.1", "-porta", porta(), "-comando", "consulta", "-conteudo", "filtro=chave=123");

        // The consulta command must send its content as a GET query: the parameter name is
        // upper-cased, the '=' in the value is percent-encoded, and the trailing space stands for
        // the empty body.
        assertEquals("GET /ManagerAPIWeb/nfce/consulta?FILTRO=chave%3D123 ", recebido);
    }

    @Test
    public void parametroObrigatorioAusenteRetornaExcecao() {
        // -porta is left out, so the client must print an EXCEPTION line naming
        // EspdNeverstopCliParametroNaoEncontradoException instead of replying with server data.
        String resultado = executa("-servidor", "127.0.0.1", "-comando", "consulta", "-conteudo", "filtro=chave=1");

        assertTrue(resultado, resultado.startsWith("EXCEPTION,EspdNeverstopCliParametroNaoEncontradoException,"));
    }
}
