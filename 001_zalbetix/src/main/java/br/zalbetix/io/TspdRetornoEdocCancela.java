package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;

/**
 * Retorno do Cancelamento: protocolo do cancelamento, cStat e motivo.
 */
public class TspdRetornoEdocCancela {

	// Atributos
	private final String chaveNota;
	private final String cStat;
	private final String motivo;


	// Construtor Público
	public TspdRetornoEdocCancela(final String chaveNota, final String cStat, final String motivo) {
		this.chaveNota = chaveNota;
		this.cStat = cStat;
		this.motivo = motivo;
	}


	// Métodos Públicos
	public final String getCodigo() {
		return cStat;
	}

	public final String getMensagem() {
		return motivo;
	}

	/**
	 * Linha de retorno ao cliente: protocolo,cStat,motivo (com o delimitador de campo configurado).
	 */
	@Override
	public String toString() {
		final String delimitador = TspdConfigNeverStop.getDelimitadorCampo();
		return chaveNota + delimitador + cStat + delimitador + motivo;
	}

}
