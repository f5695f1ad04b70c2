/*
 * Tests automatic numbering: successive sends get consecutive numbers, and nfce/modo can read and
 * set the number used for series 1.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdNumeracaoAutomaticaNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    private static int enviaENumero() throws Exception {
        // substring(25, 34) of the returned key is the nine-digit nNF. For example, 000000042
        // parses to 42.
        return Integer.parseInt(TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1].substring(25, 34));
    }

    private static boolean modoInformaSerie1(int numero) throws Exception {
        // GETNUMAUTOMATICA lists one serie,number line per series, separated by CRLF. After number
        // n is sent, the list must hold "1,n".
        return Arrays.asList(TspdServicoTeste.get("nfce/modo?GETNUMAUTOMATICA=1").split("\r\n")).contains("1," + numero);
    }

    @Test
    public void enviosNumeradosEmSequenciaEModoLeEDefineONumero() throws Exception {
        int primeiro = enviaENumero();
        assertEquals(primeiro + 1, enviaENumero());
        assertTrue(modoInformaSerie1(primeiro + 1));

        // Setting NINICIAL to first+10 makes the next send use first+11. This, like the earlier
        // check, shows the stored value is the last number used.
        assertTrue(TspdServicoTeste.get("nfce/modo?SETNUMAUTOMATICA=1&SERIE=1&NINICIAL=" + (primeiro + 10)).startsWith("Ok,"));
        assertTrue(modoInformaSerie1(primeiro + 10));
        assertEquals(primeiro + 11, enviaENumero());
    }
}
