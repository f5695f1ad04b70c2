/*
 * Maps one NFC-e record to a database row through JPA field access, keyed by its 44-character
 * access key. It keeps the sent XML, status codes, contingency and authorization dates, and the
 * print and e-mail settings. The full constructor fills almost every column in one call, and the
 * no-argument constructor exists for the persistence provider. Most accessors pass values straight
 * through, except `setDtcadastro`, which fills in the current time for null, and
 * `setDtautorizacao`, which parses a string.
 */
package br.zalbetix.persistence;

import br.zalbetix.exceptions.EspdNeverStopUtilsException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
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

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(appliesTo = "TspdNFCe", indexes = {
		@Index(name = "idx_tspdNFCe_chave", columnNames = { "chave", "serie", "cnf", "dtemissao" }),
		@Index(name = "idx_tspdNFCe_pendenciaresolvida", columnNames = { "pendenciaresolvida", "cstat", "chavenotapendente" })
})
@DynamicUpdate(true)
public class TspdNFCe extends TspdValidatable implements Serializable {

	private static final long serialVersionUID = 4642935568456097073L;
	// Primary key. `@Size` treats null as valid, so the exact-44 rule only rejects a non-null key
	// of any other length.
	@Id
	@Column(length = 44)
	@Size(min = 44, max = 44, message = "Chave deve ter 44 dígitos")
	private String chave;

	// The full constructor does not set this field. It is filled only through
	// `setChavenotapendente`, and it takes part in the pending-resolution index.
	@Column(length = 44)
	@Size(min = 44, max = 44, message = "Chave Nota Pendente deve ter 44 dígitos")
	private String chavenotapendente;
	
	// The full constructor does not set this field either, so it stays null unless `setCnpj` is
	// called. A null value passes the 14-digit `@Size` check.
	@Column(length = 14)
	@Size(min = 14, max = 14, message = "CNPJ deve conter 14 dígitos")
	private String cnpj;
	
	@Enumerated(EnumType.STRING)
	@Column(length = 15)
	@NotNull(message = "Situação não pode ser nulo")
	private TspdSituacao situacao;
	
	// The column definition gives the database an empty-string default. The Java field still
	// starts as null when no value is given.
	@Enumerated(EnumType.STRING)
	@Column(length = 15, columnDefinition="varchar(15) default ''")
	private TspdSituacao situacaoedoc;
	
	@Column(length = 3)
	@NotEmpty(message = "Série não pode ser nulo")
	private String serie;
	
	@Column
	@NotEmpty(message = "NNf não pode ser nulo")
	private String nnf;
	
	@Column
	private String cnf;
	
	@Column(length = 20)
	@NotEmpty(message = "Modo de Entrada não pode ser nulo")
	private String modoentrada;

	@Column(length = 20)
	private String nprotenvio;

	@Column(length = 600)
	private String xmotivo;
	
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull(message = "Data de Emissão não pode ser nulo")
	private Date dtemissao;
	
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date dtcontingencia;
	
	// The XML is stored as a `char[]` mapped to a CLOB. The getter and setter hand out and keep
	// the same array reference, so a caller that edits the array changes this entity's state.
	@Column(columnDefinition = "clob")
	@NotEmpty(message = "XML não pode ser nulo")
	private char[] xmlenvio;
	
	@Column(columnDefinition = "clob")
	private char[] xmlTagManager;
	
	@Column
	@NotEmpty(message = "Ambiente não pode ser nulo")
	private String ambiente;
	
	@Column
	private String cstat;
	
	@Column
	@NotEmpty(message = "DigestValue não pode ser nulo")
	private String digestvalue;
	
	// This is `@NotNull` with no initializer, so it must be supplied through the constructor or
	// setter before validation runs.
	@Column
	@NotNull(message = "Sincronizado eDoc não pode ser nulo")
	private Integer sincronizadoedoc;
	
	@Column
	private Integer cancelamentoagendado = 0;
	
