package br.zalbetix.io;

/**
 * Retorno da consulta de licença do CF-e SAT: situação (true/false) e mensagem.
 */
public class TspdRetornoEdocCFeSatLicenca {

	// Atributos
	private final boolean statusLicenca;
	private final String mensagem;


	// Construtor Público
	public TspdRetornoEdocCFeSatLicenca(final boolean statusLicenca, final String mensagem) {
		this.statusLicenca = statusLicenca;
		this.mensagem = mensagem;
	}


	// Métodos Públicos
	public final boolean getStatusLicenca() {
		return statusLicenca;
	}

	public final String getMensagem() {
		return mensagem;
	}

}
