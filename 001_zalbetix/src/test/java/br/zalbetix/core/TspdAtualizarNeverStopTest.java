/*
 * Checks the nfce/atualiza route. CONSULTA returns "version,description" as given to the eDoc
 * object. ATUALIZA copies the package bytes into NeverStopAutoUpdater3/NeverStopAtualizacao.jar,
 * and returns an EXCEPTION output when that folder is missing.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class TspdAtualizarNeverStopTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void consultaVersaoEBaixaAtualizacaoParaOAtualizador() throws Exception {
        File pacote = File.createTempFile("neverstop", ".jar");
        Files.write(pacote.toPath(), "pacote de atualizacao".getBytes());
        File destino = new File("NeverStopAutoUpdater3");
        // Recorded so the missing-folder failure is only checked, and the folder only deleted,
        // when the test itself creates it.
        boolean existia = destino.exists();
        TspdServicoTeste.edoc.setAtualizacao(pacote, "3.0.0.9", "Manager NeverStop 3.0.0.9");
        try {
            assertEquals("3.0.0.9,Manager NeverStop 3.0.0.9", TspdServicoTeste.get("nfce/atualiza?operacao=CONSULTA"));
            if (!existia) {
                assertTrue(TspdServicoTeste.get("nfce/atualiza?operacao=ATUALIZA").startsWith("EXCEPTION,EspdNeverStopSalvarBinarioAtualizacaoException"));
            }
            destino.mkdirs();
            // With the folder present, the reply starts with the version, as in CONSULTA.
            assertTrue(TspdServicoTeste.get("nfce/atualiza?operacao=ATUALIZA").startsWith("3.0.0.9,"));
            // The saved jar must match the package byte for byte.
            assertArrayEquals(Files.readAllBytes(pacote.toPath()), Files.readAllBytes(new File(destino, "NeverStopAtualizacao.jar").toPath()));
        } finally {
            // A null package with "-" clears the update so other tests find none.
            TspdServicoTeste.edoc.setAtualizacao(null, "-", "-");
            if (!existia) {
                FileUtils.deleteQuietly(destino);
            }
            pacote.delete();
        }
    }
}
