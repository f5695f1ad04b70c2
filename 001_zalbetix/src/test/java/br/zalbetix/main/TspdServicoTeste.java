package br.zalbetix.main;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.persistence.Session;
import br.zalbetix.stubs.EdocStandIn;
import br.zalbetix.stubs.HiveBoardsStandIn;
import br.zalbetix.stubs.LogBucketStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Apoio dos testes: sobe uma vez por JVM os substitutos do eDoc, do HiveBoards e do bucket de logs,
 * grava um nsconfig.properties temporário apontando para eles e inicia o serviço pelo próprio App.main.
 */
public final class TspdServicoTeste {

    public static final String CNPJ = "11222333000181";
    public static EdocStandIn edoc;
    public static HiveBoardsStandIn hiveBoards;
    public static LogBucketStandIn bucket;
    public static File diretorioMonitorado;
    public static int portaNeverStop;
    private static boolean iniciado;

    private TspdServicoTeste() {
    }

    public static synchronized void iniciar() throws Exception {
        if (iniciado) {
            return;
        }
        configurar();
        App.main(new String[0]);
        iniciado = true;
    }

    /** Sobe os substitutos e grava o nsconfig.properties temporário, sem iniciar o serviço (o gerenciador desktop o inicia). */
    public static synchronized void configurar() throws Exception {
        if (edoc != null) {
            return;
        }
        edoc = new EdocStandIn("G1", CNPJ, "usuario", "senha");
        edoc.start(0);
        hiveBoards = new HiveBoardsStandIn(HiveBoardsStandIn.ROTA_PADRAO);
        hiveBoards.start(0);
        bucket = new LogBucketStandIn();
        bucket.start(0);
        portaNeverStop = portaLivre();
        diretorioMonitorado = Files.createTempDirectory("monitora").toFile();

        File config = File.createTempFile("nsconfig", ".properties");
        FileUtils.writeStringToFile(config, String.join("\n",
                "EDOC.SERVIDOREDOC=localhost", "EDOC.PORTAEDOC=" + edoc.getPort(), "EDOC.PROTOCOLO=http",
                "EDOC.CNPJ=" + CNPJ, "EDOC.GRUPO=G1", "EDOC.LOGIN=usuario", "EDOC.SENHA=senha",
                "NEVERSTOP.PORTANS=" + portaNeverStop, "NEVERSTOP.TEMPOESPERASINCRONIA=1000",
                "NEVERSTOP.DIRETORIOMONITORADO=" + diretorioMonitorado.getAbsolutePath(),
                "NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA=0", "NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA=PDF",
                "NEVERSTOP.IMPRESSAO.DIRETORIODANFCE=" + Files.createTempDirectory("danfce").toFile().getAbsolutePath(),
                "NEVERSTOP.LOG.URLBUCKET=http://localhost:" + bucket.getPort() + "/logs",
                "HIVEBOARDS.HOST=localhost", "HIVEBOARDS.PORT=" + hiveBoards.getPort(),
                "HIVEBOARDS.ROUTE=" + HiveBoardsStandIn.ROTA_PADRAO, "HIVEBOARDS.ACTIVE=1", "HIVEBOARDS.MINUTESTOSYNC=1") + "\n",
                StandardCharsets.ISO_8859_1);
        TspdConfiguracao.ARQUIVOPROPERTIES = config.getAbsolutePath();
        TspdConfiguracao.ARQUIVOPROPERTIESBACKUP = config.getAbsolutePath() + ".backup.tx2";
    }

    /** Nota de exemplo (resources/nfce_exemplo.tx2) emitida pelo CNPJ configurado, com um cNF novo a cada chamada. */
    public static String notaTx2() throws IOException {
        String cnf = String.format("%08d", (System.nanoTime() / 1000) % 100000000L);
        return new String(Files.readAllBytes(Paths.get("resources/nfce_exemplo.tx2")), StandardCharsets.UTF_8)
                .replace("CNPJ_C02=00000000000000", "CNPJ_C02=" + CNPJ).replace("cNF_B03=10203040", "cNF_B03=" + cnf);
    }

    public static String post(String rota, String arquivo) throws IOException {
        return requisita("POST", rota, "arquivo=" + URLEncoder.encode(arquivo, "UTF-8"));
    }

    public static String get(String rotaComQuery) throws IOException {
        return requisita("GET", rotaComQuery, null);
    }

    public static String requisita(String metodo, String rota, String corpo) throws IOException {
        HttpURLConnection conexao = (HttpURLConnection) new URL("http://localhost:" + portaNeverStop + "/ManagerAPIWeb/" + rota).openConnection();
        conexao.setRequestMethod(metodo);
        if (corpo != null) {
            conexao.setDoOutput(true);
            try (OutputStream saida = conexao.getOutputStream()) {
                saida.write(corpo.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream entrada = conexao.getResponseCode() < 400 ? conexao.getInputStream() : conexao.getErrorStream()) {
            return IOUtils.toString(entrada, StandardCharsets.ISO_8859_1).trim();
        }
    }

    /** Um campo da NFC-e no banco do serviço (só colunas simples: ler os LOBs enquanto o monitor grava a linha falha no H2). */
    public static Object campoNoBanco(String chave, String campo) {
        Session.begin();
        try {
            return Session.get("SELECT n." + campo + " FROM TspdNFCe n WHERE n.chave = '" + chave + "'");
        } finally {
            Session.commit();
        }
    }

    /** Espera até 30 s que a condição se cumpra (uma RuntimeException ao avaliá-la conta como ainda não). */
    public static boolean aguarda(Callable<Boolean> condicao) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                if (Boolean.TRUE.equals(condicao.call())) {
                    return true;
                }
            } catch (RuntimeException ainda) {
                // a tela ou o banco ainda estão sendo atualizados
            }
            Thread.sleep(100);
        }
        return false;
    }

    private static int portaLivre() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
