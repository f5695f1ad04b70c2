package br.zalbetix.io;

/**
 * Retorno da Inutilização: identificador, cStat e motivo.
 */
public class TspdRetornoEdocInutiliza {

	// Atributos
	private final String chaveNota;
	private final String cStat;
	private final String motivo;


	// Construtor Público
	public TspdRetornoEdocInutiliza(final String chaveNota, final String cStat, final String motivo) {
		this.chaveNota = chaveNota;
		this.cStat = cStat;
		this.motivo = motivo;
	}


	// Métodos Públicos
	public final String getCstat() {
		return cStat;
	}

	public final String getMensagem() {
		return motivo;
	}

}
