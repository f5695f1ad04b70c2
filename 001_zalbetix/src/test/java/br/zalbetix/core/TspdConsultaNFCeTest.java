/*
 * Compares the two query routes. nfce/consulta goes to eDoc and returns the requested campos as
 * CSV. nfce/consultaoffline reads the local database by filter, can return a QR Code link, and can
 * query the discarded notes.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdConsultaNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void consultaNoEdocENoBancoLocal() throws Exception {
        String chave = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];

        // Fields come back in the order given in campos, and limite=1 caps the rows.
        assertEquals(chave + ",AUTORIZADA", TspdServicoTeste.get("nfce/consulta?filtro=chave=" + chave + "&campos=chave,situacao&limite=1"));
        // With no match, eDoc's message is returned instead of an empty line.
        assertEquals("Nenhum registro encontrado", TspdServicoTeste.get("nfce/consulta?filtro=chave=1&campos=chave&limite=1"));

        assertTrue(TspdServicoTeste.get("nfce/consultaoffline?filtro=chavenota=" + chave).startsWith(chave + ",2,,100,"));
        // Spaces around "=", encoded as %20, must give the same result as the plain filter.
        assertTrue(TspdServicoTeste.get("nfce/consultaoffline?filtro=chavenota%20=%20" + chave).startsWith(chave + ",2,,100,"));
        assertTrue(TspdServicoTeste.get("nfce/consultaoffline?filtro=dtemissao=2024-01-15").contains(chave + ","));
        // With linkqrcode=1, the reply carries the link whose p parameter begins with the key.
        assertTrue(TspdServicoTeste.get("nfce/consultaoffline?chavenota=" + chave + "&linkqrcode=1").contains("?p=" + chave + "|2|2|"));
        // An authorised note is not among the discarded ones, and the offline message differs from
        // eDoc's.
        assertEquals("Nenhum registro foi encontrado.", TspdServicoTeste.get("nfce/consultaoffline?consulta=descartadas&filtro=chavenota=" + chave));
    }
}
