/*
 * Tests the folder monitor. A request file dropped into a subfolder of the monitored directory
 * gets its answer in a file of the same name under that subfolder's Retorno folder. The Modo and
 * Envia folders answer like the nfce/modo and nfce/envia routes. With duplicate blocking on, a
 * repeated file is removed and gets no answer.
 */
package br.zalbetix.folder.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdFolderMonitorTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    /** Grava o pedido fora da pasta e o move para ela, para o monitor não ler um arquivo pela metade. */
    private static File deposita(String pasta, String nome, String conteudo) throws Exception {
        File temporario = File.createTempFile("pedido", ".tmp");
        Files.write(temporario.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
        File pedido = new File(TspdServicoTeste.diretorioMonitorado, pasta + "/" + nome);
        // Waits for the subfolder to exist before the move. The wait result is not asserted, so a
        // missing folder only shows up as a failed move.
        TspdServicoTeste.aguarda(() -> pedido.getParentFile().isDirectory());
        Files.move(temporario.toPath(), pedido.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return pedido;
    }

    private static String retorno(String pasta, String nome) throws Exception {
        File arquivo = new File(TspdServicoTeste.diretorioMonitorado, pasta + "/Retorno/" + nome);
        assertTrue(TspdServicoTeste.aguarda(arquivo::isFile));
        // A short pause after the file appears lets the monitor finish writing it before it is
        // read.
        Thread.sleep(200);
        String conteudo = new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8).trim();
        // The answer is deleted so a later request with the same name can be detected again.
        arquivo.delete();
        return conteudo;
    }

    @Test
    public void pedidosNasPastasEnviaEModoRespondemEmRetornoEDuplicadoEIgnorado() throws Exception {
        deposita("Modo", "versao.txt", "getversionneverstop=1\n");
        assertEquals(TspdUtils.getVersaoAtualNeverStop(), retorno("Modo", "versao.txt"));

        String nota = TspdServicoTeste.notaTx2();
        deposita("Envia", "nota.tx2", nota);
        // Third field of the Envia answer is the status, 100 as in a route reply.
        assertEquals("100", retorno("Envia", "nota.tx2").split(",")[2]);

        // Blocking is switched on only for the repeat and switched off in finally, because the
        // flag is static configuration seen by the other tests.
        TspdConfigNeverStop.setBloquearArquivosDuplicados(true);
        try {
            File repetido = deposita("Envia", "nota.tx2", nota);
            // The repeated request must disappear from Envia. After half a second no answer may
            // exist, since retorno already deleted the earlier one.
            assertTrue(TspdServicoTeste.aguarda(() -> !repetido.exists()));
            Thread.sleep(500);
            assertFalse(new File(TspdServicoTeste.diretorioMonitorado, "Envia/Retorno/nota.tx2").exists());
        } finally {
            TspdConfigNeverStop.setBloquearArquivosDuplicados(false);
        }
    }
}
