/*
 * Checks that a refused SAT licence blocks the service. SAT is turned on with a DLL path that does
 * not exist and an activation code. The licence refresh then answers "false,<message>". After
 * that, envia (both CFe XML and the EnviarPagamento interface), cancela and sat/status all return
 * the same EXCEPTION output. The original three SAT settings are saved first and restored in
 * finally.
 */
package br.zalbetix.core;

import static org.junit.Assert.assertEquals;

import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.main.TspdServicoTeste;
import br.zalbetix.main.TspdValidaLicencaCFeSat;

import org.junit.BeforeClass;
import org.junit.Test;

public class TspdCFeSatLicencaTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void licencaRecusadaPeloEdocBloqueiaEnvioCancelamentoEStatus() throws Exception {
        boolean satAtivo = TspdConfigSat.isSatAtivo();
        String caminhoDll = TspdConfigSat.getCaminhoDllSat(), codigoAtivacao = TspdConfigSat.getCodigoAtivacaoSat();
        TspdConfigSat.setSatAtivo(true);
        TspdConfigSat.setCaminhoDllSat("/nao/existe/libsat.so");
        TspdConfigSat.setCodigoAtivacaoSat("12345678");
        try {
            // The reply is "status,message", the two fields of the CF-e SAT licence result.
            assertEquals("false,O contrato nao esta ativo ou expirou.", TspdServicoTeste.get("nfce/modo?ATUALIZALICENCASAT=1"));

            // Built in the EXCEPTION,<Class>,<message> form, with the message constant taken from
            // TspdValidaLicencaCFeSat.
            String recusa = "EXCEPTION,EspdNeverStopCFeSatLicencaException," + TspdValidaLicencaCFeSat.mensagemValidacaoLicencaInvalida;
            // A minimal CFe body with only signAC and the emitter CNPJ is enough, since the
            // licence check answers first.
            assertEquals(recusa, TspdServicoTeste.post("nfce/envia", "Formato=XML\n<CFe><infCFe versaoDadosEnt=\"0.07\"><ide>"
                    + "<signAC>SGR-SAT</signAC></ide><emit><CNPJ>" + TspdServicoTeste.CNPJ + "</CNPJ></emit></infCFe></CFe>"));
            assertEquals(recusa, TspdServicoTeste.post("nfce/envia", "interface=EnviarPagamento"));
            // The key follows the access-key layout: cUF 35, AAMM 2401, the CNPJ, then mod 59, so
            // it reads as a CF-e key.
            assertEquals(recusa, TspdServicoTeste.post("nfce/cancela", "ChaveNota=352401" + TspdServicoTeste.CNPJ + "590001234560001234567890"));
            assertEquals(recusa, TspdServicoTeste.get("sat/status"));
        } finally {
            TspdConfigSat.setSatAtivo(satAtivo);
            TspdConfigSat.setCaminhoDllSat(caminhoDll);
            TspdConfigSat.setCodigoAtivacaoSat(codigoAtivacao);
        }
    }
}
