/*
 * Validates NFC-e XML against the schema path from TspdEsquemaNFCe using the inherited
 * validateXml, converting any exception into EspdNeverStopValidacaoEsquemaException carrying the
 * original message.
 */
package br.zalbetix.validacao;

import br.zalbetix.exceptions.EspdNeverStopValidacaoEsquemaException;
import br.zalbetix.types.TspdConstMessages;

public class TspdValidarEsquemaNFCe extends TspdValidacaoAbstrata implements TspdValidarEsquema {
	
	public TspdValidarEsquemaNFCe( ) {
		super( );
	}
	
	public String validar( String xml, TspdTipoValidacao tipoValidacao ) {
		
		try {
			
			return validateXml( xml, getEsquema( tipoValidacao ) );			
			
		} catch( Exception e) {
			
			throw new EspdNeverStopValidacaoEsquemaException( TspdConstMessages.ERRO_VALIDACAO_ESQUEMA, TspdValidarEsquemaSat.class.getSimpleName( ), e.getMessage( ) );
		}
	}

	/**
	 * Delegates to the static resolver, which also overwrites its shared validation-kind field.
	 */
	public String getEsquema( TspdTipoValidacao tipoValidacao ) {
		return TspdEsquemaNFCe.getEsquema( tipoValidacao );
	}
}
