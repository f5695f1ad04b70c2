/*
 * Keeps the print settings as static fields shared by the whole process, and looks up query URLs
 * for a key and environment. loadConfig reads each NEVERSTOP.IMPRESSAO key from a TspdProperties
 * object, applying a default when it is missing, and parses integers, bit flags and enum names.
 * saveConfig writes the current values back under the same keys. getURLSefaz loads the production
 * or homologation INI file, picks a section by the qrCode flag and resolves the key, falling back
 * to a key suffixed with the schema version. Until loadConfig runs, the getters return the field
 * initializers.
 */
package br.zalbetix.configuracao;

import br.zalbetix.constantes.TspdCaminhoRTM;
import br.zalbetix.exceptions.EspdNeverStopArquivoNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopConfigImpressaoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;

import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Declared abstract and holding only static members, so every caller reads and writes one shared
 * set of settings.
 */
public abstract class TspdConfigImpressao{

	/**
	 * Starts as "", but loadConfig falls back to "ImpressaoNS" when the key is absent, so the
	 * initial and loaded defaults differ.
	 */
	private static String 					diretorioDanfce 					= "";
	private static String					nomeImpressora 						= "";
	private static int						quantidadeCopias 					= 1;
	/**
	 * The initializer is IMPRESSORA, while loadConfig's missing-key default is AMBOS.
	 */
	private static TspdModoImpressao		modoImpressao						= TspdModoImpressao.IMPRESSORA;
	private static String					modeloImpressao						= "";
	private static String					idTokenNFCe							= "";
	private static String					tokenNFCe							= "";
	/**
	 * Starts true, but loadConfig's default for a missing key is "false".
	 */
	private static Boolean					exibirDetalhes 						= true;
	private static String 					logotipoEmitente 					= "";
	private static int						margemTopo 							= 0;
	private static int						margemEsquerda						= 0;
	private static TspdPaperName			nomePapel							= TspdPaperName.PADRAO;
	/**
	 * The initializer and loadConfig default are both 48, the lowest value setColunasTxt accepts.
	 */
	private static int						colunasTxt 							= 48;
	private static Boolean					impressaoAutomatica 				= true;
	private static int						quantidadeCopiasContingencia 		= 2;
	private static Boolean					utilizarqrocode200					= true;
	private static Boolean 					ativarQRCodeLateral					= false;
	private static Boolean					ignorarPaginacao					= false;
	
	/**
	 *  Parametros utilizados para impressao ESCPOS
	 */
	private static Boolean					ativaQrCodeLateralESCPOS			= false;
	private static Boolean					imprimirDescAcrescItemESCPOS		= false;
	private static Boolean					imprimirNomeFantasiaESCPOS			= false;
	private static int						tipoImpressaoESCPOS 				= 1;
	private static int						qtdeLinhasPularESCPOS				= 0;
	private static int						alinhamentoTextoESCPOS				= 0;
	private static Boolean 					descItemResumido					= true;
	/**
	 * Neither loadConfig nor saveConfig reads or writes this path, so only setCamimhoRtmESCPOS
	 * changes it, and it returns to TspdCaminhoRTM.caminhoRTMPadrao on each class load.
	 */
	private static String 					CaminhoRtmESCPOS 					= TspdCaminhoRTM.caminhoRTMPadrao;
	private static int                      QtdeEspacoEntreLinhas             = 10;
	private static int                      CodificacaoTexto                  = 2;
	
	
	/**
	 * Replaced on every getURLSefaz call by loadURLSefaz, so it always holds the INI file of the
	 * most recently requested environment.
	 */
	private static Wini 					ini 								= null;
	/**
	 * A free-form paper name stored under the ESCPOS.PAPERNAME key, separate from the nomePapel
	 * enum.
	 */
	private static String 					paperName							= "";

