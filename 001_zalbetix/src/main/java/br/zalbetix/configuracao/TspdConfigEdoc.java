/*
 * Holds the EDOC connection settings as static state shared by the whole program. loadConfig fills
 * the settings from properties and saveConfig writes them back. loadConfig parses each key with a
 * fallback default, then starts a background probe of the server and returns without waiting for
 * it. The probe sets the online flag, the SaaS flag and the accent-removal characters from the
 * server's reply, and it replaces the value read from properties. Code that calls isEdocOnline
 * right after loadConfig may still see the value from before the probe.
 */
package br.zalbetix.configuracao;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public abstract class TspdConfigEdoc {
	/**
	 * These defaults are strings because loadConfig passes them to getProperty before parsing the
	 * numeric ones.
	 */
	public static final String DEFAULT_TIMEOUTEDOC = "15000";
	public static final String DEFAULT_SERVIDOREDOC = "";
	public static final String DEFAULT_PORTAEDOC = "8081";
	public static final String DEFAULT_CNPJ = "";
	public static final String DEFAULT_GRUPO = "";
	public static final String DEFAULT_LOGIN = "";
	public static final String DEFAULT_SENHA = "";
	public static final String DEFAULT_PROTOCOLO = "http";
	public static final TspdVersaoEsquema DEFAULT_VERSAOESQUEMA = TspdVersaoEsquema.pl_009;
	public static final String DEFAULT_CARACTERESREMOVERACENTOS = "";

	private static int portaEdoc;
	private static int timeOutEdoc;
	private static String servidorEdoc;
	/**
	 * Both flags start false and change only through their setters, which checkEdocIsOnline calls.
	 */
	private static boolean edocOnline = false;
	private static boolean edocSaaS = false;
	private static String cnpj = DEFAULT_CNPJ;
	private static String grupo = DEFAULT_GRUPO;
	private static String login = DEFAULT_LOGIN;
	private static String senha = DEFAULT_SENHA;
	private static String protocolo = DEFAULT_PROTOCOLO;
	private static TspdVersaoEsquema versaoEsquema = DEFAULT_VERSAOESQUEMA;;
	private static String caracteresRemoverAcentos = DEFAULT_CARACTERESREMOVERACENTOS;

	public static void loadConfig(TspdProperties properties) {
		// A non-numeric value makes Integer.parseInt throw NumberFormatException, which stops
		// loadConfig before the later keys are read and before the probe thread starts.
		timeOutEdoc = Integer.parseInt(properties.getProperty("EDOC.TIMEOUTEDOC", DEFAULT_TIMEOUTEDOC));
		servidorEdoc = properties.getProperty("EDOC.SERVIDOREDOC", DEFAULT_SERVIDOREDOC);
		portaEdoc = Integer.parseInt(properties.getProperty("EDOC.PORTAEDOC", DEFAULT_PORTAEDOC));
		cnpj = properties.getProperty("EDOC.CNPJ", DEFAULT_CNPJ);
		grupo = properties.getProperty("EDOC.GRUPO", DEFAULT_GRUPO);
		login = properties.getProperty("EDOC.LOGIN", DEFAULT_LOGIN);
		senha = properties.getProperty("EDOC.SENHA", DEFAULT_SENHA);
		protocolo = properties.getProperty("EDOC.PROTOCOLO", DEFAULT_PROTOCOLO);
		// valueOf needs the exact constant name and throws IllegalArgumentException for anything
		// else. The default goes through toString, so it parses only while toString yields the
		// constant name.
		versaoEsquema = TspdVersaoEsquema.valueOf(properties.getProperty("EDOC.VERSAOESQUEMA", DEFAULT_VERSAOESQUEMA.toString()));
		// saveConfig writes this same key spelling, so the value round-trips, but a successful
		// probe overwrites it.
		caracteresRemoverAcentos = properties.getProperty("EDOC.CARACTERESREMOVEACENTOS", DEFAULT_CARACTERESREMOVERACENTOS);
		
		Runnable r = new Runnable(){
			public void run(){
				// When TspdUtils.isJUnitTest reports true, no probe runs and edocOnline keeps its
				// current value.
				if (!TspdUtils.isJUnitTest()){
					checkEdocIsOnline();
				}
			}
		};
		// The thread is not joined, so loadConfig returns before the probe finishes.
		new Thread(r , "checkEdocIsOnlineThread").start();
	}
	
	/**
	 * Any failure yields false instead of an exception, including a failed request, a reply that
	 * is not JSON, or a reply without a boolean ModoOperacaoSaaS.
	 */
	public static boolean obterModoOperacaoSaaS(){
		TspdCaseInsensitiveHashMap parameters = new TspdCaseInsensitiveHashMap();
		String result;
		try{
			result = TspdRequisicaoHTTP.doRequestGet("/spdNewGUI/RetornaModoOperacaoSaaSNewGUI", parameters);
			return new JSONObject(result).getBoolean("ModoOperacaoSaaS");
		}
		catch(Exception e){
			return false;
		}
	}

	/**
	 * The server counts as online only if the "modo" request with getconfig=1 succeeds and its
	 * reply loads. The SaaS mode is queried only after that.
	 */
	public static boolean checkEdocIsOnline() {
		TspdCaseInsensitiveHashMap parameters = new TspdCaseInsensitiveHashMap();
		parameters.put("getconfig", "1");
		
		String result;
		try {
			result = TspdRequisicaoHTTP.doRequestGet("modo", parameters);
			// This runs before setEdocOnline(true), so a reply that throws while loading is caught
			// and leaves the flag false.
			setCaracteresParaRemoverAcentos(result);
			setEdocOnline(true);
			setEdocSaaS(obterModoOperacaoSaaS());			
		} catch (Exception e) {
			// On failure edocSaaS keeps whatever value it held before.
			setEdocOnline(false);
		}
		
		return edocOnline;
	}

	/**
	 * The reply is read as properties text. If the CaracteresRemoverAcentos key is missing, the
	 * field resets to the empty default and drops the configured value.
	 */
	private static void setCaracteresParaRemoverAcentos(String result) {
		TspdProperties properties = new TspdProperties();
		properties.load(result);
		caracteresRemoverAcentos = properties.getProperty("CaracteresRemoverAcentos", DEFAULT_CARACTERESREMOVERACENTOS);		
	}

	/**
	 * Uses the same keys as loadConfig. If loadConfig never ran, the port and timeout are written
	 * as "0", their int defaults. The password goes through TspdUtils.tratarSenha instead of
	 * setProperty, so that method decides its stored form.
	 */
	public static void saveConfig(TspdProperties properties) throws NoSuchAlgorithmException {
		properties.setProperty("EDOC.TIMEOUTEDOC", Integer.toString(timeOutEdoc));
		properties.setProperty("EDOC.SERVIDOREDOC", servidorEdoc);
		properties.setProperty("EDOC.PORTAEDOC", Integer.toString(portaEdoc));
		properties.setProperty("EDOC.CNPJ", cnpj);
		properties.setProperty("EDOC.GRUPO", grupo);
		properties.setProperty("EDOC.LOGIN", login);
		TspdUtils.tratarSenha(properties, "EDOC.SENHA", senha);
		properties.setProperty("EDOC.PROTOCOLO", protocolo);
		properties.setProperty("EDOC.VERSAOESQUEMA", versaoEsquema.toString());
		properties.setProperty("EDOC.CARACTERESREMOVEACENTOS", caracteresRemoverAcentos.toString());
	}

	public static int getPortaEdoc() {
		return portaEdoc;
	}

	public static void setPortaEdoc(int portaEdoc) {
		TspdConfigEdoc.portaEdoc = portaEdoc;
	}

	public static int getTimeOutEdoc() {
		return timeOutEdoc;
	}

	public static void setTimeOutEdoc(int timeOutEdoc) {
		TspdConfigEdoc.timeOutEdoc = timeOutEdoc;
	}

	public static String getServidorEdoc() {
		return servidorEdoc;
	}

	public static void setServidorEdoc(String servidorEdoc) {
		TspdConfigEdoc.servidorEdoc = servidorEdoc;
	}

	public static boolean isEdocOnline() {
		return edocOnline;
	}

	/**
	 * The flag setters are public, but the next checkEdocIsOnline call overwrites any value set by
	 * hand.
	 */
	public static void setEdocOnline(boolean edocOnline) {
		TspdConfigEdoc.edocOnline = edocOnline;
	}

	public static boolean isEdocSaaS() {
		return edocSaaS;
	}

	public static void setEdocSaaS(boolean edocSaaS) {
		TspdConfigEdoc.edocSaaS = edocSaaS;
	}

	public static String getCnpj() {
		return cnpj;
	}

	public static void setCnpj(String cnpj) {
		TspdConfigEdoc.cnpj = cnpj;
	}

	public static String getGrupo() {
		return grupo;
	}

	public static void setGrupo(String grupo) {
		TspdConfigEdoc.grupo = grupo;
	}

	public static String getLogin() {
		return login;
	}

	public static void setLogin(String login) {
		TspdConfigEdoc.login = login;
	}

	public static String getSenha() {
		return senha;
	}

	public static void setSenha(String senha) {
		TspdConfigEdoc.senha = senha;
	}

	public static TspdVersaoEsquema getVersaoEsquema() {
		return versaoEsquema;
	}

	public static void setVersaoEsquema(TspdVersaoEsquema versaoEsquema) {
		TspdConfigEdoc.versaoEsquema = versaoEsquema;
	}

	public static String getProtocolo() {
		return protocolo;
	}

	public static void setProtocolo(String protocolo) {
		TspdConfigEdoc.protocolo = protocolo;
	}

	public static String getCaracteresRemoverAcentos() {
		return caracteresRemoverAcentos;
	}

	public static void setCaracteresRemoverAcentos(String caracteresRemoverAcentos) {
		TspdConfigEdoc.caracteresRemoverAcentos = caracteresRemoverAcentos;
	}
}
