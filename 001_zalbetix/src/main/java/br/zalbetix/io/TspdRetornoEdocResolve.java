package br.zalbetix.io;

/**
 * Retorno do Resolve de uma NFC-e: chave, protocolo (opcional), cStat e motivo.
 */
public class TspdRetornoEdocResolve {

	// Atributos
	private final String chaveNota;
	private final String protocolo;
	private final String cStat;
	private final String motivo;


	// Construtores Públicos
	public TspdRetornoEdocResolve(final String chaveNota, final String protocolo, final String cStat, final String motivo) {
		this.chaveNota = chaveNota;
		this.protocolo = protocolo;
		this.cStat = cStat;
		this.motivo = motivo;
	}

	public TspdRetornoEdocResolve(final String chaveNota, final String cStat, final String motivo) {
		this(chaveNota, "", cStat, motivo);
	}


	// Métodos Públicos
	public final String getCstat() {
		return cStat;
	}

}