	/**
	 * Fields are assigned top to bottom. Integer.valueOf throws NumberFormatException on
	 * non-numeric text, and an enum valueOf throws IllegalArgumentException on an unknown name. A
	 * bad value therefore stops the load with the earlier fields already updated and the later
	 * ones unchanged.
	 */
	public static void loadConfig(TspdProperties properties){
		TspdConfigImpressao.diretorioDanfce 		= properties.getProperty("NEVERSTOP.IMPRESSAO.DIRETORIODANFCE", "ImpressaoNS");
		TspdConfigImpressao.nomeImpressora 			= properties.getProperty("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA", "");
		TspdConfigImpressao.modeloImpressao 		= properties.getProperty("NEVERSTOP.IMPRESSAO.MODELOIMPRESSAO", "resources/reports/retrato.jasper");
		TspdConfigImpressao.idTokenNFCe 			= properties.getProperty("NEVERSTOP.IMPRESSAO.IDTOKEN", "");
		TspdConfigImpressao.tokenNFCe 				= properties.getProperty("NEVERSTOP.IMPRESSAO.TOKEN", "");
		TspdConfigImpressao.exibirDetalhes 			= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.EXIBIRDETALHES", "false"));
		TspdConfigImpressao.logotipoEmitente 		= properties.getProperty("NEVERSTOP.IMPRESSAO.LOGOTIPOEMITENTE", "");
		TspdConfigImpressao.margemEsquerda 			= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.MARGEMESQUERDA", "0"));
		TspdConfigImpressao.margemTopo 				= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.MARGEMTOPO", "0"));
		TspdConfigImpressao.quantidadeCopias 		= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS", "1"));
		// The value is not upper-cased, unlike NOMEPAPEL below, so the stored text must match the
		// enum constant's case exactly.
		TspdConfigImpressao.modoImpressao 			= TspdModoImpressao.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO", "AMBOS"));
		// The value is upper-cased before the enum lookup, so "padrao" resolves to PADRAO. It goes
		// through setNomePapel rather than a direct assignment.
		TspdConfigImpressao.setNomePapel(TspdPaperName.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.NOMEPAPEL", "PADRAO").toUpperCase()));

		TspdConfigImpressao.impressaoAutomatica		= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA", "1"));
		// Assigned directly, bypassing the 48 to 100 check in setColunasTxt, so a stored value
		// such as 32 is accepted as it is.
		TspdConfigImpressao.colunasTxt				= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO", "48"));
		TspdConfigImpressao.quantidadeCopiasContingencia 	= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA", "2"));
		TspdConfigImpressao.utilizarqrocode200 		= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.UTILIZARQRCODE200", "1"));
		TspdConfigImpressao.ativarQRCodeLateral 	= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.QRCODELATERAL", "0"));
		TspdConfigImpressao.ignorarPaginacao		= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.IGNORARPAGINACAO", "0"));	
		
		TspdConfigImpressao.ativaQrCodeLateralESCPOS 		= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QRCODELATERAL", "0"));
		TspdConfigImpressao.qtdeLinhasPularESCPOS 			= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QTDELINHASPULAR", "0"));
		TspdConfigImpressao.imprimirNomeFantasiaESCPOS 		= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.NOMEFANTASIA", "0"));
		TspdConfigImpressao.imprimirDescAcrescItemESCPOS 	= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.DESCONTOACRESCIMOITEM", "0"));
		TspdConfigImpressao.tipoImpressaoESCPOS 			= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.TIPOIMPRESSAO", "1"));
		TspdConfigImpressao.alinhamentoTextoESCPOS 			= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.ALINHAMENTOTEXTO", "0"));
		TspdConfigImpressao.descItemResumido 				= TspdUtils.convertBitToBoolean(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.DESCRICAOITEMRESUMIDO", "0"));
		TspdConfigImpressao.paperName 						= properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.PAPERNAME", "");	
		TspdConfigImpressao.QtdeEspacoEntreLinhas			= Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QTDEESPACOENTRELINHAS", "10"));	
		// The key is spelled CODIFICAOTEXTO here and in saveConfig, so loading and saving stay
		// paired on that exact name.
		TspdConfigImpressao.CodificacaoTexto			    = Integer.valueOf(properties.getProperty("NEVERSTOP.IMPRESSAO.ESCPOS.CODIFICAOTEXTO", "2"));	
	}

	/**
	 * Writes each field back under the key loadConfig reads it from, using convertBooleanToBit for
	 * flags and String.valueOf for integers, so a save followed by a load restores the same
	 * values. CaminhoRtmESCPOS is not written.
	 */
	public static void saveConfig(TspdProperties properties){
		properties.setProperty("NEVERSTOP.IMPRESSAO.DIRETORIODANFCE", 				diretorioDanfce);
		// Each match of the TspdUtils.backSlashWindows pattern becomes the platform
		// File.separator. quoteReplacement stops a "\" separator from being read as an escape in
		// the replacement text. Only the saved text changes; the field keeps its original value.
		properties.setProperty("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA", 				nomeImpressora.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator)).toString());
		properties.setProperty("NEVERSTOP.IMPRESSAO.MODELOIMPRESSAO", 				modeloImpressao);
		properties.setProperty("NEVERSTOP.IMPRESSAO.IDTOKEN", 						idTokenNFCe);
		properties.setProperty("NEVERSTOP.IMPRESSAO.TOKEN", 						tokenNFCe);
		properties.setProperty("NEVERSTOP.IMPRESSAO.EXIBIRDETALHES", 				TspdUtils.convertBooleanToBit(exibirDetalhes));
		properties.setProperty("NEVERSTOP.IMPRESSAO.LOGOTIPOEMITENTE", 				logotipoEmitente);
		properties.setProperty("NEVERSTOP.IMPRESSAO.MARGEMESQUERDA", 				String.valueOf(margemEsquerda));
		properties.setProperty("NEVERSTOP.IMPRESSAO.MARGEMTOPO", 					String.valueOf(margemTopo));
		// The enum name is written so that loadConfig's upper-cased valueOf can read it back. A
		// null nomePapel would throw here.
		properties.setProperty("NEVERSTOP.IMPRESSAO.NOMEPAPEL", 					getNomePapel().toString());
		properties.setProperty("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS", 				String.valueOf(quantidadeCopias));
		properties.setProperty("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO", 				modoImpressao.toString());
		properties.setProperty("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO", 		String.valueOf(colunasTxt));
		properties.setProperty("NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA", 			TspdUtils.convertBooleanToBit(impressaoAutomatica));
		properties.setProperty("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA", 	String.valueOf(quantidadeCopiasContingencia));
		properties.setProperty("NEVERSTOP.IMPRESSAO.UTILIZARQRCODE200", 			TspdUtils.convertBooleanToBit(utilizarqrocode200));	
		properties.setProperty("NEVERSTOP.IMPRESSAO.QRCODELATERAL", 				TspdUtils.convertBooleanToBit(ativarQRCodeLateral));
		properties.setProperty("NEVERSTOP.IMPRESSAO.IGNORARPAGINACAO", 				TspdUtils.convertBooleanToBit(ignorarPaginacao));
		
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QRCODELATERAL", 			TspdUtils.convertBooleanToBit(ativaQrCodeLateralESCPOS));
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QTDELINHASPULAR", 		String.valueOf(qtdeLinhasPularESCPOS));
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.NOMEFANTASIA", 			TspdUtils.convertBooleanToBit(imprimirNomeFantasiaESCPOS));	
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.DESCONTOACRESCIMOITEM", 	TspdUtils.convertBooleanToBit(imprimirDescAcrescItemESCPOS));		
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.ALINHAMENTOTEXTO", 		String.valueOf(alinhamentoTextoESCPOS));		
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.TIPOIMPRESSAO", 			String.valueOf(tipoImpressaoESCPOS));		
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.DESCRICAOITEMRESUMIDO", 	TspdUtils.convertBooleanToBit(descItemResumido));
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.PAPERNAME", 				paperName);
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.QTDEESPACOENTRELINHAS", 	String.valueOf(QtdeEspacoEntreLinhas));
		properties.setProperty("NEVERSTOP.IMPRESSAO.ESCPOS.CODIFICAOTEXTO", 	    String.valueOf(CodificacaoTexto));
		
		
		
		
	}
	
