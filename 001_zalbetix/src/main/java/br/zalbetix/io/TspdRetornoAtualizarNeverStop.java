package br.zalbetix.io;

/**
 * Retorno da consulta da última versão do NeverStop: versão e descrição.
 */
public class TspdRetornoAtualizarNeverStop {

	// Atributos
	private final String versao;
	private final String descricao;


	// Construtor Público
	public TspdRetornoAtualizarNeverStop(final String versao, final String descricao) {
		this.versao = versao;
		this.descricao = descricao;
	}


	// Métodos Públicos
	public final String getVersao() {
		return versao;
	}

	public final String getDescricao() {
		return descricao;
	}

}
