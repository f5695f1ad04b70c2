package br.zalbetix.rules;

/**
 * Regra de validação SEFAZ executada sobre o XML da nota.
 * Cada regra sobrescreve {@link #executa(String)} e lança
 * EspdNeverStopRuleException quando a nota não a atende.
 */
public abstract class TspdRule {

	private final boolean ativo;
	private final String nome;
	private final String descricao;
	private final int codigoRejeicao;

	public TspdRule(boolean ativo, String nome, String descricao, int codigoRejeicao) {
		this.ativo = ativo;
		this.nome = nome;
		this.descricao = descricao;
		this.codigoRejeicao = codigoRejeicao;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public String getNome() {
		return nome;
	}

	protected abstract void executa(String xml);
}