	public static int getColunasTxt() {
		return colunasTxt;
	}

	/**
	 * The range is inclusive: 48 and 100 are stored, while 47 or 101 throw
	 * EspdNeverStopConfigImpressaoException and leave the current value unchanged.
	 */
	public static void setColunasTxt(int colunasTxt) {
		if (colunasTxt >= 48 && colunasTxt <= 100){
			TspdConfigImpressao.colunasTxt = colunasTxt;	
		}else{
			throw new EspdNeverStopConfigImpressaoException(TspdConstMessages.QUANTIDADECOLUNASTEXTO_MENOR_MAIOR_ERRO, "TspdConfigImpressao", "");	
		}
		
	}

	public static Boolean getExibirDetalhes() {
		return exibirDetalhes;
	}

	public static void setExibirDetalhes(Boolean exibirDetalhes) {
		TspdConfigImpressao.exibirDetalhes = exibirDetalhes;
	}

	public static String getLogotipoEmitente() {
		return logotipoEmitente;
	}

	public static void setLogotipoEmitente(String logotipoEmitente) {
		TspdConfigImpressao.logotipoEmitente = logotipoEmitente;
	}

	public static String getIdTokenNFCe() {
		return idTokenNFCe;
	}

	/**
	 * A non-empty id is passed through TspdUtils.crzo with 6 before it is stored. An empty one is
	 * stored as given. A null argument fails at isEmpty.
	 */
	public static void setIdTokenNFCe(String idTokenNFCe) {
		if (!idTokenNFCe.isEmpty()){
			TspdConfigImpressao.idTokenNFCe = TspdUtils.crzo(idTokenNFCe, 6); 	
		}else{
			TspdConfigImpressao.idTokenNFCe = idTokenNFCe;	
		}
	}

