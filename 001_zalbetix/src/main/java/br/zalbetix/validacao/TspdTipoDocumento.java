/*
 * Kinds of fiscal document; TspdValidar returns an empty string for MFE.
 */
package br.zalbetix.validacao;

public enum TspdTipoDocumento {
	
NFCE, SAT, MFE;	
	
}
