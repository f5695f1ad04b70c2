/*
 * Paper size choices whose toString returns the same text as each constant's name.
 */
package br.zalbetix.types;

public enum TspdPaperName {
	PADRAO("PADRAO"),
	A4("A4"),
	PADRAO_58MM("PADRAO_58MM");
	
	private String descricao;
	
	TspdPaperName(String descricao){
		this.descricao = descricao;
	}
	
	@Override
	public String toString() {
		return this.descricao;
	}
}