	public static String getTokenNFCe() {
		return tokenNFCe;
	}

	public static void setTokenNFCe(String tokenNFCe) {
		TspdConfigImpressao.tokenNFCe = tokenNFCe;
	}

	public static String getNomeImpressora() {
		return nomeImpressora;
	}

	public static void setNomeImpressora(String nomeImpressora) {
		TspdConfigImpressao.nomeImpressora = nomeImpressora;
	}

	public static String getModeloImpressao() {
		return modeloImpressao;
	}

	public static void setModeloImpressao(String modeloImpressao) {
		TspdConfigImpressao.modeloImpressao = modeloImpressao;
	}

	public static String getDiretorioDanfce() {
		return diretorioDanfce;
	}

	public static void setDiretorioDanfce(String diretorioDanfce) {
		TspdConfigImpressao.diretorioDanfce = diretorioDanfce;
	}

	public static int getMargemTopo() {
		return margemTopo;
	}

	public static void setMargemTopo(int margemTopo) {
		TspdConfigImpressao.margemTopo = margemTopo;
	}

	public static int getMargemEsquerda() {
		return margemEsquerda;
	}

	public static void setMargemEsquerda(int margemEsquerda) {
		TspdConfigImpressao.margemEsquerda = margemEsquerda;
	}

	public static TspdPaperName getNomePapel() {
		return nomePapel;
	}

	public static void setNomePapel(TspdPaperName nomePapel) {
		TspdConfigImpressao.nomePapel = nomePapel;
	}
	
	/**
	 * Maps TspdConfigEdoc.getVersaoEsquema() to the suffix getURLSefaz appends to INI keys.
	 * pl_008a through pl_008h give "5.0", pl_008i gives "5.0a", pl_008i1 gives "5.0b" and pl_009
	 * gives "6.0". pl_007a and any other value give "", which produces a key ending in "_".
	 */
	private static String getVersaoManualString(){
		switch (TspdConfigEdoc.getVersaoEsquema()){
			case pl_007a: 	return "";
			case pl_008a: 	return "5.0";
			case pl_008b: 	return "5.0";
			case pl_008c: 	return "5.0";
			case pl_008d: 	return "5.0";
			case pl_008e: 	return "5.0";
			case pl_008f: 	return "5.0";
			case pl_008g: 	return "5.0";
			case pl_008h: 	return "5.0";
			case pl_008i: 	return "5.0a";
			case pl_008i1: 	return "5.0b";
			case pl_009: 	return "6.0";
			default: 		return "";
		}
	}
	
