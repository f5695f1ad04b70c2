/*
 * JPA entity keyed by a 14-character CNPJ that stores a last-verification date string and a hash
 * built from the two. The hash is computed through TspdValidaLicencaCFeSat.incriptarLicenca
 * whenever the setter receives a value of 24 characters or fewer.
 */
package br.zalbetix.persistence;

import br.zalbetix.main.TspdValidaLicencaCFeSat;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.validator.constraints.NotEmpty;

@Entity
@Table(appliesTo = "TspdCFeSatLicenca", indexes = { @Index(name = "idx_tspdCFeSatLicenca_cnpj", columnNames = { "cnpj", "dtultimaverificacao", "hashcnpjdata" }) })
public class TspdCFeSatLicenca extends TspdValidatable {
	
	@Id
	@Column(length = 14)
	@Size(min = 14, max = 14, message = "CNPJ deve conter 14 dígitos")
	private String cnpj;
	
	@Column(length = 14)
	@NotNull(message = "Data da ultima verificação de licensa não pode ser nulo")
	private String dtultimaverificacao;
	
	@Column
	@NotEmpty(message = "Hash da licensa não pode ser vazia")
	private String hashcnpjdata;

	// Concatenates cnpj and the date before passing the result to the setter. A 14-digit cnpj
	// leaves room for at most 10 date characters before the combined length exceeds 24 and the
	// value is stored as given. A null date throws NullPointerException.
	public TspdCFeSatLicenca(String cnpj, String dtultimaverificacao, byte[] licencaBytes) {
		this.cnpj = cnpj;
		this.dtultimaverificacao = dtultimaverificacao;
		setHashcnpjdata(this.cnpj + this.dtultimaverificacao.toString());
	}
	
	public TspdCFeSatLicenca() {}
	
	// Sets only cnpj, leaving the two required fields null.
	public TspdCFeSatLicenca(String cnpjdados) {
		this.cnpj = cnpjdados;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getDtultimaverificacao() {
		return dtultimaverificacao;
	}

	public void setDtultimaverificacao(String dtultimaverificacao) {
		this.dtultimaverificacao = dtultimaverificacao;
	}

	public String getHashcnpjdata() {
		return hashcnpjdata;
	}

	// A null argument throws NullPointerException on length(); rows loaded by JPA bypass this
	// setter because access is field-based.
	public void setHashcnpjdata(String hashcnpjdata) {
		// short values are raw cnpj+date and still need encrypting; longer ones are already hashed
		if(hashcnpjdata.length() <= 24) {
			this.hashcnpjdata = TspdValidaLicencaCFeSat.incriptarLicenca(hashcnpjdata);
		} else {
			this.hashcnpjdata = hashcnpjdata;
		}
	}

}
