/*
 * Mutable holder of telemetry fields: the two CNPJ values, product, key, product and manual
 * versions, an exception message, and machine data such as operating system, architecture,
 * processor, memory and disk sizes. Every field is a String with a plain getter and setter and no
 * validation, so each value stays null until it is set, and callers can fill the fields in any
 * order.
 */
package br.zalbetix.telemetria;

public class TspdTelemetriaParams {
	
	/**
	 * Field names are capitalized while setter parameters are lowercase, so the later setters can
	 * assign without this.
	 */
	private String CNPJSH;
	private String CNPJEM;
	private String Produto;
	private String Key;
	private String VersaoProduto;
	private String VersaoManual;
	private String MsgException;
	private String SistemaOperacional;
	private String Arquitetura;
	private String Processador;
	private String Memoria;
	/**
	 * Memory and disk sizes are kept as Strings, so any unit or formatting is left to whoever sets
	 * them.
	 */
	private String HDTotal;
	private String HDLivre;	
	
	
	/**************  GETTERS E SETTERS *********************/
	
	public String getCNPJSH() {
		return CNPJSH;
	}
	
	public void setCNPJSH(String cnpjsh) {
		this.CNPJSH = cnpjsh;
	}

	public String getCNPJEM() {
		return CNPJEM;
	}

	public void setCNPJEM(String cnpjem) {
		this.CNPJEM = cnpjem;
	}

	public String getProduto() {
		return Produto;
	}

	public void setProduto(String produto) {
		this.Produto = produto;
	}
	
	public String getKey() {
		return Key;
	}
	
	public void setKey(String key) {
		this.Key = key;
	}
	
	public String getVersaoProduto() {
		return VersaoProduto;
	}
	
	public void setVersaoProduto(String versaoProduto) {
		VersaoProduto = versaoProduto;
	}
	
	public String getVersaoManual() {
		return VersaoManual;		
	}
	
	public void setVersaoManual(String versaoManual) {
		VersaoManual = versaoManual;	
	}
	
	public String getMsgException() {
		return MsgException;
	}
	
	public void setMsgException(String msgException) {
		MsgException = msgException;
	}
	
	public String getSistemaOperacional() {
		return SistemaOperacional;
	}
	
	public void setSistemaOperacional(String sistemaOperacional) {
		SistemaOperacional = sistemaOperacional;
	}
	
	public String getArquitetura() {
		return Arquitetura;
	}
	
	public void setArquitetura(String arquitetura) {
		Arquitetura = arquitetura;
	}
	
	public String getProcessador() {
		return Processador;
	}
	
	public void setProcessador(String processador) {
		Processador = processador;
	}
	
	public String getMemoria() {
		return Memoria;
	}
	
	public void setMemoria(String memoria) {
		Memoria = memoria;
	}
	
	public String getHDTotal() {
		return HDTotal;
	}
	
	public void setHDTotal(String hDTotal) {
		HDTotal = hDTotal;
	}
	
	public String getHDLivre() {
		return HDLivre;
	}
	
	public void setHDLivre(String hDLivre) {
		HDLivre = hDLivre;
	}
	
}
