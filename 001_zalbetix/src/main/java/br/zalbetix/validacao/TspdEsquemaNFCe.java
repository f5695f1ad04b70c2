/*
 * Resolves the path of the XSD file used to validate NFC-e XML. getEsquema stores the requested
 * validation kind in a static field. trataArquivoEsquema then reads the schema version from
 * TspdConfigEdoc and calls one per-version method. That method joins ROOTRESOURCES, FOLDER, a
 * subfolder from getVersaoEsquema and the file name through TspdUtils.formatPath. The static field
 * is shared by every caller and is read later in the same call, so getEsquema has to set it before
 * any per-version method runs.
 */
package br.zalbetix.validacao;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.utils.TspdUtils;

public class TspdEsquemaNFCe {
	
	private static final String	FOLDER			= "schema/nfce/";
	/**
	 * The four PL_008 constants name the same 3.10 file, and all four versions map to the vm50b
	 * subfolder, so they resolve to one identical path; only PL_009 differs.
	 */
	private static final String	PL_008g			= "NFe_v3.10.xsd";
	private static final String	PL_008h			= "NFe_v3.10.xsd";
	private static final String	PL_008i			= "NFe_v3.10.xsd";
	private static final String	PL_008i1		= "NFe_v3.10.xsd";
	private static final String	PL_009 			= "NFe_v4.00.xsd";
	/**
	 * Set on each getEsquema call; a null value makes the switch in the per-version methods throw
	 * NullPointerException.
	 */
	private static TspdTipoValidacao tipoValidacao;

	public TspdEsquemaNFCe( ) {
		super( );
	}
	
	public static String getEsquema( TspdTipoValidacao tipoValidacao ) {
		TspdEsquemaNFCe.tipoValidacao = tipoValidacao;
		return getArquivoEsquema( );
	}
	
	/**
	 * Versions pl_008g to pl_008i1 map to vm50b, while pl_009 and any unlisted version map to
	 * vm60.
	 */
	private static String getVersaoEsquema( ) {
		switch( TspdConfigEdoc.getVersaoEsquema( ) ) {
			case pl_008g :
				return "vm50b";
				
			case pl_008h :
				return "vm50b";
				
			case pl_008i:
				return "vm50b";
				
			case pl_008i1:
				return "vm50b";
				
			case pl_009:
				return "vm60";
			default:
				break;
		}
		return "vm60";
	}
	
	private static String getArquivoEsquema( ) {
		return trataArquivoEsquema( );
	}

	/**
	 * An unlisted version falls out of the switch and gets the PL_009 path; for example, pl_009
	 * with ENVIO yields formatPath(ROOTRESOURCES, "schema/nfce/", "vm60", "NFe_v4.00.xsd").
	 */
	private static String trataArquivoEsquema( ) {
		switch( TspdConfigEdoc.getVersaoEsquema( ) ) {
			case pl_008g :
				return getArquivoEsquema_PLG_008g( );
				
			case pl_008h :
				return getArquivoEsquema_PLG_008h( );
				
			case pl_008i:
				return getArquivoEsquema_PLG_008i( );
				
			case pl_008i1:
				return getArquivoEsquema_PLG_008i1( );
		
			case pl_009:
				return getArquivoEsquema_PLG_009( );			
		}
		
		return getArquivoEsquema_PLG_009( );
	}
	
	/**
	 * ENVIO, CANCELAR and any other kind all return the same path, so the switch does not change
	 * the result here or in the per-version methods below.
	 */
	private static String getArquivoEsquema_PLG_008g( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008g );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008g );
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008g );
	}

	private static String getArquivoEsquema_PLG_008h( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008h );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008h );
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008h );
	}
	
	private static String getArquivoEsquema_PLG_008i( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i );
			default:
				break;
		}
		
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i );
	}
	
	private static String getArquivoEsquema_PLG_008i1( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i1 );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i1 );
			default:
				break;
		}
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_008i1 );
	}
	
	private static String getArquivoEsquema_PLG_009( ) {
		switch( tipoValidacao ) {
			case ENVIO :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_009 );
			
			case CANCELAR :
				return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_009 );
			default:
				break;
		}
		return TspdUtils.formatPath( TspdConfiguracao.ROOTRESOURCES, FOLDER, getVersaoEsquema( ), PL_009 );
	}
}
