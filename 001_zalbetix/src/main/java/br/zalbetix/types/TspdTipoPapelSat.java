/*
 * A single paper width option. The underscore prefix makes 80MM a valid identifier, and toString
 * gives "80mm".
 */
package br.zalbetix.types;

public enum TspdTipoPapelSat{
	_80MM("80mm");
	
	private String descricao;
	
	TspdTipoPapelSat(String descricao){
		this.descricao = descricao;
	}
	
	@Override
	public String toString() {
		return this.descricao;
	}
}
