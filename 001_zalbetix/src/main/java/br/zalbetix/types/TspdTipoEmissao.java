/*
 * Emission types with a two-way mapping to numeric codes: NORMAL is 1, FSDA is 5 and
 * CONTINGENCIAOFFLINE is 9.
 */
package br.zalbetix.types;

import br.zalbetix.exceptions.EspdNeverstopTipoEmissaoInvalidoException;

public enum TspdTipoEmissao {
	
	NORMAL("NORMAL"),
	CONTINGENCIAOFFLINE("CONTINGENCIAOFFLINE"),
	FSDA("FSDA");
	
	private String descricao;
	
	TspdTipoEmissao(String descricao){
		this.descricao = descricao;
	}
	
	@Override
	public String toString() {
		return this.descricao;
	}
        
    /**
     * The switch covers all three constants, so the trailing throw is reached only when a constant
     * has no case.
     */
    public int toInteger() {
		switch(this) {
			case NORMAL: return 1;
			case CONTINGENCIAOFFLINE: return 9;
			case FSDA: return 5;
		}
		
		throw new EspdNeverstopTipoEmissaoInvalidoException(TspdConstMessages.TIPO_EMISSAO_INVALIDO , this.getClass().getSimpleName(), this);
    }
    
    /**
     * This int overload sits beside the generated valueOf(String). An unknown code such as 2
     * throws instead of returning null.
     */
    public static TspdTipoEmissao valueOf(int tpEmis) {
		switch (tpEmis) {
			case 1: return NORMAL;
			case 9: return CONTINGENCIAOFFLINE;
			case 5: return FSDA;
		}
    	
	    throw new EspdNeverstopTipoEmissaoInvalidoException(TspdConstMessages.TIPO_EMISSAO_INVALIDO , TspdTipoEmissao.class.getSimpleName(), tpEmis);
    }

    public static String intToStr(int tpEmis) {
        return TspdTipoEmissao.valueOf(tpEmis).toString();
    }

    /**
     * Parses the text as an integer first, so "9" gives "CONTINGENCIAOFFLINE", while non-numeric
     * text throws NumberFormatException.
     */
    public static String codeToStr(String tpEmis) {
        return TspdTipoEmissao.valueOf(Integer.valueOf(tpEmis).intValue()).toString();
    }
}