	// The initializer of 0 holds only for the no-argument constructor. The full constructor
	// overwrites it with its parameter, so passing null there fails this `@NotNull` check.
	@Column
	@NotNull(message = "Quantidade de Recuperações não pode ser nulo")
	private Integer quantidaderecuperacao = 0;
	
	@Column(nullable = true)
	private String justificativacancelamento;
	
	@Column(nullable = true)
	private String valortroco;

	@Column(nullable = true)
	private String emaildestinatario;
	
	// The JPA `length` attribute applies only to string columns, so it has no effect on this
	// `Integer`.
	@Column(nullable = true, length = 1)
	private Integer pendenciaresolvida;
	
	@Column(nullable = true)
	private String impressora;

	@Column(nullable = true)
	private String qtdeCopiasDanfe;
	
	@Column(nullable = true)
	private String modeloRtm;

	@Column(nullable = true)
	private String emailCCo;

	@Column(nullable = true)
	private String assunto;

	@Column(nullable = true)
	private String texto;
	
	@Column(nullable = true)
	private String valorrecebido;
	
	@Column
	private Integer cancelamentoforadoprazo = 0;
	
	// Like `cancelamentoagendado` and `cancelamentoforadoprazo`, this defaults to 0 only when the
	// no-argument constructor is used.
	@Column(nullable = true, columnDefinition = "int default 0")
	private Integer referenciada = 0;
	
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date dtcadastro;
	
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	private Date dtautorizacao;
	
	// These capitalized fields get column names from the field names as written. Their accessors
	// use a different case, and `VersaoAplicativo` is reached through `getVersao`/`setVersao`.
	@Column(length = 44, nullable = true)
	private String ChaveNotaReferenciada;
	
	@Column(nullable = true)
	private String Orgao;
	
	@Column(nullable = true)
	private String VersaoAplicativo;
	
	@Column(nullable = true)
	private String Autor;
	
	// This field has no `@Column` but is not transient. Under field access JPA still persists it
	// with default column settings.
	private String xmlDestinatario;
	
	// Assigns every column except `cnpj` and `chavenotapendente`. Date and default-valued fields
	// are taken as given, so a null `dtcadastro` here is not replaced with the current time the
	// way `setDtcadastro` would.
	public TspdNFCe(String chave, TspdSituacao situacao, TspdSituacao situacaoedoc, String serie, String nnf,
			String modoentrada, String nprotenvio, String xmotivo, Date dtemissao, Date dtcontingencia,
			char[] xmlenvio, String ambiente, String cstat, String digestvalue, Integer sincronizadoedoc,
			Integer quantidaderecuperacao, String cnf, String justificativacancelamento, String valortroco, 
			Integer pendenciaresolvida, String emaildestinatario, String impressora, String qtdeCopiasDanfe,
			String modeloRtm, String emailCCo, String assunto, String texto, String valorrecebido,
			Integer cancelamentoforadoprazo, Integer referenciada, Date dtcadastro, Date dtautorizacao,
			String chaveNotaReferenciada, String orgao, String versaoAplicativo, String autor) {
		
		this.chave = chave;
		this.situacao = situacao;
		this.situacaoedoc = situacaoedoc;
		this.serie = serie;
		this.nnf = nnf;
		this.modoentrada = modoentrada;
		this.nprotenvio = nprotenvio;
		this.xmotivo = xmotivo;
		this.dtemissao = dtemissao;
		this.xmlenvio = xmlenvio;
		this.ambiente = ambiente;
		this.cstat = cstat;
		this.digestvalue = digestvalue;
		this.dtcontingencia = dtcontingencia;
		this.sincronizadoedoc = sincronizadoedoc;
		this.quantidaderecuperacao = quantidaderecuperacao;
		this.cnf = cnf;
		this.justificativacancelamento = justificativacancelamento;
		this.valortroco = valortroco;
		this.pendenciaresolvida = pendenciaresolvida;
		this.emaildestinatario = emaildestinatario;
		this.impressora = impressora;
		this.qtdeCopiasDanfe = qtdeCopiasDanfe;
		this.modeloRtm = modeloRtm;
		this.emailCCo = emailCCo;
		this.assunto = assunto;
		this.texto = texto;
		this.valorrecebido = valorrecebido;
		// This setter only assigns the value, so its effect is the same as direct assignment.
		setCancelamentoforadoprazo(cancelamentoforadoprazo);
		this.referenciada = referenciada;
		this.dtcadastro = dtcadastro;
		// The date is assigned directly here. The public setter only accepts a string to parse, so
		// this constructor is the only way to store an existing `Date`.
		this.dtautorizacao = dtautorizacao;
		this.ChaveNotaReferenciada = chaveNotaReferenciada;
		this.Orgao = orgao;
		this.VersaoAplicativo = versaoAplicativo;
		this.Autor = autor;
	}

