/*
 * Kind of schema check, used to pick an XSD file per version.
 */
package br.zalbetix.validacao;

public enum TspdTipoValidacao {
	
	STATUS
,	ENVIO
,	CANCELAR
	
}
