package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.converter.TspdConverterFactory;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdSituacao;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdEnviarNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    /**
     * Requires status "100" in the third field, then loads the note by key in its own short
     * transaction. It also checks that the note is AUTORIZADA and that eDoc holds it. The full
     * reply is the assertion message, so a failure shows the service's answer.
     */
    private static TspdNFCe autorizadaNoBanco(String resposta) {
        String[] campos = resposta.split(",");
        assertEquals(resposta, "100", campos[2]);
        Session.begin();
        TspdNFCe nota = (TspdNFCe) Session.getById(TspdNFCe.class, campos[1]);
        Session.commit();
        assertNotNull(nota);
        assertEquals(TspdSituacao.AUTORIZADA, nota.getSituacao());
        assertNotNull(TspdServicoTeste.edoc.getNota(campos[1]));
        return nota;
    }

    @Test
    public void enviaTx2EXmlAutorizadosPeloEdocEGravados() throws Exception {
        autorizadaNoBanco(TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()));

        // Converts a fresh TX2 with the converter for the configured schema version, then prepends
        // Formato=XML and NumLote. This exercises the XML input path with a different cNF from the
        // first note.
        String xml = TspdConverterFactory.getConverter(TspdConfigEdoc.getVersaoEsquema()).converter(TspdServicoTeste.notaTx2()).getXmlNota();
        autorizadaNoBanco(TspdServicoTeste.post("nfce/envia", "Formato=XML\nNumLote=1\n" + xml));

        // Prefixing the product name with "P&G <10MM " checks that "&" and "<" reach eDoc escaped
        // as "&amp;" and "&lt;" in the stored XML.
        String chave = autorizadaNoBanco(TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2().replace("xProd_I04=", "xProd_I04=P&G <10MM "))).getChave();
        assertTrue(TspdServicoTeste.edoc.getNota(chave).get("xml").contains("<xProd>P&amp;G &lt;10MM NOTA"));
    }

    @Test
    public void cadaVolumeLevaApenasOsSeusLacres() throws Exception {
        // There are two VOL blocks, each with a nested LACRE that is closed before its VOL. They
        // replace the modFrete_X02 line, so the expected XML shows L1 only inside the first vol
        // and L2 only inside the second.
        String volumes = "modFrete_X02=9\nINCLUIRPARTE=VOL\nqVol_X27=1\nINCLUIRPARTE=LACRE\nnLacre_X34=L1\nSALVARPARTE=LACRE\nSALVARPARTE=VOL\n"
                + "INCLUIRPARTE=VOL\nqVol_X27=2\nINCLUIRPARTE=LACRE\nnLacre_X34=L2\nSALVARPARTE=LACRE\nSALVARPARTE=VOL";
        String xml = TspdConverterFactory.getConverter(TspdConfigEdoc.getVersaoEsquema())
                .converter(TspdServicoTeste.notaTx2().replace("modFrete_X02=9", volumes)).getXmlNota();
        assertTrue(xml, xml.contains("<vol><qVol>1</qVol><lacres><nLacre>L1</nLacre></lacres></vol><vol><qVol>2</qVol><lacres><nLacre>L2</nLacre></lacres></vol>"));
    }

    @Test
    public void comValidacaoDeEsquemaAutorizaNotaValidaERecusaCampoInvalido() throws Exception {
        // Turns on schema validation through the modo route. The finally block turns it off again,
        // so later tests on the shared service are unaffected.
        TspdServicoTeste.get("nfce/modo?NEVERSTOP.VALIDARESQUEMANFCE=1");
        try {
            autorizadaNoBanco(TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()));
            // "dezessete" is not a number, so validation must fail. The reply names the exception
            // type and the vNF field.
            String resposta = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2().replace("vNF_W16=10.00", "vNF_W16=dezessete"));
            assertTrue(resposta, resposta.startsWith("EXCEPTION,EspdNeverStopValidacaoEsquemaException,") && resposta.contains("'vNF'"));
        } finally {
            TspdServicoTeste.get("nfce/modo?NEVERSTOP.VALIDARESQUEMANFCE=0");
        }
    }

    @Test
    public void semEdocEntraEmContingenciaEOMonitorSincronizaDepois() throws Exception {
        // The port is kept so that the restart in the finally block uses the port written into the
        // service configuration.
        int porta = TspdServicoTeste.edoc.getPort();
        TspdServicoTeste.edoc.stop();
        String[] campos;
        try {
            campos = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",");
            assertEquals("999", campos[2]);
            // Character 34 of the key must be '9'. This matches the tpemis "9" that eDoc records
            // once the note is synchronised.
            assertEquals('9', campos[1].charAt(34));
            assertEquals("CONTINGENCIAOFFLINE", TspdServicoTeste.campoNoBanco(campos[1], "modoentrada"));
            assertEquals(0, TspdServicoTeste.campoNoBanco(campos[1], "sincronizadoedoc"));
        } finally {
            TspdServicoTeste.edoc.start(porta);
        }
        String chave = campos[1];
        // Polls for up to 30 s until the monitor has sent the contingency note and marked it
        // synchronised. A RuntimeException from a row still being written counts as not yet.
        assertTrue(TspdServicoTeste.aguarda(() -> Integer.valueOf(1).equals(TspdServicoTeste.campoNoBanco(chave, "sincronizadoedoc"))));
        assertEquals(TspdSituacao.AUTORIZADA, TspdServicoTeste.campoNoBanco(chave, "situacaoedoc"));
        assertEquals("9", TspdServicoTeste.edoc.getNota(chave).get("tpemis"));
    }

    @Test
    public void liberarPendenciaExigeSerieEReenviaEliminandoANota() throws Exception {
        String[] campos = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",");
        // Releasing the pending note by cNF alone must fail. Adding serie and eliminarnota=true
        // succeeds, and the note later becomes CANCELADA both in the database and in eDoc.
        assertTrue(TspdServicoTeste.post("nfce/envia", "LiberarPendencia=1\ncnf=" + campos[0]).startsWith("EXCEPTION,"));
        assertTrue(TspdServicoTeste.post("nfce/envia", "LiberarPendencia=1\ncnf=" + campos[0] + "\nserie=1\neliminarnota=true")
                .startsWith("Notas pendentes liberadas"));
        assertTrue(TspdServicoTeste.aguarda(() -> TspdSituacao.CANCELADA == TspdServicoTeste.campoNoBanco(campos[1], "situacaoedoc")));
        assertEquals("CANCELADA", TspdServicoTeste.edoc.getNota(campos[1]).get("situacao"));
    }

    @Test
    public void requisicaoVaziaOuInvalidaRespondeExcecao() throws Exception {
        // An empty arquivo and a truncated XML must both give a reply starting with "EXCEPTION,".
        assertTrue(TspdServicoTeste.post("nfce/envia", "").startsWith("EXCEPTION,"));
        assertTrue(TspdServicoTeste.post("nfce/envia", "Formato=XML\nNumLote=1\n<infNFe>quebrado").startsWith("EXCEPTION,"));
    }
}
