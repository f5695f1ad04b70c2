/*
 * STAND-IN do bucket (S3) que recebe os arquivos de log enviados pelo Manager NeverStop. Não é o serviço real: guarda
 * em memória o caminho e os bytes de cada HTTP PUT e responde 200. Só para execuções e testes locais.
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LogBucketStandIn {

	private final Map<String, byte[]> arquivos = new LinkedHashMap<>();
	private HttpServer server;

	/** Sobe o servidor em 127.0.0.1 na porta dada (0 = porta livre). */
	public synchronized void start(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.createContext("/", ex -> {
			byte[] corpo = EdocStandIn.lerCorpo(ex);
			if (!"PUT".equals(ex.getRequestMethod())) {
				EdocStandIn.responder(ex, 405, "Use PUT".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
				return;
			}
			synchronized (this) {
				arquivos.put(ex.getRequestURI().getPath(), corpo);
			}
			EdocStandIn.responder(ex, 200, new byte[0], "text/plain");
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

	/** Caminho de cada PUT (ex.: "/logs/neverstop.log") e os bytes recebidos; um novo PUT no mesmo caminho substitui. */
	public synchronized Map<String, byte[]> getArquivos() {
		return new LinkedHashMap<>(arquivos);
	}
}
