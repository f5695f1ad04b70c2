/*
 * Tests that the service's background processing takes a note stuck in ENVIADA and brings it to
 * AUTORIZADA. The note is first authorized normally, then forced back to ENVIADA with an older
 * registration time, and the test polls its situation until it changes.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdSituacao;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdResolverNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    /**
     * Reads the note inside its own begin/commit pair. The key must exist, since getSituacao is
     * called on the result.
     */
    private static TspdSituacao situacao(String chave) {
        Session.begin();
        TspdNFCe nota = (TspdNFCe) Session.getById(TspdNFCe.class, chave);
        Session.commit();
        return nota.getSituacao();
    }

    @Test
    public void monitorResolveNotaPresaEmEnviada() throws Exception {
        String[] resposta = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",");
        assertEquals(String.join(",", resposta), "100", resposta[2]);
        String chave = resposta[1];
        Session.begin();
        // Sets both situacao and situacaoedoc to ENVIADA and moves dtcadastro 10 × 60 × 1000 =
        // 600000 ms, ten minutes, into the past.
        Session.getSession().createQuery("UPDATE TspdNFCe n SET n.situacao = :situacao, n.situacaoedoc = :situacao, n.dtcadastro = :data WHERE n.chave = :chave")
                .setParameter("situacao", TspdSituacao.ENVIADA).setParameter("data", new Date(System.currentTimeMillis() - 10 * 60 * 1000))
                .setParameter("chave", chave).executeUpdate();
        Session.commit();

        assertTrue(TspdServicoTeste.aguarda(() -> situacao(chave) == TspdSituacao.AUTORIZADA));
    }
}
