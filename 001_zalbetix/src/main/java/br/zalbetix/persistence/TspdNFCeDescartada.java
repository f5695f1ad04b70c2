/*
 * Stores a discarded NFC-e as its own row, under a generated numeric id instead of the access key.
 * The copy constructor takes a fixed set of identifying fields, the sent XML and the last status
 * from a `TspdNFCe`. Because the key is not the primary key, the same access key can be recorded
 * more than once, and the key index serves lookups.
 */
package br.zalbetix.persistence;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(appliesTo = "TspdNFCeDescartada", indexes = {
		@Index(name = "idx_TspdNFCeDescartada_chave", columnNames = { "chave" }) })
public class TspdNFCeDescartada extends TspdValidatable{

	// Left null by both constructors so the database identity column assigns it on insert.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long handle;
	
	@Column(length = 44)
	@Size(min = 44, max = 44, message = "Chave deve ter 44 dígitos")
	private String chave;

	@Column(length = 600)
	private String xmotivo;
	
	@Column
	private String cstat;
	
	// The column is named after the emission date, and the copy constructor fills it with the
	// NFC-e's emission date. The accessors `getDtdescarte` and `setDtdescarte` expose it under the
	// discard name.
	@Column
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull(message = "Data de descarte não pode ser nulo")
	private Date dtemissao;
	
	@Column(columnDefinition = "clob")
	@NotEmpty(message = "Xml de envio não pode ser vazio")
	private char[] xmlenvio;
	
	@Column
	private String modoentrada;

	@Column
	@NotEmpty(message = "cNF não pode ser vazio")
	private String cnf;
	
	@Column
	@NotEmpty(message = "nNf não pode ser vazio")
	private String nnf;
	
	@Column
	@NotEmpty(message = "serie não pode ser vazio")
	private String serie;
	
	@Column
	private String cnpj;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getXmotivo() {
		return xmotivo;
	}

	public void setXmotivo(String xmotivo) {
		this.xmotivo = xmotivo;
	}

	public Date getDtdescarte() {
		return dtemissao;
	}

	public void setDtdescarte(Date dtemissao) {
		this.dtemissao = dtemissao;
	}

	public char[] getXmlenvio() {
		return xmlenvio;
	}

	public void setXmlenvio(char[] xmlenvio) {
		this.xmlenvio = xmlenvio;
	}

	public String getModoentrada() {
		return modoentrada;
	}

	public void setModoentrada(String modoentrada) {
		this.modoentrada = modoentrada;
	}

	public String getCnf() {
		return cnf;
	}

	public void setCnf(String cnf) {
		this.cnf = cnf;
	}

	public String getNnf() {
		return nnf;
	}

	public void setNnf(String nnf) {
		this.nnf = nnf;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public Long getHandle() {
		return handle;
	}

	public void setHandle(Long handle) {
		this.handle = handle;
	}

	public String getCstat() {
		return cstat;
	}

	public void setCstat(String cstat) {
		this.cstat = cstat;
	}
	
	// Copies ten fields from the given entity, which must not be null. Fields such as `cnf` are
	// optional on `TspdNFCe` but `@NotEmpty` here, so a source missing them produces a record that
	// fails validation.
	public TspdNFCeDescartada(TspdNFCe nfce){
		this.chave = nfce.getChave();
		this.cnf = nfce.getCNf();
		this.cnpj = nfce.getCnpj();
		this.cstat = nfce.getCstat();
		this.dtemissao = nfce.getDtemissao();
		this.modoentrada = nfce.getModoentrada();
		this.nnf = nfce.getNnf();
		this.serie = nfce.getSerie();
		// The array reference is shared, not copied, so both entities see any later change to its
		// contents.
		this.xmlenvio = nfce.getXmlenvio();
		this.xmotivo = nfce.getXmotivo();
	}

	public TspdNFCeDescartada(){}
}
