/*
 * Holds one dictionary entry: its name, the dataset it belongs to, its node type, the required,
 * visible and empty-tag flags, and an optional size. TspdDictionary fills it from the XML
 * attributes through the setters.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdNodeType;

public class TspdDictionaryField {
	private String nome;
	private String dataset;
	private TspdNodeType tipoNode;
	/**
	 * The flags start false, so a field is only required, visible or allowed as an empty tag when
	 * the dictionary sets it.
	 */
	private Boolean requerido = false;
	private Boolean visivel = false;
	private Boolean tagVazia = false;
	/**
	 * Stays null when the entry has no tamanho attribute.
	 */
	private Integer tamanho;

	public final Boolean getTagVazia() {
		return tagVazia;
	}

	public final void setTagVazia(Boolean tagVazia) {
		this.tagVazia = tagVazia;
	}

	public final String getNome() {
		return nome;
	}

	public final void setNome(String nome) {
		this.nome = nome;
	}

	public final Boolean getRequerido() {
		return requerido;
	}

	public final void setRequerido(Boolean requerido) {
		this.requerido = requerido;
	}

	public final TspdNodeType getTipoNode() {
		return tipoNode;
	}

	public final void setTipoNode(TspdNodeType tipoNode) {
		this.tipoNode = tipoNode;
	}

	public final Boolean getVisivel() {
		return visivel;
	}

	public final void setVisivel(Boolean visivel) {
		this.visivel = visivel;
	}

	public final String getDataset() {
		return dataset;
	}

	public final void setDataset(String dataset) {
		this.dataset = dataset;
	}

	public final Integer getTamanho() {
		return tamanho;
	}

	public final void setTamanho(Integer tamanho) {
		this.tamanho = tamanho;
	}

}
