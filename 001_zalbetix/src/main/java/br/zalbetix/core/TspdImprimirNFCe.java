/*
 * Entry point for printing a note by its ChaveNota input. Keys that TspdUtils.isChaveNFCe rejects
 * go to a TspdImprimirCFeSat held as a field. For an NFC-e, the steps run in a fixed order before
 * imprime: checkParams, then a load from Session, with a TspdConsultarNFCe query as fallback, then
 * the situation check and the contingency copy count. imprime reads the state and environment from
 * the XML to pick the SEFAZ URL, may switch the print settings to an A4 model, prints, writes the
 * printer name through the ESC/POS library and sends telemetry. Exceptions are turned into an
 * output string, not rethrown.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.constantes.TspdCaminhoRTM;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverStopImpressaoSituacaoInvalidaException;
import br.zalbetix.exceptions.EspdNeverStopNFCeNaoEncontradaException;
import br.zalbetix.impressao.TspdConfiguracaoRequisicaoImpressaoNFCe;
import br.zalbetix.impressao.TspdImpressaoNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.types.TspdTipoEmissao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUtils;

import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * 
 * Classe responsavel por controlar todo o fluxo da atividade de Impressao de
 * NFC-e
 *
 */
public class TspdImprimirNFCe extends TspdImprimirBase {

	private final String className = this.getClass().getSimpleName();
 	/**
 	 * Set by getNotaDB or tratarConsultaNotaEdoc and read by every later step of the NFC-e path.
 	 */
 	private TspdNFCe nfce = null;
 	/**
 	 * One CFe-SAT helper per instance; its cfeSat field stays between calls until the next load
 	 * replaces it.
 	 */
 	private TspdImprimirCFeSat imprimirCFeSat = new TspdImprimirCFeSat();
	/**
	 * Static, so all instances share the same telemetry object.
	 */
	private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();
	private static final Pattern CHAVE_NUMERICA = Pattern.compile("\\d+");

