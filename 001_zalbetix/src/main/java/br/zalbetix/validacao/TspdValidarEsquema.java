/*
 * Contract for validators: validar checks XML against the schema that getEsquema resolves.
 */
package br.zalbetix.validacao;

public interface TspdValidarEsquema {

	public String validar( String xml, TspdTipoValidacao tipoValidacao  );
	
	public String getEsquema( TspdTipoValidacao tipoValidacao );
}
