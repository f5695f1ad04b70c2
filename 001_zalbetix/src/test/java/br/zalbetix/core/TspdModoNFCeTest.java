/*
 * Drives the nfce/modo route, which answers queries and changes settings through its query string.
 * The first test reads status and version values and checks authentication. The second changes a
 * numeric setting and looks for it in the properties file. The third runs the database cleanup
 * with a backup. Shared state is put back each time: the setting in finally, the aged note by the
 * cleanup itself, and the new backup by an explicit delete.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdMessages;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class TspdModoNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void consultasDoModo() throws Exception {
        // getconfig returns the whole configuration as KEY=VALUE text. The check looks for the
        // CNPJ set by the test service and for the presence of EDOC.ISONLINE.
        String config = TspdServicoTeste.get("nfce/modo?getconfig=1");
        assertTrue(config, config.contains("EDOC.CNPJ=" + TspdServicoTeste.CNPJ) && config.contains("EDOC.ISONLINE="));
        assertEquals("1", TspdServicoTeste.get("nfce/modo?consultastatusedoc=1"));
        assertEquals(TspdUtils.getVersaoAtualNeverStop(), TspdServicoTeste.get("nfce/modo?getversionneverstop=1"));
        assertEquals("1.0.0.0-standin", TspdServicoTeste.get("nfce/modo?getversionedoc=1"));
        // The same group and user must give 1 with the right password and 0 with a wrong one.
        assertEquals("1", TspdServicoTeste.get("nfce/modo?verificaautenticacao=1&grupo=G1&usuario=usuario&senha=senha"));
        assertEquals("0", TspdServicoTeste.get("nfce/modo?verificaautenticacao=1&grupo=G1&usuario=usuario&senha=errada"));
    }

    @Test
    public void alteraConfiguracaoSalvaNoArquivoERecusaValorInvalido() throws Exception {
        // The current value is saved first so finally can write it back whether the assertions
        // pass or not.
        int original = TspdConfigNeverStop.getTempoEsperaMonitoramentoPasta();
        try {
            assertTrue(TspdServicoTeste.get("nfce/modo?NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA=150").startsWith("Ok"));
            // The file is read as ISO-8859-1 to show the accepted value was also written to the
            // properties file.
            String arquivo = FileUtils.readFileToString(new File(TspdConfiguracao.ARQUIVOPROPERTIES), StandardCharsets.ISO_8859_1);
            assertTrue(arquivo.contains("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA=150"));

            // A non-numeric value must be refused, and the reply must end with the message defined
            // for this field.
            String recusa = TspdServicoTeste.get("nfce/modo?NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA=abc");
            assertTrue(recusa, recusa.startsWith("EXCEPTION,") && recusa.endsWith(TspdMessages.get(TspdConstMessages.CAMPO_PERIODO_PASTA_NUMERO)));
        } finally {
            TspdServicoTeste.get("nfce/modo?NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA=" + original);
        }
    }

    @Test
    public void dbCleanupFazBackupEExcluiNotasAntigasSincronizadas() throws Exception {
        // A 2-day cutoff must be refused with EspdNeverStopDbCleanupException, while the 7-day
        // cutoff below is accepted.
        assertTrue(TspdServicoTeste.get("nfce/modo?dbcleanup=2").startsWith("EXCEPTION,EspdNeverStopDbCleanupException"));

        // Sends a fresh note and moves its dtcadastro ten days back, so it falls before the 7-day
        // cutoff.
        String chave = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];
        Session.begin();
        Session.getSession().createQuery("UPDATE TspdNFCe n SET n.dtcadastro = :data WHERE n.chave = :chave")
                .setParameter("data", TspdUtils.addDays(new Date(), -10)).setParameter("chave", chave).executeUpdate();
        Session.commit();

        File backups = new File("resources/databasebackup");
        // The existing backups are listed before the cleanup so the new zip can be told apart from
        // them.
        List<String> antes = Arrays.asList(backups.list());
        // The reply must report a positive count. The dot stands for the accented letter, so the
        // match does not depend on how it is encoded.
        assertTrue(TspdServicoTeste.get("nfce/modo?dbcleanup=7").matches("[1-9]\\d* nota\\(s\\) exclu.da\\(s\\)"));
        Session.begin();
        assertNull(Session.getById(TspdNFCe.class, chave));
        Session.commit();
        // Exactly one new file must appear, and it must be a non-empty zip. It is then deleted so
        // the directory is left as it was.
        File[] novos = backups.listFiles(f -> !antes.contains(f.getName()));
        assertEquals(1, novos.length);
        assertTrue(novos[0].getName().endsWith(".zip") && novos[0].length() > 0 && novos[0].delete());
    }
}
