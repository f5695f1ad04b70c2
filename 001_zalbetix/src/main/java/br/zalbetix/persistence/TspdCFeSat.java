/*
 * JPA entity that persists one record per 44-character key. Each record carries the contributor
 * and software-house CNPJs, recipient data, status, emission and cancellation dates and times, the
 * XML payloads as CLOB char arrays, QR-code signatures and two synchronisation counters. Bean
 * Validation annotations on the fields declare the required lengths and values, and the class
 * extends TspdValidatable. Because the mapping annotations sit on fields, Hibernate reads and
 * writes the fields directly, so the accessors serve only application code.
 */
package br.zalbetix.persistence;

import br.zalbetix.types.TspdSituacao;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.validator.constraints.NotEmpty;

/**
 * The composite index covers chave, cnpjcontribuinte, cnpjsoftwarehouse and dtemissao in that
 * order, so it serves lookups that filter on chave or on a leading run of those columns.
 */
@Entity
@Table(appliesTo = "TspdCFeSat", indexes = { @Index(name = "idx_tspdCFeSat_chave", columnNames = { "chave", "cnpjcontribuinte", "cnpjsoftwarehouse", "dtemissao" }) })
public class TspdCFeSat extends TspdValidatable implements Serializable {

	private static final long serialVersionUID = 1L;

	// Primary key; any non-null value must be exactly 44 characters, so a 43-character key fails
	// validation.
	@Id
	@Column(length = 44)
	@Size(min = 44, max = 44, message = "Chave deve ter 44 dígitos")
	private String chave;

	@Column(length = 14)
	@Size(min = 14, max = 14, message = "CNPJ deve conter 14 dígitos")
	private String cnpjcontribuinte;

	@Column(length = 14)
	@Size(min = 14, max = 14, message = "CNPJ deve conter 14 dígitos")
	private String cnpjsoftwarehouse;

	// Unlike the other CNPJ fields it has no length or size constraint, so an empty value or one
	// that is not 14 characters is accepted.
	private String cnpjdestinatario;

	@Column
	private String nomedestinatario;

	// Stored as the constant's name in a 15-character column, so renaming a TspdSituacao constant
	// or adding one longer than 15 characters stops existing or new rows from mapping.
	@Enumerated(EnumType.STRING)
	@Column(length = 15)
	@NotNull(message = "Situação não pode ser nulo")
	private TspdSituacao situacao;

	// @NotEmpty rejects both null and the empty string; the column holds at most 3 characters.
	@Column(length = 3)
	@NotEmpty(message = "Número do caixa não pode ser nulo")
	private String numerocaixa;

	@Column(length = 400)
	private String xmotivo;

	@Column(length = 6)
	private String ncfe;

	@Column(length = 6)
	private String cnf;

	// DATE keeps only the calendar day, while the emission time lives separately in hemi; the
	// cancellation pair below is split the same way.
	@Column(length = 11)
	@Temporal(TemporalType.DATE)
	private Date dtemissao;

	@Column(length = 6)
	@Temporal(TemporalType.TIME)
	private Date hemi;

	@Column(length = 11)
	@Temporal(TemporalType.DATE)
	private Date dtemissaocancelamento;

	@Column(length = 6)
	@Temporal(TemporalType.TIME)
	private Date hemicancelamento;

	// @NotEmpty on a char array fails for null or a zero-length array, whereas xmlad and xmladc
	// below may be null.
	@Column(columnDefinition = "clob")
	@NotEmpty(message = "XML não pode ser nulo")
	private char[] xmlenvio;

	@Column(columnDefinition = "clob")
	private char[] xmlad;

	@Column(columnDefinition = "clob")
	private char[] xmladc;

	@Column
	private String ambiente;

	@Column
	private String cstat;

	@Column
	@NotEmpty(message = "DigestValue não pode ser nulo")
	private String digestvalue;

	@Column(length = 400)
	private String assinaturaqrcode;

	@Column(length = 400)
	private String assinaturaqrcodecancelamento;

	@Column(length = 8)
	private String idintegracao;

