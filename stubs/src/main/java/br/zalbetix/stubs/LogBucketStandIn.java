/*
 * STAND-IN do bucket (S3) que recebe os arquivos de log enviados pelo Manager NeverStop. Não é o serviço real: guarda
 * em memória o caminho e os bytes de cada HTTP PUT e responde 200. Só para execuções e testes locais.
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class LogBucketStandIn extends ServidorStandIn {

	private final Map<String, byte[]> arquivos = new LinkedHashMap<>();

	@Override
	protected void atender(HttpExchange ex) throws IOException {
		byte[] corpo = EdocStandIn.lerCorpo(ex);
		if (!"PUT".equals(ex.getRequestMethod())) {
			EdocStandIn.responder(ex, 405, "Use PUT".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
			return;
		}
		synchronized (this) {
			arquivos.put(ex.getRequestURI().getPath(), corpo);
		}
		EdocStandIn.responder(ex, 200, new byte[0], "text/plain");
	}

	/** Caminho de cada PUT (ex.: "/logs/neverstop.log") e os bytes recebidos; um novo PUT no mesmo caminho substitui. */
	public synchronized Map<String, byte[]> getArquivos() {
		return new LinkedHashMap<>(arquivos);
	}
}
