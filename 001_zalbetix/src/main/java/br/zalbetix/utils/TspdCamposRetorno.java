/*
 * Lazily created singleton whose list of strings lives in a static field, so every caller sees the
 * same list until setCamposRetorno replaces it; the empty list is created only along with the
 * first instance.
 */
package br.zalbetix.utils;

import java.util.ArrayList;
import java.util.List;

public class TspdCamposRetorno {
	
	private static TspdCamposRetorno INSTANCE;
	
	private TspdCamposRetorno() {}
	
	private static List<String> camposRetorno;
	
	public static TspdCamposRetorno getInstance() {
		if(INSTANCE == null){
			INSTANCE = new TspdCamposRetorno();
			TspdCamposRetorno.camposRetorno = new ArrayList<>();
		}		
		
		return INSTANCE;
	}
	
	public List<String> getCamposRetorno() {
		return TspdCamposRetorno.camposRetorno;
	}
	
	public void setCamposRetorno(List<String> campos) {
		TspdCamposRetorno.camposRetorno = campos;
	}	
	
}