	public TspdNFCe(){}

	public String getNnf() {
		return this.nnf;
	}
	
	public void setNnf(String nnf) {
		this.nnf = nnf;
	}
	
	// Returns the same `Integer` as `getSincronizadoedoc`, despite the boolean-style name, and may
	// be null on an entity built with the no-argument constructor.
	public Integer isSincronizadoedoc() {
		return sincronizadoedoc;
	}
	
	public void setSincronizadoedoc(Integer sincronizadoedoc) {
		this.sincronizadoedoc = sincronizadoedoc;
	}
	
	public Date getDtcontingencia() {
		return dtcontingencia;
	}
	
	public void setDtcontingencia(Date dtcontingencia) {
		this.dtcontingencia = dtcontingencia;
	}
	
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

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getModoentrada() {
		return modoentrada;
	}

	public void setModoentrada(String modoentrada) {
		this.modoentrada = modoentrada;
	}

	public String getXmotivo() {
		return xmotivo;
	}

	public void setXmotivo(String xmotivo) {
		this.xmotivo = xmotivo;
	}

	public Date getDtemissao() {
		return dtemissao;
	}

	public void setDtemissao(Date dtemissao) {
		this.dtemissao = dtemissao;
	}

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
	
	public String getChavenotapendente() {
		return chavenotapendente;
	}
	
	public void setChavenotapendente(String chavenotapendente) {
		this.chavenotapendente = chavenotapendente;
	}
	
	public Integer getSincronizadoedoc() {
		return sincronizadoedoc;
	}
	
	public String getNprotenvio() {
		return nprotenvio;
	}
	
	public void setNprotenvio(String nprotenvio) {
		this.nprotenvio = nprotenvio;
	}
	
	public Integer getQuantidaderecuperacao() {
		return quantidaderecuperacao;
	}

	public void setQuantidaderecuperacao(Integer quantidaderecuperacao) {
		this.quantidaderecuperacao = quantidaderecuperacao;
	}

	public TspdSituacao getSituacaoedoc() {
		return situacaoedoc;
	}

	public void setSituacaoedoc(TspdSituacao situacaoedoc) {
		this.situacaoedoc = situacaoedoc;
	}

	public String getCNf() {
		return cnf;
	}

	public void setCNf(String cnf) {
		this.cnf = cnf;
	}

	public String getJustificativaCancelamento() {
		return justificativacancelamento;
	}

	public void setJustificativaCancelamento(String justificativacancelamento) {
		this.justificativacancelamento = justificativacancelamento;
	}

	public String getValorTroco() {
		return valortroco;
	}

	public void setValorTroco(String valortroco) {
		this.valortroco = valortroco;
	}

	public Integer getPendenciaresolvida() {
		return pendenciaresolvida;
	}

