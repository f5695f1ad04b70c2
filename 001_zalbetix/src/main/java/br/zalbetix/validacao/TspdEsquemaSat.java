/*
 * Resolves the path of the XSD file used to validate SAT XML. getEsquema stores the requested
 * validation kind in a static field, and trataArquivoEsquema picks a per-version method from the
 * version in TspdConfigSat. That method chooses a file by kind and joins ROOTRESOURCES, FOLDER,
 * the version folder from getVersaoEsquema and the file name through TspdUtils.formatPath. The
 * static field is shared by every caller, and getEsquema must set it before a per-version method
 * reads it.
 */
package br.zalbetix.validacao;

import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.utils.TspdUtils;

public class TspdEsquemaSat {

	private static final String FOLDER				= "schema/sat";
	
	/**
	 * The send file name is the same in every version; only the version folder tells them apart.
	 */
	private static final String ENVIO_V006			= "EnviarDadosVenda.xsd";
	private static final String CANCELAR_V006		= "CfeCancelamento_0006ER2114_V1.1.xsd";
	private static final String STATUS_V006			= "CfeStatus_0006ER2114_V1.1.xsd";
	
	private static final String ENVIO_V007			= "EnviarDadosVenda.xsd";
	private static final String CANCELAR_V007		= "CfeCancelamento_0007.xsd";
	private static final String STATUS_V007			= "CfeStatus_0007.xsd";
	
	private static final String ENVIO_V008			= "EnviarDadosVenda.xsd";
	private static final String CANCELAR_V008		= "CfeCancelamento_0009.xsd";
	private static final String STATUS_V008			= "CfeStatus_0008.xsd";

	private static TspdTipoValidacao tipoValidacao;
	
	public TspdEsquemaSat( ) {
		super( );
	}
	
	public static String getEsquema( TspdTipoValidacao tipoValidacao ) {
		TspdEsquemaSat.tipoValidacao = tipoValidacao;
		
		return getArquivoEsquema( );
	}
	
	/**
	 * ve0006, ve0007 and ve0008 map to 00.06, 00.07 and 00.08; any other version falls through to
	 * 00.07, matching the V007 fallback in trataArquivoEsquema.
	 */
	private static String getVersaoEsquema( ) {
		
		switch( TspdConfigSat.getVersaoEsquemaSat( ) ) {
		
			case ve0006 :
				return "00.06";
				
			case ve0007 :
				return "00.07";
				
			case ve0008 :
				return "00.08";
		}
		
		return "00.07";
	}
	
	private static String getArquivoEsquema( ) {
		
		return trataArquivoEsquema( );
	}
	
	/**
	 * An unlisted version uses the V007 files, and getVersaoEsquema also gives it the 00.07
	 * folder, so the file and folder stay consistent.
	 */
	private static String trataArquivoEsquema( ) {
		
		switch( TspdConfigSat.getVersaoEsquemaSat( ) ) {
		
			case ve0006:
			
				return getArquivoEsquemaV006( );
			
			case ve0007:
				return getArquivoEsquemaV007( );
			
			case ve0008 :
				return getArquivoEsquemaV008( );
			
			default:
				break;
		}
		
		return getArquivoEsquemaV007( );
	}
	
	/**
	 * Each of the three kinds gets its own file. The enum shown has only these three values, so
	 * the final send-file return is reached only if more values are added.
	 */
	private static String getArquivoEsquemaV006( ) {
		
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V006 );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), CANCELAR_V006 );
				
			case STATUS :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), STATUS_V006 );
				
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V006 );
	}
	
	private static String getArquivoEsquemaV007( ) {
		
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V007 );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), CANCELAR_V007 );
				
			case STATUS :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), STATUS_V007 );
				
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V007 );
	}
	
	/**
	 * For example, ve0008 with CANCELAR yields formatPath(ROOTRESOURCES, "schema/sat", "00.08",
	 * "CfeCancelamento_0009.xsd").
	 */
	private static String getArquivoEsquemaV008( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V008 );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), CANCELAR_V008 );
				
			case STATUS :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), STATUS_V008 );
				
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), ENVIO_V008 );
	}
}