	/**
	 * Reloads the INI for the environment on every call, then reads section URLQRCODE when qrCode
	 * is true and URLCONSULTACHAVE otherwise. A null qrCode throws on unboxing. If the section is
	 * absent, ini.get returns null and containsKey fails.
	 */
	public static String getURLSefaz(String chave, String ambiente, Boolean qrCode){
		String url;
		Profile.Section section  = null;
		loadURLSefaz(ambiente);
		if (qrCode)
			section = ini.get("URLQRCODE");	
		else 
			section = ini.get("URLCONSULTACHAVE");
		
		// The plain key wins when present. Otherwise, for chave "SP" under pl_009, the lookup
		// tries "SP_6.0". If neither key exists, url stays null.
		if (!section.containsKey(chave))
			url = section.get(String.format("%s_%s", chave, getVersaoManualString()));
		else
			url = section.get(chave);
			
		// A missing key under both forms throws IMPRESSAO_UF_INVALIDA with chave attached, so
		// callers never receive a null URL.
		if (url == null)
			throw new EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages.IMPRESSAO_UF_INVALIDA, "TspdConfigImpressao", chave);
		
		return url;
	}
	
	/**
	 * Compares ambiente trimmed and case-insensitively, so " producao " selects the production
	 * file, and any other text, including an empty string, selects homologation. An IOException is
	 * rethrown as EspdNeverStopArquivoNaoEncontradoException.
	 */
	private static void loadURLSefaz(String ambiente){
		try{
			if (ambiente.trim().equalsIgnoreCase("PRODUCAO"))
				ini = new Wini(new File(TspdConfiguracao.ROOTRESOURCES +"/arquivos/nfceServidoresProd.ini"));
			else
				ini = new Wini(new File(TspdConfiguracao.ROOTRESOURCES +"/arquivos/nfceServidoresHom.ini"));
		}catch (IOException e){
			throw new EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages.ARQUIVO_URL_SEFAZ_NAO_ENCONTRADO, "TspdConfigImpressao");
		}
	}

	public static int getQuantidadeCopias() {
		return quantidadeCopias;
	}

	/**
	 * No range check here, unlike setColunasTxt, so zero or negative copy counts are stored and
	 * saved as given.
	 */
	public static void setQuantidadeCopias(int quantidadeCopias) {
		TspdConfigImpressao.quantidadeCopias = quantidadeCopias;
	}

	public static TspdModoImpressao getModoImpressao() {
		return modoImpressao;
	}

	public static void setModoImpressao(TspdModoImpressao modoImpressao) {
		TspdConfigImpressao.modoImpressao = modoImpressao;
	}

	/**
	 * Returns the boxed Boolean, so a null set through setImpressaoAutomatica throws when a caller
	 * unboxes it.
	 */
	public static Boolean isImpressaoAutomatica() {
		return impressaoAutomatica;
	}

	public static void setImpressaoAutomatica(Boolean impressaoAutomatica) {
		TspdConfigImpressao.impressaoAutomatica = impressaoAutomatica;
	}

	public static int getQuantidadeCopiasContingencia() {
		return quantidadeCopiasContingencia;
	}

	/**
	 * Kept separate from quantidadeCopias. It loads with a default of 2, against 1 for the normal
	 * count.
	 */
	public static void setQuantidadeCopiasContingencia(int quantidadeCopiasContingencia) {
		TspdConfigImpressao.quantidadeCopiasContingencia = quantidadeCopiasContingencia;
	}

	public static Boolean getUtilizarqrocode200() {
		return utilizarqrocode200;
	}

	public static void setUtilizarqrocode200(Boolean utilizarqrocode200) {
		TspdConfigImpressao.utilizarqrocode200 = utilizarqrocode200;
	}

	public static Boolean getAtivarQRCodeLateral() {
		return ativarQRCodeLateral;
	}

	public static void setAtivarQRCodeLateral(Boolean ativarQRCodeLateral) {
		TspdConfigImpressao.ativarQRCodeLateral = ativarQRCodeLateral;
	}

	public static Boolean getIgnorarPaginacao() {
		return ignorarPaginacao;
	}

	public static void setIgnorarPaginacao(Boolean ignorarPaginacao) {
		TspdConfigImpressao.ignorarPaginacao = ignorarPaginacao;
	}

	public static Boolean getAtivaQrCodeLateralESCPOS() {
		return ativaQrCodeLateralESCPOS;
	}

	public static void setAtivaQrCodeLateralESCPOS(Boolean ativaQrCodeLateralESCPOS) {
		TspdConfigImpressao.ativaQrCodeLateralESCPOS = ativaQrCodeLateralESCPOS;
	}

	public static Boolean getImprimirNomeFantasiaESCPOS() {
		return imprimirNomeFantasiaESCPOS;
	}

	public static void setImprimirNomeFantasiaESCPOS(Boolean imprimirNomeFantasiaESCPOS) {
		TspdConfigImpressao.imprimirNomeFantasiaESCPOS = imprimirNomeFantasiaESCPOS;
	}

	public static int getQtdeLinhasPularESCPOS() {
		return qtdeLinhasPularESCPOS;
	}

	public static void setQtdeLinhasPularESCPOS(int qtdeLinhasPularESCPOS) {
		TspdConfigImpressao.qtdeLinhasPularESCPOS = qtdeLinhasPularESCPOS;
	}

	public static int getTipoImpressaoESCPOS() {
		return tipoImpressaoESCPOS;
	}

	public static void setTipoImpressaoESCPOS(int tipoImpressaoESCPOS) {
		TspdConfigImpressao.tipoImpressaoESCPOS = tipoImpressaoESCPOS;
	}

	public static Boolean getImprimirDescAcrescItemESCPOS() {
		return imprimirDescAcrescItemESCPOS;
	}

	public static void setImprimirDescAcrescItemESCPOS(Boolean imprimirDescAcrescItemESCPOS) {
		TspdConfigImpressao.imprimirDescAcrescItemESCPOS = imprimirDescAcrescItemESCPOS;
	}

	public static int getAlinhamentoTextoESCPOS() {
		return alinhamentoTextoESCPOS;
	}

	public static void setAlinhamentoTextoESCPOS(int alinhamentoTextoESCPOS) {
		TspdConfigImpressao.alinhamentoTextoESCPOS = alinhamentoTextoESCPOS;
	}

	/**
	 * Reads the RTM path that only the matching setter below changes. It is never filled from
	 * properties.
	 */
	public static String getCamimhoRtmESCPOS() {
		return CaminhoRtmESCPOS;
	}

	public static void setCamimhoRtmESCPOS(String caminho) {
		TspdConfigImpressao.CaminhoRtmESCPOS = caminho;
	}
	
	public static Boolean getDescItemResumido() {
		return descItemResumido;
	}

	public static void setDescItemResumido(Boolean descItemResumido) {
		TspdConfigImpressao.descItemResumido = descItemResumido;
	}

	public static String getPaperName() {
		return paperName;
	}

	/**
	 * Accepts any string without checking it against TspdPaperName, and saveConfig writes it
	 * exactly as stored.
	 */
	public static void setPaperName(String paperName) {
		TspdConfigImpressao.paperName = paperName;
	}

	public static int getQtdeEspacoEntreLinhas() {
		return QtdeEspacoEntreLinhas;
	}

	/**
	 * Loaded from and saved under ESCPOS.QTDEESPACOENTRELINHAS, with a default of 10 when the key
	 * is absent. No range check is applied.
	 */
	public static void setQtdeEspacoEntreLinhas(int quantidade) {
		TspdConfigImpressao.QtdeEspacoEntreLinhas = quantidade;
	}
	
	public static int getCodificacaoTexto() {
		return CodificacaoTexto;
	}

	/**
	 * Stored as a plain integer with no validation. loadConfig falls back to 2 when the key is
	 * absent.
	 */
	public static void setCodificacaoTexto(int codificacao) {
		TspdConfigImpressao.CodificacaoTexto = codificacao;
	}
}
