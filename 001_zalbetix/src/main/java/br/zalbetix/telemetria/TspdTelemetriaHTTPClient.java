/*
 * Builds Retrofit service proxies over plain HTTP to the configured HiveBoards host and port,
 * using the scalars converter for string bodies.
 */
package br.zalbetix.telemetria;

import br.zalbetix.configuracao.TspdConfigHiveBoards;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class TspdTelemetriaHTTPClient {

	private static String getBaseUrl() {
		return "http://" + TspdConfigHiveBoards.getHost() + ":" + TspdConfigHiveBoards.getPort() + "/";
	}

	public static <S> S createService(Class<S> serviceClass) {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(getBaseUrl())
				.addConverterFactory(ScalarsConverterFactory.create())
				.build();

		return retrofit.create(serviceClass);
	}
}