	// Unlike chave this may stay null, since @Size skips null values, but once set it must also be
	// exactly 44 characters.
	@Column(length = 44)
	@Size(min = 44, max = 44, message = "Chave de cancelamento deve ter 44 dígitos")
	private String chavecanc;

	// The initialiser gives 0 only to entities built with the no-argument constructor; the full
	// constructor overwrites both counters with whatever it receives, including null.
	@Column
	private Integer sincronizadoenvioedoc = 0;

	@Column
	private Integer sincronizadocancelamentoedoc = 0;

	// Not taken by the full constructor, so it stays null until setXmlTagManager is called.
	@Column(columnDefinition = "clob")
	private char[] xmlTagManager;

	// Assigns the first twenty fields directly and the last six through their setters; those
	// setters only assign, so the result is the same either way.
	public TspdCFeSat(String chave, String cnpjcontribuinte, String cnpjsoftwarehouse, String cnpjdestinatario,
			String nomedestinatario, TspdSituacao situacao, String numerocaixa, String xmotivo, String ncfe, String cnf,
			Date dtemissao, Date hemi, Date dtemissaocancelamento, Date hemicancelamento, char[] xmlenvio, char[] xmlad,
			char[] xmladc, String ambiente, String cstat, String digestvalue, String assinaturaqrcode,
			String assinaturaqrcodecancelamento, String idintegracao, String chavecanc,
			Integer sincronizadoenvioedoc, Integer sincronizadocancelamentoedoc) {
		this.chave = chave;
		this.cnpjcontribuinte = cnpjcontribuinte;
		this.cnpjsoftwarehouse = cnpjsoftwarehouse;
		this.cnpjdestinatario = cnpjdestinatario;
		this.nomedestinatario = nomedestinatario;
		this.situacao = situacao;
		this.numerocaixa = numerocaixa;
		this.xmotivo = xmotivo;
		this.ncfe = ncfe;
		this.cnf = cnf;
		this.dtemissao = dtemissao;
		this.hemi = hemi;
		this.dtemissaocancelamento = dtemissaocancelamento;
		this.hemicancelamento = hemicancelamento;
		this.xmlenvio = xmlenvio;
		this.xmlad = xmlad;
		this.xmladc = xmladc;
		this.ambiente = ambiente;
		this.cstat = cstat;
		this.digestvalue = digestvalue;

		this.setAssinaturaqrcode(assinaturaqrcode);
		this.setAssinaturaqrcodecancelamento(assinaturaqrcodecancelamento);
		this.setIdintegracao(idintegracao);
		this.setChaveCanc(chavecanc);
		this.setSincronizadoenvioedoc(sincronizadoenvioedoc);
		this.setSincronizadocancelamentoedoc(sincronizadocancelamentoedoc);
	}

	// No-argument constructor that JPA uses when loading rows; every field starts null except the
	// two counters, which start at 0.
	public TspdCFeSat() {
	}

	// getDigestValue/setDigestValue and getDigestvalue/setDigestvalue further down read and write
	// the same digestvalue field and are interchangeable.
	public String getDigestValue() {
		return digestvalue;
	}

	public void setDigestValue(String digestvalue) {
		this.digestvalue = digestvalue;
	}

	public TspdSituacao getSituacao() {
		return situacao;
	}

	public void setSituacao(TspdSituacao situacao) {
		this.situacao = situacao;
	}

	public String getXmotivo() {
		return xmotivo;
	}

	public void setXmotivo(String xmotivo) {
		this.xmotivo = xmotivo;
	}

	// Returns the stored array itself rather than a copy, so edits by the caller change the
	// entity's XML; every char[] getter and setter here shares the array reference in the same
	// way.
	public char[] getXmlenvio() {
		return xmlenvio;
	}

