package br.zalbetix.io;

/**
 * Retorno do Descarte de NFC-e: o conteúdo devolvido pelo eDoc.
 */
public class TspdRetornoEdocDescarta {

	// Atributos
	private final String conteudo;


	// Construtor Público
	public TspdRetornoEdocDescarta(final String conteudo) {
		this.conteudo = conteudo;
	}

}
