/*
 * STAND-IN do servidor HiveBoards (recebe a telemetria do Manager NeverStop). Não é o produto real: guarda em memória
 * o corpo JSON de cada POST feito na rota HIVEBOARDS.ROUTE e responde 200. Só para execuções e testes locais.
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HiveBoardsStandIn extends ServidorStandIn {

	/** Rota padrão de TspdConfigHiveBoards. */
	public static final String ROTA_PADRAO = "/api/v1/telemetries/bulk";

	private final String rota;
	private final List<String> recebidos = new ArrayList<>();

	public HiveBoardsStandIn(String rota) {
		this.rota = rota;
	}

	@Override
	protected void atender(HttpExchange ex) throws IOException {
		byte[] corpo = EdocStandIn.lerCorpo(ex);
		if (!ex.getRequestURI().getPath().equals(rota)) {
			EdocStandIn.responder(ex, 404, ("Rota nao encontrada: " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		} else if (!"POST".equals(ex.getRequestMethod())) {
			EdocStandIn.responder(ex, 405, "Use POST".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		} else {
			synchronized (this) {
				recebidos.add(new String(corpo, StandardCharsets.UTF_8));
			}
			EdocStandIn.responder(ex, 200, "{\"recebido\":true}".getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
		}
	}

	/** O corpo (array JSON) de cada POST recebido, em ordem. */
	public synchronized List<String> getRecebidos() {
		return new ArrayList<>(recebidos);
	}
}
