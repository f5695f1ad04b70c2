/*
 * Names the two XML node kinds with Portuguese labels and converts a label back to its constant.
 */
package br.zalbetix.types;

import br.zalbetix.exceptions.EspdNeverstopTipoNodeInvalidoException;

/** 
* @Projeto: Neverstop
*/
public enum TspdNodeType {	
	element("elemento"),
	attribute("atributo");
	
	private String nome;
	private static final String CLASS_NAME = TspdNodeType.class.getName();
	
	TspdNodeType(String nome){
		this.nome = nome;
	}
	
	@Override
	public String toString() {
		return this.nome;
	}

	/**
	 * Compares the text against the label, not the constant name, and ignores case: "Atributo"
	 * gives attribute, while "attribute" throws. A null argument throws with "Nulo" as the detail.
	 */
	public static TspdNodeType getEnumByName(String name){
		if(name == null)
			throw new EspdNeverstopTipoNodeInvalidoException(TspdConstMessages.ERRO_NODE_TYPE_INVALIDO, CLASS_NAME, "Nulo");
		
		for(TspdNodeType enumTipo : TspdNodeType.values())
			if(name.equalsIgnoreCase(enumTipo.toString()))
				return enumTipo;
			
		throw new EspdNeverstopTipoNodeInvalidoException(TspdConstMessages.ERRO_NODE_TYPE_INVALIDO, CLASS_NAME, name);
		
	}
}
