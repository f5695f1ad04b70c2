/*
 * Checks NFC-e cancellation with eDoc online and offline. Online, the reply carries cStat 135, and
 * both the local row and eDoc show CANCELADA. With eDoc stopped, the service returns a fixed
 * scheduled-cancellation line and sets cancelamentoagendado to 1. After eDoc restarts, the
 * cancellation is delivered in the background, situacaoedoc becomes CANCELADA and the flag returns
 * to 0.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.types.TspdSituacao;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdCancelarNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    /**
     * The request body carries one field per line, ChaveNota and Justificativa, split by "\n".
     */
    private static String cancela(String chave) throws Exception {
        return TspdServicoTeste.post("nfce/cancela", "ChaveNota=" + chave + "\nJustificativa=Cancelamento solicitado pelo cliente");
    }

    @Test
    public void cancelaOnlineEAgendaSemEdocAteOMonitorEnviar() throws Exception {
        // The access key is the second comma-separated field of the envia reply.
        String online = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];
        assertEquals("135", cancela(online).split(",")[1]);
        assertEquals(TspdSituacao.CANCELADA, TspdServicoTeste.campoNoBanco(online, "situacao"));
        assertEquals("CANCELADA", TspdServicoTeste.edoc.getNota(online).get("situacao"));

        String agendada = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];
        // The port is kept so eDoc can restart where the service expects it.
        int porta = TspdServicoTeste.edoc.getPort();
        TspdServicoTeste.edoc.stop();
        try {
            // Zeroed protocol and cStat 000 mark a cancellation that is only stored locally.
            assertEquals("000000000000000,000,Cancelamento agendado pelo Neverstop.", cancela(agendada));
            assertEquals(1, TspdServicoTeste.campoNoBanco(agendada, "cancelamentoagendado"));
        } finally {
            // Restarted in finally so a failed assert does not leave eDoc down for the other
            // tests.
            TspdServicoTeste.edoc.start(porta);
        }
        // Delivery happens only after the restart, so these checks wait through
        // TspdServicoTeste.aguarda instead of asserting at once.
        assertTrue(TspdServicoTeste.aguarda(() -> "CANCELADA".equals(TspdServicoTeste.edoc.getNota(agendada).get("situacao"))));
        assertTrue(TspdServicoTeste.aguarda(() -> TspdSituacao.CANCELADA == TspdServicoTeste.campoNoBanco(agendada, "situacaoedoc")));
        assertEquals(0, TspdServicoTeste.campoNoBanco(agendada, "cancelamentoagendado"));
    }
}