	/**
	 * Any Exception from either path is converted by TspdExceptionOutputConverter and logged. A
	 * null result, from the converter or from a print path, is replaced by a generic
	 * printing-error output.
	 */
	@Override
	public final String processa(TspdCaseInsensitiveHashMap entradas) {
		String saida = "";
		try {
			log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_INICIANDO);
			if(TspdUtils.isChaveNFCe(entradas.get("ChaveNota"))){
				checkParamsNFCe(entradas);
				saida = imprime(entradas);
			}else {
				imprimirCFeSat.checkParamsImpressaoSat(entradas);				
				saida = imprimirCFeSat.imprime(entradas);
			}
			
		} catch (Exception e) {
			saida = TspdExceptionOutputConverter.convert(e);
			TspdLog.log(this.className, saida, Level.ERROR);
		}
		if (saida == null) {
			saida = TspdExceptionOutputConverter.convert(new EspdNeverStopImpressaoException("Ocorreu um erro ao realizar a impressão.", this.className));
		}
		return saida;
	}
	
	/**
	 * verificaQuantidadeContingencia must follow leEVerificaEntrada, because it reads
	 * nfce.getModoentrada.
	 */
	private void checkParamsNFCe(TspdCaseInsensitiveHashMap entradas) {
		leEVerificaEntrada(entradas);
		verificaQuantidadeContingencia();
		
	}

 	/**
 	 * Same order rule as in the CFe-SAT path: checkParams fills chave, getNotaDB fills nfce, and
 	 * the situation check reads nfce.
 	 */
 	private void leEVerificaEntrada(TspdCaseInsensitiveHashMap entradas)  {
		checkParams(entradas);
		getNotaDB();
		verificaSituacaoNota();
		logarParametros();
	}

	/**
	 * Besides the inputs, logs the full print configuration, including the token id and token
	 * values.
	 */
	private void logarParametros() {

		log(TspdConstMessages.LOG_IMPRIMIR_ATIVIDADE_ENTRADAS_PROCESSADAS, quantidade, chave, modoImpressao, nomeArquivo);
		log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_CONFIGURACOES, 
				TspdConfigImpressao.getDiretorioDanfce(), 
				TspdConfigImpressao.getExibirDetalhes(), 
				TspdConfigImpressao.getIdTokenNFCe(),
				TspdConfigImpressao.getLogotipoEmitente(), 
				TspdConfigImpressao.getMargemEsquerda(), 
				TspdConfigImpressao.getMargemTopo(), 
				TspdConfigImpressao.getModeloImpressao(), 
				TspdConfigImpressao.getModoImpressao(), 
				TspdConfigImpressao.getNomeImpressora(), 
				TspdConfigImpressao.getNomePapel(), 
				TspdConfigImpressao.getQuantidadeCopias(), 
				TspdConfigImpressao.getTokenNFCe());
	}

	/**
	 * A Session error is rolled back and not rethrown, which leaves nfce null so the remote query
	 * runs. The remote query also runs when the key starts with "50" and
	 * TspdConfigEdoc.isEdocOnline() is true; the remote record then replaces the local one. chave
	 * must have at least two characters for substring.
	 */
	private void getNotaDB() {
		Session.begin();
		try {
			this.nfce = (TspdNFCe) Session.getById(TspdNFCe.class, chave);
			Session.commit();
		} catch (Exception e) {
			Session.rollback();
		}
		String ufCodeChave = chave.substring(0, 2);
		if (nfce == null || (ufCodeChave.equals("50") && TspdConfigEdoc.isEdocOnline())) { 
			getNotaEdoc(chave);
		}
	}

	private void getNotaEdoc(String chave) {
		tratarConsultaNotaEdoc(chave, consultarNotaEdoc(chave));
	}
	
	/**
	 * Fields follow the column list in consultarNotaEdoc: modoentrada, nprotenvio, situacao,
	 * valortroco, valorrecebido, xml, dtautorizacao, xmldestinatario. DigestValue is read from the
	 * DigestValue tag inside field 7, the xmldestinatario field.
	 */
	private void tratarConsultaNotaEdoc(String chave, String retornoEdoc) {
		String[] campos = retornoEdoc.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()));
		nfce = new TspdNFCe();
		nfce.setChave(chave);
		nfce.setModoentrada(campos[0]);
		nfce.setNprotenvio(campos[1]);
		nfce.setSituacao(TspdSituacao.valueOf(campos[2]));
		nfce.setValorTroco(campos[3]);
		nfce.setValorRecebido(campos[4]);
		nfce.setXmlenvio(tratarXml(campos[5]));
		nfce.setDigestValue(TspdUtils.getValueTag(campos[7], "DigestValue"));
		nfce.setDtautorizacao(campos[6]);
		if(campos.length > 7){
			nfce.setXmlDestinatario(TspdUtils.removeCData(campos[7]).replace("\\\\linedelimiter", ""));
		}else{
			nfce.setXmlDestinatario("");
		}

	}

	/**
	 * Restores \delimiter to the configured delimiter but keeps \\linedelimiter text, unlike the
	 * CFe-SAT version.
	 */
	private char[] tratarXml(String xml){
		return TspdUtils.removeCData(xml).replaceAll(Pattern.quote("\\delimiter"), TspdConfigNeverStop.getDelimitadorCampo()).toCharArray();
	}

	/**
	 * Only digit-only keys reach String.format, since the key goes into the filter without quotes.
	 * The filter accepts only AUTORIZADA notes with a non-empty xmldestinatario.
	 */
	private String consultarNotaEdoc(String chave) {
		if (chave == null || !CHAVE_NUMERICA.matcher(chave).matches()) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_NFCE_NAO_ENCONTRADA, className);
		}
		String filtro = String.format("chave=%s AND (xmldestinatario <> '' AND situacao='AUTORIZADA')",
				chave); 
		String retorno = new TspdConsultarNFCe().consultar(filtro,
						"modoentrada,nprotenvio,situacao,valortroco,valorrecebido,xml,dtautorizacao, xmldestinatario", "TspdNFCe", "", "", "")
				.trim();
		if (retorno.isEmpty() || retorno.contains("Nenhum registro encontrado")) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_NFCE_NAO_ENCONTRADA, className);
		}
		if (retorno.contains("EXCEPTION")) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_ERRO_CONSULTA_EDOC,
					this.className, retorno);

		}
		return retorno;
	}

	/**
	 * When modoentrada is CONTINGENCIAOFFLINE or FSDA (any case), the copy count taken from the
	 * input is replaced by the contingency copy setting.
	 */
	private void verificaQuantidadeContingencia() {
		if (nfce.getModoentrada().equalsIgnoreCase("CONTINGENCIAOFFLINE")
				|| nfce.getModoentrada().equalsIgnoreCase("FSDA")) {
			quantidade = TspdConfigImpressao.getQuantidadeCopiasContingencia();
		}
	}

	/**
	 * Telemetry is pinged before printing with the state read from the XML. That state and the
	 * XML's environment choose urlSefaz. A cancelled note turns details off.
	 */
	private String imprime(TspdCaseInsensitiveHashMap entradas) {
		String nomeImpressoraAnterior = "";
		TspdTime time = new TspdTime();
		String xml = new String(nfce.getXmlenvio());
		String ufDoXml = TspdUtils.getUFDoXml(xml);
		telemetria.SendTelemetriaPing(className + " - imprime", "NFCE", ufDoXml, "");
		String urlSefaz = TspdConfigImpressao.getURLSefaz(ufDoXml, TspdUtils.getAmbiente(xml), false);
		Boolean exibirDetalhes = TspdConfigImpressao.getExibirDetalhes();
		Boolean cancelada = false;

		if (nfce.getSituacao().equals(TspdSituacao.CANCELADA)) {
			exibirDetalhes = false;
			cancelada = true;
		}
		
		// Checks the configured mode from TspdConfigImpressao, not the request's modoImpressao.
		// When the paper is A4, it sets the model and ESC/POS RTM path through setters before the
		// request below reads getModeloImpressao.
		if(TspdConfigImpressao.getNomePapel().toString().equals("A4") && !TspdConfigImpressao.getModoImpressao().toString().equals("TEXTO")) {
			TspdConfigImpressao.setModeloImpressao(TspdConfiguracao.ROOTRESOURCES + "/reports/retrato_A4.jasper"); 
			TspdConfigImpressao.setCamimhoRtmESCPOS(TspdCaminhoRTM.caminhoRTMA4);
		}
		
		// The printer name comes from configuration; the impressora input is not used on this
		// path.
		TspdConfiguracaoRequisicaoImpressaoNFCe configuracao = new TspdConfiguracaoRequisicaoImpressaoNFCe(
				TspdConfigImpressao.getDiretorioDanfce(),
				TspdConfigImpressao.getNomeImpressora(),
				quantidade,
				TspdModoImpressao.valueOf(modoImpressao),
				TspdConfigImpressao.getModeloImpressao(), 
				exibirDetalhes,
				TspdConfigImpressao.getLogotipoEmitente(), 
				TspdConfigImpressao.getMargemTopo(),
				TspdConfigImpressao.getMargemEsquerda(), 
				TspdConfigImpressao.getNomePapel(), 
				nomeArquivo,
				TspdConfigImpressao.getColunasTxt(), 
				cancelada, 
				TspdConfigImpressao.getIdTokenNFCe(),
				TspdConfigImpressao.getTokenNFCe(),
				urlSefaz,
				TspdConfigEdoc.getVersaoEsquema(),
				nfce.getModoentrada()); 

		TspdImpressaoNFCe impressao = new TspdImpressaoNFCe(configuracao);
		log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_URLSEFAZ, ufDoXml, urlSefaz);

		// Used only when there is no recipient XML.
		String xmlLimpo = xml.replaceAll(Pattern.quote("\\delimiter"), TspdConfigNeverStop.getDelimitadorCampo());
		
		try {
			// A non-blank xmldestinatario is preferred, with the same delimiter restoration;
			// otherwise the stored xml is printed.
			if (nfce.getXmlDestinatario() != null && !nfce.getXmlDestinatario().trim().isEmpty()) {
				impressao.imprimirDANFCe(
					nfce.getXmlDestinatario().replaceAll(Pattern.quote("\\delimiter"), TspdConfigNeverStop.getDelimitadorCampo()),
					nfce.getDigestValue(), nfce.getNprotenvio(), nfce.getDtautorizacao(), nfce.getValorTroco(),
					nfce.getValorRecebido());
			} else {
				impressao.imprimirDANFCe(xmlLimpo, nfce.getDigestValue(), nfce.getNprotenvio(),
						nfce.getDtautorizacao(), nfce.getValorTroco(), nfce.getValorRecebido());
			}
		} finally {
			trataImpressoraAposImpressao(nomeImpressoraAnterior);
		}
		// Timing is sent only when printing returned normally, since an exception skips this line
		// after the finally block.
		telemetria.SendTelemetriaTiming(className + " - imprime", time.getTimeElapsed(), time.startTime(), "NFCE");

		// Unlike the CFe-SAT path, "escpos" also counts as a printer mode and returns the success
		// message.
		if (modoImpressao.equalsIgnoreCase("Impressora")
				|| modoImpressao.equalsIgnoreCase("escpos")) {
			log(TspdConstMessages.LOG_IMPRIMIR_ATIVIDADE_SUCESSO_IMPRESSORA);
			return "OK, Impressão realizada com sucesso";
		} else if (modoImpressao.equalsIgnoreCase("texto")) {
			if (hasUrlParam(entradas)) {
				return handleUrlPath(impressao.getCaminhoImpressao());
			} else {
				return TspdUtils.readTextFile(impressao.getCaminhoImpressao());
			}
		} else {
			if (hasUrlParam(entradas)) {
				nomeArquivo = handleUrlPath(impressao.getCaminhoImpressao());
			}
			log(TspdConstMessages.LOG_IMPRIMIR_ATIVIDADE_SUCESSO_EXPORTACAO, modoImpressao, nomeArquivo);
			return nomeArquivo;
		}
	}
	/**
	 * The incoming argument is overwritten by the name loaded from the library; library failures
	 * are only logged so the finally block in imprime cannot throw from here.
	 */
	private void trataImpressoraAposImpressao(String nomeImpressoraAnterior) {
		TspdLog.log(this.className, Level.INFO, "Tratando impressora após a impressão");
		try{
			TspdConfiguracaoESCPOS.IniciarDll();
			nomeImpressoraAnterior =  TspdConfiguracaoESCPOS.CarregarNomeImpressora();
			TspdConfiguracaoESCPOS.FinalizarDll();
		}catch(Exception e){
			TspdLog.log(this.className, Level.ERROR,"Erro ao ler impressora no arquivo " + TspdCaminhoDllEscpos.caminhoIniEscpos +". " + e.getMessage());
		}
		if(nomeImpressoraAnterior != TspdConfigImpressao.getNomeImpressora()){
			try{
				TspdConfiguracaoESCPOS.IniciarDll();
				TspdConfiguracaoESCPOS.SalvarNomeImpressora(TspdConfigImpressao.getNomeImpressora());
				TspdConfiguracaoESCPOS.FinalizarDll();
			}catch(Exception e){
				TspdLog.log(this.className, Level.ERROR,"Erro ao voltar impressora configurada no arquivo " + TspdCaminhoDllEscpos.caminhoIniEscpos +". " + e.getMessage());
			}
		}
	}

	/**
	 * Passes for AUTORIZADA or CANCELADA. It also passes for any situation when modoentrada equals
	 * CONTINGENCIAOFFLINE exactly; this comparison is case-sensitive, unlike the one in
	 * verificaQuantidadeContingencia.
	 */
	private void verificaSituacaoNota() {
		if (!(nfce.getSituacao().equals(TspdSituacao.AUTORIZADA)) &&
				!(nfce.getSituacao().equals(TspdSituacao.CANCELADA)) &&
				!(nfce.getModoentrada().equals(TspdTipoEmissao.CONTINGENCIAOFFLINE.toString()))) {
			throw new EspdNeverStopImpressaoSituacaoInvalidaException(TspdConstMessages.IMPRIMIR_SITUACAO_INVALIDA,
					this.className);
		}
	}

}
