/*
 * Keeps one lazily created telemetry sender, built on TspdThreadTelemetria, and exposes Send
 * methods for configuration, pings, exceptions, timings, machine data and communication results.
 * Class initialization sets isTestClass and decides whether loadParams runs, before any caller can
 * reach getTelemetria.
 */
package br.zalbetix.telemetria;

import br.zalbetix.utils.TspdUtils;

/**
 * @Projeto: Telemetria
 * @Classe: TspdTelemetria
 * 
 */

public class TspdTelemetria extends TspdThreadTelemetria {
	
	/**
	 * Package-visible and non-final; the static block below assigns it during class
	 * initialization.
	 */
	static boolean isTestClass = false;
	
	private static TspdTelemetria tspdTelemetria = null;
	
	private static TspdTelemetriaParams telemetriaParams;
	
	// Parameters are only loaded outside of JUnit runs
	static {
		isTestClass = TspdUtils.isJUnitTest();
		if (!isTestClass)
			loadParams();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static TspdTelemetria getTelemetria() {
		if (tspdTelemetria == null)
			tspdTelemetria = new TspdTelemetria();
	    
	  return tspdTelemetria;
	}
	
	private static void loadParams() {}
	
	
	private String getConfiguationNS(String codeParam) {
		return "";
	}
	
	
	/**
	 * The Send methods are synchronized on the instance, so calls on the single shared object from
	 * different threads run one at a time.
	 */
	public synchronized void SendConfiguration(String key, String value) {}
	
	
	public synchronized void SendTelemetriaPing(String cnpjsh, String cnpjem, String keylib, String key) {}
	
	
	public synchronized void SendTelemetriaException(String type, String cnpjsh, String cnpjem, String keylib, String msgExep) {}
	
	
	public synchronized void SendTelemetriaTiming(String cnpjsh, String cnpjem, String keylib, String value) {}
	
	
	public synchronized void SendTelemetriaSystemMachine(String value) {}
	
	
	public synchronized void SendTelemetriaCommunicationResult(String cnpjsh, String cnpjem, String keylib, String modo, String value) {}
	
	
	private String formatValue(String param, String value) {
		return "";
	}
}
