/*
 * Holds the result of sending an NFC-e. It is filled either at once by the six-argument
 * constructor or field by field through the setters after the empty constructor. Every field
 * starts as an empty string, so an unset field prints as nothing in toString rather than as
 * "null". toString joins the six fields with the configured field delimiter.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;

/**
 * Retorno do envio de uma NFC-e: codnf, chave, cstat, motivo, nprotenvio e dtautorizacao.
 */
public class TspdRetornoEdocEnvio {

	// Atributos
	private String codigo = "";
	private String chaveNota = "";
	private String cStat = "";
	private String motivo = "";
	private String nProtEnvio = "";
	private String dtautorizacao = "";


	// Construtores Públicos
	public TspdRetornoEdocEnvio() {
	}

	/**
	 * Arguments are stored as given, with no null check, so passing null replaces the empty-string
	 * default.
	 */
	public TspdRetornoEdocEnvio(final String codigo, final String chaveNota, final String cStat, final String motivo, final String nProtEnvio, final String dtautorizacao) {
		this.codigo = codigo;
		this.chaveNota = chaveNota;
		this.cStat = cStat;
		this.motivo = motivo;
		this.nProtEnvio = nProtEnvio;
		this.dtautorizacao = dtautorizacao;
	}


	// Métodos Públicos
	public final void setCodigo(final String codigo) {
		this.codigo = codigo;
	}

	public final String getChaveNota() {
		return chaveNota;
	}

	public final void setChaveNota(final String chaveNota) {
		this.chaveNota = chaveNota;
	}

	public final String getcStat() {
		return cStat;
	}

	public final void setcStat(final String cStat) {
		this.cStat = cStat;
	}

	public final String getMotivo() {
		return motivo;
	}

	public final void setMotivo(final String motivo) {
		this.motivo = motivo;
	}

	public final String getnProtEnvio() {
		return nProtEnvio;
	}

	public final void setnProtEnvio(final String nProtEnvio) {
		this.nProtEnvio = nProtEnvio;
	}

	public final String getDtautorizacao() {
		return dtautorizacao;
	}

	public final void setDtautorizacao(final String dtautorizacao) {
		this.dtautorizacao = dtautorizacao;
	}

	/**
	 * Linha de retorno ao cliente: codnf,chave,cstat,motivo,nprotenvio,dtautorizacao (com o delimitador de campo configurado).
	 */
	@Override
	public String toString() {
		// The delimiter is read on every call, so a configuration change affects later strings.
		// For example, with "," and an unset protocol and date, the fields c, k, 100, m give
		// "c,k,100,m,,".
		final String delimitador = TspdConfigNeverStop.getDelimitadorCampo();
		// Fields are not escaped, so a motivo containing the delimiter shifts the apparent field
		// positions for whoever splits this line.
		return codigo + delimitador + chaveNota + delimitador + cStat + delimitador + motivo + delimitador + nProtEnvio + delimitador + dtautorizacao;
	}

}