	public void setXmlenvio(char[] xmlenvio) {
		this.xmlenvio = xmlenvio;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public void setAmbiente(String ambiente) {
		this.ambiente = ambiente;
	}

	public String getCstat() {
		return cstat;
	}

	public void setCstat(String cstat) {
		this.cstat = cstat;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getCnpjcontribuinte() {
		return cnpjcontribuinte;
	}

	public void setCnpjcontribuinte(String cnpjcontribuinte) {
		this.cnpjcontribuinte = cnpjcontribuinte;
	}

	public String getCnpjsoftwarehouse() {
		return cnpjsoftwarehouse;
	}

	public void setCnpjsoftwarehouse(String cnpjsoftwarehouse) {
		this.cnpjsoftwarehouse = cnpjsoftwarehouse;
	}

	public String getCnpjdestinatario() {
		return cnpjdestinatario;
	}

	public void setCnpjdestinatario(String cnpjdestinatario) {
		this.cnpjdestinatario = cnpjdestinatario;
	}

	public String getNomedestinatario() {
		return nomedestinatario;
	}

	public void setNomedestinatario(String nomedestinatario) {
		this.nomedestinatario = nomedestinatario;
	}

	public String getNumerocaixa() {
		return numerocaixa;
	}

	public void setNumerocaixa(String numerocaixa) {
		this.numerocaixa = numerocaixa;
	}

	public String getNcfe() {
		return ncfe;
	}

	public void setNcfe(String ncfe) {
		this.ncfe = ncfe;
	}

	public String getCnf() {
		return cnf;
	}

	public void setCnf(String cnf) {
		this.cnf = cnf;
	}

	// Only the time of day is persisted, as TemporalType.TIME, so it must be combined with
	// getDtemissao to get the full emission moment.
	public Date getHemi() {
		return hemi;
	}

	public void setHemi(Date hemi) {
		this.hemi = hemi;
	}

	public Date getHemicancelamento() {
		return hemicancelamento;
	}

	public void setHemicancelamento(Date hemicancelamento) {
		this.hemicancelamento = hemicancelamento;
	}

	public char[] getXmlad() {
		return xmlad;
	}

	public void setXmlad(char[] xmlad) {
		this.xmlad = xmlad;
	}

	public char[] getXmladc() {
		return xmladc;
	}

	public void setXmladc(char[] xmladc) {
		this.xmladc = xmladc;
	}

	public String getDigestvalue() {
		return digestvalue;
	}

	public void setDigestvalue(String digestvalue) {
		this.digestvalue = digestvalue;
	}

	public Date getDtemissao() {
		return dtemissao;
	}

	public void setDtemissao(Date dtemissao) {
		this.dtemissao = dtemissao;
	}

	public Date getDtemissaocancelamento() {
		return dtemissaocancelamento;
	}

	public void setDtemissaocancelamento(Date dtemissaocancelamento) {
		this.dtemissaocancelamento = dtemissaocancelamento;
	}

	public String getAssinaturaqrcode() {
		return assinaturaqrcode;
	}

	public void setAssinaturaqrcode(String assinaturaqrcode) {
		this.assinaturaqrcode = assinaturaqrcode;
	}

	public String getAssinaturaqrcodecancelamento() {
		return assinaturaqrcodecancelamento;
	}

	public void setAssinaturaqrcodecancelamento(String assinaturaqrcodecancelamento) {
		this.assinaturaqrcodecancelamento = assinaturaqrcodecancelamento;
	}

	public String getIdintegracao() {
		return idintegracao;
	}

	public void setIdintegracao(String idintegracao) {
		this.idintegracao = idintegracao;
	}

	public String getChaveCanc() {
		return chavecanc;
	}

	public void setChaveCanc(String chavecanc) {
		this.chavecanc = chavecanc;
	}

	public Integer getSincronizadoenvioedoc() {
		return sincronizadoenvioedoc;
	}

	public void setSincronizadoenvioedoc(Integer sincronizadoenvioedoc) {
		this.sincronizadoenvioedoc = sincronizadoenvioedoc;
	}

	public Integer getSincronizadocancelamentoedoc() {
		return sincronizadocancelamentoedoc;
	}

	public void setSincronizadocancelamentoedoc(Integer sincronizadocancelamentoedoc) {
		this.sincronizadocancelamentoedoc = sincronizadocancelamentoedoc;
	}

	public char[] getXmlTagManager() {
		return xmlTagManager;
	}

	public void setXmlTagManager(char[] xmlTagManager) {
		this.xmlTagManager = xmlTagManager;
	}

}
