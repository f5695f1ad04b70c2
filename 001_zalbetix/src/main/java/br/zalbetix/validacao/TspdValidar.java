/*
 * Routes a document's XML to its validator, always as an ENVIO check; MFE yields an empty string,
 * and a null document throws NullPointerException.
 */
package br.zalbetix.validacao;

public class TspdValidar {
	
	public static String validar( String xml, TspdTipoDocumento documento ) {
		
		switch( documento ) {
		case NFCE :
			return new TspdValidarEsquemaNFCe().validar( xml, TspdTipoValidacao.ENVIO );
		
		case SAT :
			return new TspdValidarEsquemaSat().validar( xml, TspdTipoValidacao.ENVIO );
			
			default :
				break;
		}
		
		return "";
		
		
	}

}
