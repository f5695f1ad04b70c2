/*
 * Checks that the running service pushes telemetry to the hiveBoards receiver from
 * TspdServicoTeste, and that the first payload reports a numeric note count, the configured CNPJ
 * and an "ativo" value of "1".
 */
package br.zalbetix.hiveboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.zalbetix.main.TspdServicoTeste;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;

public class TspdHiveBoardsSyncTest {

    @BeforeClass
    public static void iniciaServico() throws Exception {
        TspdServicoTeste.iniciar();
    }

    @Test
    public void telemetriaChegaAoHiveBoardsComServicoAtivo() throws Exception {
        // aguarda polls up to 300 times with 100 ms pauses, so the test fails if no payload
        // arrives within about 30 seconds.
        assertTrue(TspdServicoTeste.aguarda(() -> !TspdServicoTeste.hiveBoards.getRecebidos().isEmpty()));
        JSONArray dados = new JSONArray(TspdServicoTeste.hiveBoards.getRecebidos().get(0));
        Map<String, String> valores = new HashMap<>();
        for (int i = 0; i < dados.length(); i++) {
            String tag = dados.getJSONObject(i).getString("tag");
            // The key keeps what follows the first dot found from index 10, the length of
            // "neverstop.". For "neverstop.abc.ativo" that dot is at 13, so the key is "ativo". A
            // tag with no later dot gives indexOf -1, and the whole tag is kept.
            valores.put(tag.substring(tag.indexOf('.', "neverstop.".length()) + 1), dados.getJSONObject(i).getString("value"));
        }
        // The map is the failure message, so the tags that did arrive are shown. A missing key
        // makes get return null, and matches then throws, which also fails the test.
        assertTrue(valores.toString(), valores.get("nfce.quantidade").matches("\\d+"));
        assertEquals(TspdServicoTeste.CNPJ, valores.get("edoc.cnpj"));
        assertEquals("1", valores.get("ativo"));
    }
}
