/*
 * SAT schema versions, with a lookup from version text to constant.
 */
package br.zalbetix.types;

public enum TspdVersaoEsquemaSat {
	ve0006("ve0006"),
	ve0007("ve0007"),
	ve0008("ve0008");
	
	private String descricao;
	
	TspdVersaoEsquemaSat(String descricao){
		this.descricao = descricao;
	}
	
	@Override
	public String toString() {
		return this.descricao;
	}
	
	/**
	 * Trims the text and ignores case before comparing, so " 0.07 " gives ve0007. Any text other
	 * than 0.06 or 0.07 gives ve0008, and a null argument throws on trim.
	 */
	public static TspdVersaoEsquemaSat getVersao(String version){		
		if(version.trim().equalsIgnoreCase("0.06"))
				return ve0006;
		else if(version.trim().equalsIgnoreCase("0.07"))
				return ve0007;
		else 
				return ve0008;
	}	
}
