package br.zalbetix.io;

/**
 * Retorno do Importação de CF-e: o conteúdo devolvido pelo eDoc.
 */
public class TspdRetornoEdocImporta {

	// Atributos
	private final String conteudo;


	// Construtor Público
	public TspdRetornoEdocImporta(final String conteudo) {
		this.conteudo = conteudo;
	}

}
