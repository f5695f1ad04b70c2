/*
 * Lists the print modes. toString returns descricao, which here equals each constant's name, so
 * AMBOS prints as "AMBOS".
 */
package br.zalbetix.types;

public enum TspdModoImpressao {

	PDF("PDF"),
	IMPRESSORA("IMPRESSORA"),
	AMBOS("AMBOS"),
	TEXTO ("TEXTO"),
	IMPRIMIRPDF("IMPRIMIRPDF"),
	ESCPOS("ESCPOS");

	private String descricao;

	TspdModoImpressao(String descricao) {
		this.descricao = descricao;
	}

	@Override
	public String toString() {
		return this.descricao;
	}
}
