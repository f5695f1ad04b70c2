/*
 * Base dos STAND-INs (eDoc, HiveBoards, bucket de logs): um HttpServer em 127.0.0.1 que entrega cada requisição a
 * atender(). Só para execuções e testes locais.
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class ServidorStandIn {

	private HttpServer server;

	/** Sobe o servidor em 127.0.0.1 na porta dada (0 = porta livre). */
	public synchronized void start(int porta) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		server.createContext("/", this::atender);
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

	protected abstract void atender(HttpExchange ex) throws IOException;
}
