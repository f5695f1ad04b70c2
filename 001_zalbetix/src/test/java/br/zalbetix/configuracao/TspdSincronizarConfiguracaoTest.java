/*
 * Checks that delimiter, schema version, print mode and copy settings held by the eDoc object are
 * copied into the in-memory configuration and written to the properties file. The test sets six
 * eDoc keys, runs the sync, then checks the getters and the saved file text. Its finally block
 * puts the eDoc keys back, rewrites the file's original bytes and reloads it, because the service
 * and its configuration are shared with the other test classes.
 */
package br.zalbetix.configuracao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.stubs.EdocStandIn;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdVersaoEsquema;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdSincronizarConfiguracaoTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void aplicaESalvaDelimitadoresEsquemaEImpressaoDoEdoc() throws Exception {
        EdocStandIn edoc = TspdServicoTeste.edoc;
        File arquivo = new File(TspdConfiguracao.ARQUIVOPROPERTIES);
        byte[] original = Files.readAllBytes(arquivo.toPath());
        // Flat key/value pairs, read two at a time by the loops below. Keys are eDoc names, while
        // the asserts check NeverStop getters and property names.
        String[] alterado = { "FieldDelimiter", ";", "LineDelimiter", "|", "UsaLineDelimiter", "1", "VersaoEsquema", "pl_008i1",
                "ModoImpressao", "TEXTO", "QTDECOPIAS", "3" };
        // Values written back to the eDoc object in finally, so later tests read these and not the
        // altered ones.
        String[] padrao = { "FieldDelimiter", ",", "LineDelimiter", "#13#10", "UsaLineDelimiter", "0", "VersaoEsquema", "pl_009",
                "ModoImpressao", "PDF", "QTDECOPIAS", "1" };
        try {
            for (int i = 0; i < alterado.length; i += 2) {
                edoc.setConfig(alterado[i], alterado[i + 1]);
            }
            TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(false);

            assertEquals(";", TspdConfigNeverStop.getDelimitadorCampo());
            assertEquals("|", TspdConfigNeverStop.getDelimitadorLinha());
            assertEquals(TspdVersaoEsquema.pl_008i1, TspdConfigEdoc.getVersaoEsquema());
            assertEquals(TspdModoImpressao.TEXTO, TspdConfigImpressao.getModoImpressao());
            // The check runs on the saved text, not on memory. The file is decoded as ISO-8859-1,
            // and the assert message prints the whole file on failure.
            String salvo = new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.ISO_8859_1);
            // Shows the name mapping: FieldDelimiter becomes NEVERSTOP.DELIMITADORCAMPO,
            // VersaoEsquema becomes EDOC.VERSAOESQUEMA and QTDECOPIAS becomes
            // NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS.
            assertTrue(salvo, salvo.contains("NEVERSTOP.DELIMITADORCAMPO=;") && salvo.contains("EDOC.VERSAOESQUEMA=pl_008i1")
                    && salvo.contains("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS=3"));
        } finally {
            for (int i = 0; i < padrao.length; i += 2) {
                edoc.setConfig(padrao[i], padrao[i + 1]);
            }
            Files.write(arquivo.toPath(), original);
            // Reloading after the byte restore puts the in-memory settings back in line with the
            // file.
            TspdConfiguracao.loadConfig();
        }
    }
}
