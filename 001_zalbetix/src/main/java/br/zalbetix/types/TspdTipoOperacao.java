/*
 * Two operation kinds whose toString returns the same text as the constant name.
 */
package br.zalbetix.types;

public enum TspdTipoOperacao {	
	CONSULTA("CONSULTA"),
	ATUALIZA("ATUALIZA");
	
	private String descricao;
	
	TspdTipoOperacao(String descricao){
		this.descricao = descricao;
	}
	
	@Override
	public String toString() {
		return this.descricao;
	}
}
