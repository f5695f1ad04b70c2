/*
 * Tests DANFCE printing through nfce/imprime for two notes: one authorized by edoc and one issued
 * in contingency while edoc is stopped. A print job is detected by counting the files in FILA_PDF
 * before and after a call. A file written to disk is detected by its nonzero length. Both checks
 * are polled with TspdServicoTeste.aguarda. The automatic-print setting and edoc are restored in
 * finally blocks before the per-mode checks run.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdMessages;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** Impressão do DANFCE pela rota nfce/imprime; a impressora é a fila "PDF" do CUPS (cups-pdf), que grava cada trabalho em ~/PDF. */
public class TspdImprimirNFCeTest {

    private static final File FILA_PDF = new File(System.getProperty("user.home"), "PDF");

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    /**
     * File.list returns null when the directory is missing, and that case counts as an empty
     * queue.
     */
    private static int trabalhosNaFila() {
        String[] arquivos = FILA_PDF.list();
        return arquivos == null ? 0 : arquivos.length;
    }

    /** Envia uma nota e espera a impressão automática no modo configurado (AMBOS): o PDF na pasta do DANFCE e um trabalho na fila. */
    private static String enviaEImprimeSozinha(String cStat) throws Exception {
        // The queue is counted before sending, so any new file after the send shows that the
        // automatic print happened.
        int trabalhos = trabalhosNaFila();
        String[] campos = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",");
        assertEquals(cStat, campos[2]);
        // The expected name is NFCe, then the access key, then .pdf, inside the configured DANFCE
        // directory.
        File pdf = new File(TspdConfigImpressao.getDiretorioDanfce(), "NFCe" + campos[1] + ".pdf");
        assertTrue(TspdServicoTeste.aguarda(() -> pdf.length() > 0 && trabalhosNaFila() > trabalhos));
        return campos[1];
    }

    @Test
    public void imprimeNotaAutorizadaEEmContingenciaEmCadaModo() throws Exception {
        String autorizada;
        String contingencia;
        TspdServicoTeste.get("nfce/modo?NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA=1");
        try {
            autorizada = enviaEImprimeSozinha("100");
            int porta = TspdServicoTeste.edoc.getPort();
            TspdServicoTeste.edoc.stop();
            try {
                contingencia = enviaEImprimeSozinha("999");
            } finally {
                TspdServicoTeste.edoc.start(porta);
            }
        } finally {
            TspdServicoTeste.get("nfce/modo?NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA=0");
        }

        // Both keys go through the same checks, so the contingency note must print the same text
        // and QR code data as the authorized one.
        for (String chave : new String[] {autorizada, contingencia}) {
            String rota = "nfce/imprime?ChaveNota=" + chave + "&ModoImpressao=";
            String texto = TspdServicoTeste.get(rota + "TEXTO");
            // TEXTO mode returns the rendered text. Its QR code tag must carry the key followed by
            // a |2| parameter.
            assertTrue(texto, texto.contains("Consulte pela Chave de Acesso")
                    && texto.contains("<urlqrcode>https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx?p=" + chave + "|2|"));

            // With url=1, PDF mode answers with an address ending in the file name. The file is
            // fetched to check its %PDF header, and the copy under resources/public is then
            // deleted.
            String url = TspdServicoTeste.get(rota + "PDF&url=1");
            assertTrue(url, url.endsWith("/NFCe" + chave + ".pdf"));
            assertTrue(IOUtils.toString(new URL(url), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
            new File("resources/public/NFCe" + chave + ".pdf").delete();

            // Each mode writes to its own file name, so a file left by an earlier mode cannot pass
            // the length check.
            for (String modo : new String[] {"PDF", "IMPRESSORA", "AMBOS", "IMPRIMIRPDF"}) {
                int trabalhos = trabalhosNaFila();
                File pdf = new File(TspdConfigImpressao.getDiretorioDanfce(), modo + chave + ".pdf").getCanonicalFile();
                String resposta = TspdServicoTeste.get(rota + modo + "&NomeArquivo=" + pdf.getPath());
                // IMPRESSORA answers with a success message. Every other mode answers with the
                // canonical path passed in NomeArquivo.
                assertEquals(modo, modo.equals("IMPRESSORA") ? "OK, Impressão realizada com sucesso" : pdf.getPath(), resposta);
                assertTrue(modo, modo.equals("IMPRESSORA") || pdf.length() > 0);
                // Every mode except PDF must add a job to the queue, and IMPRESSORA is the only
                // mode not required to write the file.
                assertTrue(modo, modo.equals("PDF") || TspdServicoTeste.aguarda(() -> trabalhosNaFila() > trabalhos));
            }
        }
    }

    @Test
    public void recusaEscposModoInvalidoEChaveDesconhecida() throws Exception {
        // The key has the full 44 digits but is never sent by these tests, so PDF mode reports the
        // note as not found. ESCPOS and the unknown mode XYZ are each refused with their own
        // exception.
        String rota = "nfce/imprime?ChaveNota=43240111222333000181650019999999991000000000&ModoImpressao=";
        assertEquals("EXCEPTION,EspdNeverstopDllEscPosNaoLocalizadaException," + TspdMessages.get(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS),
                TspdServicoTeste.get(rota + "ESCPOS"));
        assertTrue(TspdServicoTeste.get(rota + "XYZ").startsWith("EXCEPTION,EspdNeverStopParametroInvalidoException,"));
        assertTrue(TspdServicoTeste.get(rota + "PDF").startsWith("EXCEPTION,EspdNeverStopNFCeNaoEncontradaException,"));
    }
}
