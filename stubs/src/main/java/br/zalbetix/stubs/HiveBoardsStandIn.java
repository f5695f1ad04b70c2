/*
 * STAND-IN do servidor HiveBoards (recebe a telemetria do Manager NeverStop). Não é o produto real: guarda em memória
 * o corpo JSON de cada POST feito na rota HIVEBOARDS.ROUTE e responde 200. Só para execuções e testes locais.
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class HiveBoardsStandIn {

	/** Rota padrão de TspdConfigHiveBoards. */
	public static final String ROTA_PADRAO = "/api/v1/telemetries/bulk";

	private final String rota;
	private final List<String> recebidos = new ArrayList<>();
	private HttpServer server;

	public HiveBoardsStandIn(String rota) {
		this.rota = rota;
	}

	/** Sobe o servidor em 127.0.0.1 na porta dada (0 = porta livre). */
	public synchronized void start(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.createContext("/", ex -> {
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
		});
		server.start();
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** O corpo (array JSON) de cada POST recebido, em ordem. */
	public synchronized List<String> getRecebidos() {
		return new ArrayList<>(recebidos);
	}
}