	public void setPendenciaresolvida(Integer pendenciaresolvida) {
		this.pendenciaresolvida = pendenciaresolvida;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public Integer getCancelamentoagendado() {
		return cancelamentoagendado;
	}

	public void setCancelamentoagendado(Integer cancelamentoagendado) {
		this.cancelamentoagendado = cancelamentoagendado;
	}

	public char[] getXmlTagManager() {
		return xmlTagManager;
	}

	public void setXmlTagManager(char[] xmlTagManager) {
		this.xmlTagManager = xmlTagManager;
	}

	public String getEmaildestinatario() {
		return emaildestinatario;
	}

	public void setEmaildestinatario(String emaildestinatario) {
		this.emaildestinatario = emaildestinatario;
	}

	public String getImpressora() {
		return impressora;
	}

	public void setImpressora(String impressora) {
		this.impressora = impressora;
	}

	public String getQtdeCopiasDanfe() {
		return qtdeCopiasDanfe;
	}

	public void setQtdeCopiasDanfe(String qtdeCopiasDanfe) {
		this.qtdeCopiasDanfe = qtdeCopiasDanfe;
	}

	public String getModeloRtm() {
		return modeloRtm;
	}

	public void setModeloRtm(String modeloRtm) {
		this.modeloRtm = modeloRtm;
	}
	
	public String getEmailCCo() {
		return emailCCo;
	}

	public void setEmailCCo(String emailCCo) {
		this.emailCCo = emailCCo;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getValorRecebido() {
		return valorrecebido;
	}

	public void setValorRecebido(String valorrecebido) {
		this.valorrecebido = valorrecebido;
	}
	
	public Integer getCancelamentoforadoprazo() {
		return cancelamentoforadoprazo;
	}

	public void setCancelamentoforadoprazo(Integer cancelamentoforadoprazo) {
		this.cancelamentoforadoprazo = cancelamentoforadoprazo;
	}

	public Integer getReferenciada() {
		return referenciada;
	}

	public void setReferenciada(Integer referenciada) {
		this.referenciada = referenciada;
	}
	
	public Date getDtcadastro() {
		return dtcadastro;
	}

	// A null argument is replaced by the current date-time: the string from
	// `getCurrentDateTimeSemFuso` is converted through `xmlDateToDate`. Any non-null date is
	// stored unchanged.
	public void setDtcadastro(Date dtcadastro) {
		if (dtcadastro == null) {
			this.dtcadastro = TspdUtils.xmlDateToDate(TspdUtils.getCurrentDateTimeSemFuso());
		} else {
			this.dtcadastro = dtcadastro;
		}
	}

	public Date getDtautorizacao() {
		return dtautorizacao;
	}

	// Accepts a text timestamp instead of a `Date`, unlike the constructor and getter.
	public void setDtautorizacao(String dtautorizacao) {
		// A new formatter is built on each call. `SimpleDateFormat` keeps mutable parse state, so
		// it is not shared between calls.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			// Each hyphen becomes a slash, so "dd-MM-yyyy HH:mm:ss" and "dd/MM/yyyy HH:mm:ss" both
			// parse with one pattern. Parsing starts at the beginning and may ignore trailing
			// text.
			this.dtautorizacao = simpleDateFormat.parse(dtautorizacao.replaceAll("-", "/"));
		} catch (Exception e) {
			// Every failure is caught, including a null argument (which throws
			// `NullPointerException` at `replaceAll`) and a `ParseException`. It is rethrown as
			// the utilities exception tagged with `TspdUtils`' simple name, and the field keeps
			// its previous value.
			throw new EspdNeverStopUtilsException(
					TspdConstMessages.UTILS_ERRO_PARSEAR_DATA, TspdUtils.class.getSimpleName(), e.getMessage());
		}
	}

	public String getXmlDestinatario() {
		return xmlDestinatario;
	}

	public void setXmlDestinatario(String xmlDestinatario) {
		this.xmlDestinatario = xmlDestinatario;
	}

	public String getChaveNotaReferenciada() {
		return ChaveNotaReferenciada;
	}

	public void setChaveNotaReferenciada(String chaveNotaReferenciada) {
		this.ChaveNotaReferenciada = chaveNotaReferenciada;
	}

	public String getOrgao() {
		return Orgao;
	}

	public void setOrgao(String orgao) {
		this.Orgao = orgao;
	}

	// Reads the `VersaoAplicativo` column under a shorter accessor name.
	public String getVersao() {
		return VersaoAplicativo;
	}

	public void setVersao(String versao) {
		this.VersaoAplicativo = versao;
	}

	public String getAutor() {
		return Autor;
	}

	public void setAutor(String autor) {
		this.Autor = autor;
	}

}
