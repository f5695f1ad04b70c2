package br.zalbetix.core;

import static org.junit.Assert.assertEquals;

import br.zalbetix.main.TspdServicoTeste;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdEmailInutilizaNFCeTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void emailEInutilizacaoRepassadosAoEdoc() throws Exception {
        String chave = TspdServicoTeste.post("nfce/envia", TspdServicoTeste.notaTx2()).split(",")[1];
        assertEquals("E-mail da nota " + chave + " registrado para envio a cliente@exemplo.com.br",
                TspdServicoTeste.post("nfce/email", "ChaveNota=" + chave + "\nEmailDestinatario=cliente@exemplo.com.br"));

        String[] inutilizacao = TspdServicoTeste.post("nfce/inutiliza", "NFIni=10\nNFFin=12\nserie=99\nano=24\nCNPJ=" + TspdServicoTeste.CNPJ
                + "\njustificativa=Numeracao pulada por falha no PDV").split(",");
        assertEquals("102", inutilizacao[1]);
        assertEquals("12", TspdServicoTeste.edoc.getInutilizacoes().get(0).get("nffin"));

        // Calling requisita directly sends raw form fields instead of one URL-encoded arquivo
        // field. This checks that "+", "%26" and "%0A" are decoded into a space, "&" and a
        // newline.
        TspdServicoTeste.requisita("POST", "nfce/inutiliza", "NFIni=13&NFFin=14&serie=99&ano=24&CNPJ=" + TspdServicoTeste.CNPJ
                + "&justificativa=Falha+no+PDV+%26+na+rede%0Alocal");
        assertEquals("Falha no PDV & na rede\nlocal", TspdServicoTeste.edoc.getInutilizacoes().get(1).get("justificativa"));
    }
}
