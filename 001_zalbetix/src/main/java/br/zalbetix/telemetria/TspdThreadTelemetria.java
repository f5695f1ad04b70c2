/*
 * Collects telemetry strings in a shared static list and posts them to an HTTP API in batches of
 * up to twenty lines. addBatchTelemetries queues entries, while SendTelemetry takes one batch and
 * executes the call synchronously, printing I/O errors.
 */
package br.zalbetix.telemetria;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class TspdThreadTelemetria extends Thread {
	
	private static TspdThreadTelemetria instance = null;
	private static List<String> batchTelemetries = new ArrayList<>();
	
	@Override
	public void run() {
        try {
            while (this.isAlive()) {
                sleep(1000);
            }
        } catch (Exception ex) {}
    }
	
	public static TspdThreadTelemetria getInstance() {
        if (instance == null)
        	instance = new TspdThreadTelemetria();
        return instance;
    }
	
	public synchronized void addBatchTelemetries(String telemetria) {
		batchTelemetries.add(telemetria);
	}
	
	/**
	 * With 25 entries queued, this returns the oldest 20 joined by CRLF and leaves 5. With 7
	 * queued, it returns all 7 and empties the list. The trim call drops the final CRLF.
	 */
	private synchronized String getFirst20Rows() {
		int firstRows = 20, 
			logsTotal = batchTelemetries.size(), 
			i;
		StringBuilder sBuilder = new StringBuilder();		
		if (logsTotal > firstRows) {
			for (i = 0; i < firstRows; i++) {
				sBuilder.append(batchTelemetries.remove(0)).append("\r\n");
			}
		} else {
			for (String telemetria : batchTelemetries) {
				sBuilder.append(telemetria).append("\r\n");
			}
			batchTelemetries.clear();
		}		
		return sBuilder.toString().trim();
	}
	
	/**
	 * Sends at most one batch per call, and an empty queue makes no request.
	 */
	public synchronized void SendTelemetry() {
		if (batchTelemetries.size() > 0)
			enviaTelemetriaAPI();
	}
	
	private synchronized void enviaTelemetriaAPI() {
		TspdTelemetriaApi service = TspdTelemetriaHTTPClient.
				createService(TspdTelemetriaApi.class);		
		Call<ResponseBody> call = service.enviarTelemetria(getFirst20Rows());		
		try {
			call.execute();
		} catch (IOException erro) {
			System.out.println("Exception: " + erro.getMessage());
		}
	}
	
}
