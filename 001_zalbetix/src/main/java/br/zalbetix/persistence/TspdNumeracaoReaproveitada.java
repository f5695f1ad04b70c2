/*
 * Maps one stored CNPJ, série and número triple as a JPA entity, and inherits validate so the Bean
 * Validation constraints below come back as their message strings.
 */
package br.zalbetix.persistence;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

@Entity
@Table(name = "TspdNumeracaoReaproveitada")
public class TspdNumeracaoReaproveitada extends TspdValidatable {

	@Id
	@GeneratedValue
	private Integer handle = 0;
	@Size(min = 14, max = 14, message = "CNPJ deve ter 14 dígitos")
	@Column(length = 14)
	private String cnpj;
	@NotNull(message = "Série não pode ser nulo")
	@Column(length = 3)
	private Integer serie;
	@NotNull(message = "Número não pode ser nulo")
	@Column
	private Integer numero;

	public TspdNumeracaoReaproveitada() {
	}

	public TspdNumeracaoReaproveitada(String cnpj, Integer serie, Integer numero) {
		this.cnpj = cnpj;
		this.serie = serie;
		this.numero = numero;
	}

	public Integer getHandle() {
		return this.handle;
	}

	public void setHandle(Integer handle) {
		this.handle = handle;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public Integer getSerie() {
		return this.serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getNumero() {
		return this.numero;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}
}
