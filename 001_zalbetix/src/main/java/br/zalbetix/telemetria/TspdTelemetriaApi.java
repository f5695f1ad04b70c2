/*
 * Retrofit interface that posts a telemetry payload string as the request body to the batch path,
 * relative to the client's base URL, and returns the raw response body.
 */
package br.zalbetix.telemetria;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TspdTelemetriaApi {	
	
	@POST("batch")
	Call<ResponseBody> enviarTelemetria(@Body String telemetria);   
}
