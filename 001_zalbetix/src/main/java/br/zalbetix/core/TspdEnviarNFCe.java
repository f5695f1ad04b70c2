package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.converter.TspdConverter;
import br.zalbetix.converter.TspdConverterFactory;
import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.exceptions.EspdNeverStopContingenciaException;
import br.zalbetix.exceptions.EspdNeverStopDuplicidadeNumeracaoException;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.exceptions.EspdNeverStopNotaJaCadastradaException;
import br.zalbetix.exceptions.EspdNeverStopNotaNaoEncontradaException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.exceptions.EspdNeverStopValidacaoEsquemaException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.io.TspdBackupArquivoEnvio;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.io.TspdRetornoEdocEnvio;
import br.zalbetix.io.TspdTrataRetornoEdocEnvio;
import br.zalbetix.jetty.TspdMonitoraEdoc;
import br.zalbetix.main.TspdLiberaPendenciasNotaNormal;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.rules.TspdRuleLoader;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConverterReturn;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.types.TspdTipoEmissao;
import br.zalbetix.utils.TspdCamposRetorno;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdLogger;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUnidadeFederativa;
import br.zalbetix.utils.TspdUtils;
import br.zalbetix.validacao.TspdTipoDocumento;
import br.zalbetix.validacao.TspdValidar;

import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;

/**<B>Atividade para "enviar" uma NFCe.<B>**/
public class TspdEnviarNFCe implements TspdAtividade
{
	private static final String CLASSNAME = TspdEnviarNFCe.class.getSimpleName();
	private static final Integer XML_LIMIT_SIZE = 512000;
	private String chaveNota;

	private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();

	private static void log (TspdConstMessages aMessage)
	{
		TspdLog.log(CLASSNAME, Level.INFO, aMessage);
	}

	private static void log (TspdConstMessages aMessage, Object... args)
	{
		TspdLog.log(CLASSNAME, Level.INFO, aMessage, args);
	}

	private static void log (String aMessage)
	{
		TspdLog.log(CLASSNAME, Level.INFO, aMessage);
	}

	private static void log (String aMessage, Object... aParams)
	{
		TspdLog.log(CLASSNAME, Level.INFO, aMessage, aParams);
	}

	@Override
	public final String processa (TspdCaseInsensitiveHashMap aRequisicao)
	{
		TspdLogger.getInstance().setLogger(CLASSNAME, "Estatistica tabela NFCe antes de processar o arquivo: "+Session.getStaticTable(TspdNFCe.class));

		if(isLiberarPendencia(aRequisicao)){
			return liberarNotaPendente(aRequisicao);
		}else if (TspdUtils.isSAT(aRequisicao) || TspdUtils.isMFe(aRequisicao)) {
			log(TspdConstMessages.LOG_INICIANDO_ENVIO_CFE);
			TspdEnviarCFeSat sat = new TspdEnviarCFeSat();
			return sat.processa(aRequisicao);
		}
		log(TspdConstMessages.LOG_ENVIARNFCE_INICIANDO);
		TspdLogger.getInstance().setLogger(CLASSNAME, "Estatistica tabela NFCe após processar o arquivo: "+Session.getStaticTable(TspdNFCe.class));
		return envia(aRequisicao);
	}

	public static String liberarNotaPendente(List<TspdNFCe> aNotas){

		//Verifica se a nota está liberada para tentar ser liberada
		try {
			for(TspdNFCe nota : aNotas){
				if(!TspdUtils.acabouDeSerEnviada(nota)){
					if(nota.getModoentrada().equals("NORMAL"))
						new TspdLiberaPendenciasNotaNormal(nota, false, true).start();
					else
						resetarParametrosNotaEmContingencia(nota);
				
				}else{
					TspdLog.log(TspdMonitoraEdoc.class.getSimpleName(), Level.INFO, "Notas que foram enviadas em menos de 5 minutos não podem ser liberadas: " + nota.getChave());
				}
			}

			TspdLog.log(CLASSNAME, Level.INFO, "Notas pendentes liberadas para resolução");

			return String.format("Notas pendentes liberadas para resolução");
		} catch (Exception aEx) {
			return TspdExceptionOutputConverter.convert(aEx);
		}
	}
	
	public static String liberarNotaPendente(TspdCaseInsensitiveHashMap aRequisicao) {

		try {
			
			telemetria.SendTelemetriaPing("liberarNotaPendente", "NFCE", "", "");
		    TspdTime time = new TspdTime();
			
			log(TspdConstMessages.LIBERAPENDENCIA_INICIANDO, aRequisicao);
			checkParamsLiberarPendencia(aRequisicao);

			boolean resolverEliminando = false;

			if (aRequisicao.containsKey("eliminarnota"))
			{
				TspdLog.log(CLASSNAME, Level.INFO,
						"Parâmetro eliminarnota identificado, enviando requisição para eliminar a nota.");
				resolverEliminando = Boolean.parseBoolean(aRequisicao.get("eliminarnota"));
			}

			List<TspdNFCe> notasPendentes = getNFCesPorSerieECnf(aRequisicao);

			for(TspdNFCe nota : notasPendentes){
				if(nota.getModoentrada().equals("NORMAL")){
					TspdLog.log(CLASSNAME, Level.INFO, "Liberando nota em modo de entrada NORMAL: " + nota.getChave());
					new TspdLiberaPendenciasNotaNormal(nota, resolverEliminando, false).start();
				}
				else{
					TspdLog.log(CLASSNAME, Level.INFO, "Nota não esta em modo NORMAL para liberação: " + nota.getModoentrada());
					resetarParametrosNotaEmContingencia(nota);
				}
			}
			
			telemetria.SendTelemetriaTiming("liberarNotaPendente", time.getTimeElapsed(), time.startTime(), "NFCE");

			return String.format("Notas pendentes liberadas para resolução");
		} catch (Exception aEx) {
			telemetria.SendTelemetriaException("liberarNotaPendente", CLASSNAME, aEx.getMessage(), "NFCE", "");
			return TspdExceptionOutputConverter.convert(aEx);
		}
	}

	private static List<TspdNFCe> getNFCesPorSerieECnf(TspdCaseInsensitiveHashMap aRequisicao) {
		try {
			Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

			criteria
			.add(Restrictions.eq("cnf", TspdUtils.crzo(aRequisicao.get("cnf"), 8)))
			.add(Restrictions.eq("serie", aRequisicao.get("serie")))
			.setMaxResults(100);

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property("dtcadastro"), "dtcadastro");
			projectionList.add(Projections.property("dtemissao"), "dtemissao");
			projectionList.add(Projections.property("modoentrada"), "modoentrada");
			projectionList.add(Projections.property("chave"), "chave");
			projectionList.add(Projections.property("situacao"), "situacao");
			projectionList.add(Projections.property("xmlenvio"), "xmlenvio");
			projectionList.add(Projections.property("xmlTagManager"), "xmlTagManager");
			projectionList.add(Projections.property("impressora"), "impressora");
			projectionList.add(Projections.property("situacaoedoc"), "situacaoedoc");
			projectionList.add(Projections.property("referenciada"), "referenciada");
			projectionList.add(Projections.property("quantidaderecuperacao"), "quantidaderecuperacao");
			projectionList.add(Projections.property("serie"), "serie");
			projectionList.add(Projections.property("nnf"), "nnf");
			projectionList.add(Projections.property("ambiente"), "ambiente");
			projectionList.add(Projections.property("digestvalue"), "digestvalue");

			criteria.setProjection(projectionList);
			criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

			@SuppressWarnings("unchecked")
			List<TspdNFCe> notas = criteria.list();

			log(TspdConstMessages.LIBERAPENDENCIA_NOTASENCONTRADAS, notas.size());

			return notas;
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA, CLASSNAME, e.getMessage());
		}
	}

	private static void checkParamsLiberarPendencia(TspdCaseInsensitiveHashMap aRequisicao)
	{
		if (!aRequisicao.containsKey("cnf"))
		{
			throw new EspdNeverStopCheckParamsException(TspdConstMessages.LIBERAPENDENCIA_ERRO_CNFNAOINFORMADO, CLASSNAME);
		} else if (!aRequisicao.containsKey("serie")){
			throw new EspdNeverStopCheckParamsException(TspdConstMessages.LIBERAPENDENCIA_ERRO_SERIENAOINFORMADA, CLASSNAME);
		}
	}

	private static void resetarParametrosNotaEmContingencia(TspdNFCe aNota) {
		Session.begin();

		try {
			if (podeResetarNota(aNota))
			{
				log(TspdConstMessages.LIBERAPENDENCIA_RESETANDO_CAMPOS, aNota.getChave());
				Session.getSession()
				.createQuery("UPDATE TspdNFCe n SET n.quantidaderecuperacao = :quantidaderecuperacao, n.situacao = :situacao,  n.situacaoedoc = :situacaoedoc, n.pendenciaresolvida = :pendenciaresolvida WHERE n.chave = :chave")
				.setParameter("quantidaderecuperacao", 0)
				.setParameter("situacao", TspdSituacao.ENVIADA)
				.setParameter("situacaoedoc", TspdSituacao.ENVIADA)
				.setParameter("pendenciaresolvida", null)
				.setParameter("chave", aNota.getChave())
				.executeUpdate();
			}

			Session.commit();
		} catch (Exception e) {
			Session.rollback();
			throw e;
		}
	}

	private static boolean podeResetarNota(TspdNFCe aNota) {
		return aNota.getSituacao().equals(TspdSituacao.ENVIADA) ||
		aNota.getSituacao().equals(TspdSituacao.EXCEPTION) ||
		aNota.getSituacao().equals(TspdSituacao.RECEBIDA);
	}

	private boolean isLiberarPendencia(TspdCaseInsensitiveHashMap aRequisicao) {
		return aRequisicao.containsKey("LiberarPendencia");
	}

	private void validarEsquemaNFCE(String aXmlNota, String aChave) {
		String xmlComNamespace = String.format("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">%s</NFe>", aXmlNota);
		String resultadoValidacao = TspdValidar.validar(xmlComNamespace, TspdTipoDocumento.NFCE);

		if(!resultadoValidacao.trim().isEmpty()) {
			TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ERRO_VALIDACAO_ESQUEMA, resultadoValidacao);

			String serie = TspdUtils.getValueTag(xmlComNamespace, "serie");
			String nNF = TspdUtils.getValueTag(xmlComNamespace, "nNF");

			if (TspdConfigNeverStop.isAtivarNumeracaoAutomatica())
			{
				new TspdControladorNumeracaoReaproveitada().armazenaNumeroParaReutilizacao(TspdConfigEdoc.getCnpj(), serie, nNF);
				TspdLog.log(TspdControladorNumeracaoReaproveitada.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_REGISTRADO_NUMERO, nNF, serie);
			}

			throw new EspdNeverStopValidacaoEsquemaException(TspdConstMessages.ERRO_VALIDACAO_ESQUEMA, CLASSNAME, resultadoValidacao);
		}
	}

	private String enviarNotaParaEdoc(TspdConverterReturn aConverterReturn, TspdCaseInsensitiveHashMap aRequisicao, TspdProperties aQueryString, String aChave, TspdTime time) {
		try{
			if (isFakeNFCe()){
				return null;
			}
			TspdTrataRetornoEdocEnvio tspdTrataRetorno;

			setParametrosEnvia(aRequisicao, aQueryString, aConverterReturn);
			tspdTrataRetorno = executaRequisicaoEnvioEdoc(aRequisicao);
			tspdTrataRetorno = trataCstat202(tspdTrataRetorno);

			String retorno = tratarRetornoRequisicaoEdoc(aConverterReturn, aChave, tspdTrataRetorno);
			telemetria.SendTelemetriaTiming("Envia", time.getTimeElapsed(), time.startTime(), "NFCE");
			telemetria.SendTelemetriaCommunicationResult("Envia", CLASSNAME, retorno, "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());

			return retorno;
		}catch (EspdNeverStopRequestHTTPException aE) {
			if(TspdUtils.isNFCeSaoPaulo(aChave))
				return salvaNotaExceptionException(aChave);

			entrarEmContingencia();
			if(TspdConfigNeverStop.isAtivarNumeracaoAutomatica())
				return tratarContingencia(aConverterReturn, aChave);

			return salvaNotaExceptionException(aChave);

		}catch (EspdNeverStopErroAoParsearRetornoException e) {

			TspdLog.log(CLASSNAME, Level.INFO, "Problema ao parsear retorno: " + e.getMessage());

			TspdTrataRetornoEdocEnvio tspdTrataRetorno = consultarNotaEdoc(aChave);

			String retorno = tratarRetornoRequisicaoEdoc(aConverterReturn, aChave, tspdTrataRetorno);
			telemetria.SendTelemetriaException("Envia", CLASSNAME, retorno + " Exception " + e.getMessage(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());

			return retorno;
		}
	}

	private String trataContingenciaNota(TspdConverterReturn aConverterReturn, String aChave, TspdTime time) {
		log(TspdConstMessages.LOG_ENVIARNFCE_ENVIO_CONTINGENCIA);

		String retorno = tratarContingencia(aConverterReturn, null);
		telemetria.SendTelemetriaTiming("Envia", time.getTimeElapsed(), time.startTime(), "NFCE");
		telemetria.SendTelemetriaCommunicationResult("Envia", CLASSNAME, retorno, "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());
		return retorno;
	}

	private String envia(TspdCaseInsensitiveHashMap aRequisicao)
	{
		telemetria.SendTelemetriaPing("envia", "NFCE", "", "");
	    TspdTime time = new TspdTime();

	    String chave = "";
		TspdLogger.getInstance().setLogger(CLASSNAME, "Iniciando método de envio.");

		try
		{
			TspdLog.log(CLASSNAME, Level.INFO, "Versão do Neverstop: " + TspdUtils.getVersaoAtualNeverStop());
			TspdProperties queryString = new TspdProperties();
			TspdConverterReturn tspdConverterReturn = tratarEntrada(aRequisicao, queryString);

			if(!isFakeNFCe()){
				setFusoHorario(tspdConverterReturn);
			}

			verificaTpEmis(tspdConverterReturn);
			tspdConverterReturn.setXmlNota(TspdUtils.DynamicRemoveAccents(tspdConverterReturn.getXmlNota(), TspdConfigEdoc.getCaracteresRemoverAcentos()));
			TspdUtils.verificaCnpjEntrada(tspdConverterReturn);
			verificaTamanhoXml(tspdConverterReturn);
			chave = TspdProcessadorDeChave.getChaveNFCe(tspdConverterReturn.getXmlNota());
			this.chaveNota = chave;

			TspdLogger.getInstance().setLogger(CLASSNAME, "Chave nfce gerada: "+chave);

			if(TspdConfigNeverStop.isValidarSchemaNFCe() && !isFakeNFCe())
				validarEsquemaNFCE(tspdConverterReturn.getXmlNota(), chave);

			if (podeEnviarProEdoc())
			{
				synchronized (this) {
					verificarDuplicadaEArmazena(chave, tspdConverterReturn);
				}
				return enviarNotaParaEdoc(tspdConverterReturn, aRequisicao, queryString, chave, time);
			}
			else
			{
				if (TspdUtils.isNFCeSaoPaulo(chave))
					throw new EspdNeverStopContingenciaException(TspdConstMessages.ENVIAR_NFCE_ERRO_CONTINGENCIA_SAO_PAULO, CLASSNAME);

				return trataContingenciaNota(tspdConverterReturn, chave, time);
			}
		}
		catch (Exception eErro) {
			telemetria.SendTelemetriaException("envia", CLASSNAME, eErro.getMessage(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(chave).toString());
			TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ENVIARNFCE_ERRO_ENVIO, eErro.getMessage());
			return TspdExceptionOutputConverter.convert(eErro);
		}
	}

	private synchronized static void verificarDuplicadaEArmazena(String aChave, TspdConverterReturn aTspdConverterReturn)
	{
		verificaSeJaExisteDuplicadas(aTspdConverterReturn);
		saveNotaRecebida(aTspdConverterReturn, aChave);
	}

	private synchronized static void verificarDuplicadaEArmazenaContingencia(String aChave, TspdConverterReturn aTspdConverterReturn, TspdNFCe aNotaRecebida, String aChaveNFCe) throws Exception
	{
		verificaSeJaExisteDuplicadas(aTspdConverterReturn);
		persistirNotaEmContingencia(aChave, aTspdConverterReturn, aNotaRecebida, aChaveNFCe);
	}

	private TspdTrataRetornoEdocEnvio trataCstat202(TspdTrataRetornoEdocEnvio aTspdTrataRetorno) {
		if (!aTspdTrataRetorno.getRetornosEnvio().isEmpty() && aTspdTrataRetorno.getRetornosEnvio().get(0).getcStat().equals("202"))
			aTspdTrataRetorno = new TspdMonitoraEdoc().resolveNotaEConsultaEdoc(aTspdTrataRetorno.getRetornosEnvio().get(0).getChaveNota());
		return aTspdTrataRetorno;
	}

	public static boolean podeEnviarProEdoc()
	{
		return TspdConfigNeverStop.getTipoEmissao() == TspdTipoEmissao.NORMAL && TspdConfigEdoc.isEdocOnline() && !TspdConfigNeverStop.isForcarContingencia();
	}

	private boolean isFakeNFCe(){
		return TspdConfigEdoc.getCnpj().equals("00000000000000");
	}

	/**<p>Método que lê a tag [dhEmi] do XML, valida o [fusohorario] e o guarda na configuração.</p>
	 * @param aTspdConverterReturn
	 */
	private void setFusoHorario(TspdConverterReturn aTspdConverterReturn)
	{
		String dhEmi = TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "dhEmi");

		if (dhEmi.isEmpty())
			throw new EspdNeverStopCheckParamsException("A data de emissão deve ser informada", CLASSNAME);

		if (dhEmi.length() != 25)
			throw new EspdNeverStopCheckParamsException("A data de emissão informada está no formato inválido", CLASSNAME);

		String fusoHorario = dhEmi.substring(19);

		if (!Pattern.matches("-[0-9][0-9]:[0-9][0-9]", fusoHorario))
		{
			throw new EspdNeverStopCheckParamsException("O fuso horário informado está no formato inválido. Ex: -02:00", CLASSNAME);
		}

		TspdConfigNeverStop.setFusoHorario(fusoHorario);
	}

	private void verificaTpEmis(TspdConverterReturn aTspdConverterReturn)
	{
		String tpEmis = null;

		try
		{
			tpEmis = TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpEmis");
		}
		catch (Exception e)
		{
			throw new EspdNeverStopCheckParamsException("Não foi possível verificar o tpEmis informado: {0}", CLASSNAME, e.getMessage());
		}

		if (tpEmis != null && tpEmis.equals("1"))
			return;

		throw new EspdNeverStopCheckParamsException("O tpEmis {0} não é aceito. O Manager Neverstop aceita apenas notas com tpEmis 1.", CLASSNAME, tpEmis);
	}

	/**
	 * <p>Método responsável por salvar o log, utilizado para testar ou para capturar erros na NFCe.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private void salvarLogEnvio(TspdConverterReturn aTspdConverterReturn)
	{
		try{
			if(!TspdConfigNeverStop.getSalvarArquivosEnvio())
				return;

			log("Iniciando salvarLogEnvio..");

			String pasta = getLogFolderName(aTspdConverterReturn);
			salvarBackupZip();
			saveLogToFolder(aTspdConverterReturn, pasta);
			log("Encerrando salvarLogEnvio..");
		}catch (Exception e) {
			log(TspdConstMessages.ERRO_SALVAR_ARQUIVO_EXCEPTION, e.getMessage());
		}
	}

	private void saveLogToFolder(TspdConverterReturn aTspdConverterReturn, String aFolderName) {

		String tspdDiretorioIntegracao = Paths.get(TspdConfigNeverStop.getDiretorioArquivosEnvio(), "NFCe", TspdUtils.getCurrentDate(), aFolderName).toString();
		log("Diretório para receber o log", tspdDiretorioIntegracao);
		String conteudo = String.format("Formato=XML\nNumlote=%s\n%s", aTspdConverterReturn.getNumLote(), aTspdConverterReturn.getXmlNota());
		String fileName = TspdUtils.getCurrentDateTimeSemFuso() + "-env.xml";
		log("Nome do arquivo de log", fileName);

		String fileNameMascarado = fileName.replace(":","-");

		if(aFolderName.equals("contingenciaoffline"))
			salvarContingenciaOfflineMonitor(conteudo, fileNameMascarado, aTspdConverterReturn);

		log(TspdConstMessages.LOG_SALVANDO_ARQUIVO, fileNameMascarado);

		TspdUtils.saveToFile(conteudo, tspdDiretorioIntegracao, fileNameMascarado);

		log(TspdConstMessages.LOG_ARQUIVO_SALVO, fileNameMascarado);
	}

	private String getLogFolderName(TspdConverterReturn aTspdConverterReturn) {
		String folderName = "contingenciaoffline";
		if (TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpEmis").equals("1"))
			folderName = "normal";

		log("Tipo Emissão que será usado no diretório para criar log", folderName);

		return folderName;
	}

	private void salvarBackupZip() {
		String diretorioZIP = "/NFCe/Zip";
		String caminhoDiretorio = Paths.get(TspdConfigNeverStop.getDiretorioArquivosEnvio(), diretorioZIP).toString();
		TspdUtils.forceDirectory(caminhoDiretorio);
		TspdBackupArquivoEnvio tspdBackupArquivoEnvio = new TspdBackupArquivoEnvio();
		tspdBackupArquivoEnvio.setProduto("NFCe");
		tspdBackupArquivoEnvio.setPathOrigem(String.format("%s/NFCe", TspdConfigNeverStop.getDiretorioArquivosEnvio()));
		tspdBackupArquivoEnvio.setPathDestino(String.format("%s/NFCe/Zip", TspdConfigNeverStop.getDiretorioArquivosEnvio()));
		tspdBackupArquivoEnvio.start();
	}

	private void salvarContingenciaOfflineMonitor(String aConteudo ,String aFileName, TspdConverterReturn aTspdConverterReturn) {
		log("Preparando conteúdo para Serviço de Backup.");
		TspdUtils.saveToFile(String.format("Grupo=%s\nCNPJ=%s\nLogin=%s\nSenha=%s\nFormato=XML\nNumlote=%s\nIgnorarModo=true\n%s", TspdConfigEdoc.getGrupo(), TspdConfigEdoc.getCnpj(), TspdConfigEdoc.getLogin(), TspdConfigEdoc.getSenha(), aTspdConverterReturn.getNumLote(), aTspdConverterReturn.getXmlNota()),
				Paths.get(TspdConfigNeverStop.getDiretorioContingenciaOfflineMonitor()).toString(), aFileName);
		log(TspdConstMessages.LOG_ARQUIVO_SALVO, aFileName);
	}


	/**<p>Método que verificar o tamanho do arquivo a ser enviado.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @throws UnsupportedEncodingException
	 */
	private void verificaTamanhoXml(TspdConverterReturn aTspdConverterReturn) throws UnsupportedEncodingException
	{
		if (aTspdConverterReturn.getXmlNota().getBytes("UTF-8").length > XML_LIMIT_SIZE)
			throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARNFCE_ERRO_TAMANHO_XML_ULTRAPASSOU_LIMITE, CLASSNAME);
	}

	/**<p>Método responsável por verificar se a nota já existe, baseado em CNPJ-Ambiente-Serie-Numero e no cNF.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private static void verificaSeJaExisteDuplicadas(TspdConverterReturn aTspdConverterReturn)
	{
		log(TspdConstMessages.ENVIARNFCE_VERIFICANDO_DUPLICIDADES, getChaveFromEntrada(aTspdConverterReturn));
		verificaDuplicidadeSefaz(aTspdConverterReturn);
		verificaDuplicidadeCnf(aTspdConverterReturn);
	}
	
	/**<p>Método responsável por verificar se a nota já existe para o mesmo CNPJ-Ambiente-Serie-Numero. Se existir e a Numeração automática estiver ativada,atualizar XML um novo número, caso contrário lançar exceção.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private static void verificaDuplicidadeSefaz(TspdConverterReturn aTspdConverterReturn)
	{
		if (TspdConfigNeverStop.isAtivarNumeracaoAutomatica())
		{
			while (isDuplicidadeSefaz(aTspdConverterReturn))
			{
				log(TspdConstMessages.LOG_ATUALIZANDONUMERACAO_NOVAMENTE);
				aTspdConverterReturn.setXmlNota(trataNumeracao(aTspdConverterReturn.getXmlNota()));
			}
		}
		else if (isDuplicidadeSefaz(aTspdConverterReturn))
		{
			String cnpjEmitente = getCNPJEmitente(aTspdConverterReturn);
			String ambiente = getAmbiente(aTspdConverterReturn);
			String serie = getSerie(aTspdConverterReturn);
			String nnf = getNnf(aTspdConverterReturn);
			throw new EspdNeverStopDuplicidadeNumeracaoException(TspdConstMessages.ENVIARNFCE_ERRO_DUPLICIDADE, CLASSNAME, serie, cnpjEmitente, nnf, ambiente);
		}
	}

	private static boolean isDuplicidadeSefaz(TspdConverterReturn aTspdConverterReturn)
	{
		String cnpjEmitente = getCNPJEmitente(aTspdConverterReturn);
		String ambiente = getAmbiente(aTspdConverterReturn);
		String serie = getSerie(aTspdConverterReturn);
		String nnf = getNnf(aTspdConverterReturn);
		if (isNotaDuplicadaSefaz(cnpjEmitente, ambiente, serie, nnf))
		{
			deletaNumeracaoJaReutilizada(cnpjEmitente, serie, nnf);
			return true;
		}
		return false;
	}

	private static void deletaNumeracaoJaReutilizada(String aCnpjEmitente, String aSerie, String aNnf)
	{
		log(TspdConstMessages.LOG_DELETANUMERACAOJAREUTILIZADA, aNnf, aSerie, aCnpjEmitente);

		Session.begin();
		try
		{
			Session.delete(new TspdNumAutomatico(aCnpjEmitente, Integer.parseInt(aSerie), Integer.parseInt(aNnf)));
			Session.commit();
		}
		catch (Exception e)
		{
			Session.rollback();
		}
	}

	/**
	 * Método para verificar se a NFCe é duplicada
	 *
	 * @param cnpjEmitente O cnpj do emitente.
	 * @param ambiente O ambiente do emitente.
	 * @param serie O valor da serie a ser comparada
	 * @param nnf O número da nota a ser comparado
	 */
	private static boolean isNotaDuplicadaSefaz(String cnpjEmitente, String ambiente, String serie, String nnf)
	{
		try {
			Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

			criteria.add(Restrictions.eq("cnpj", cnpjEmitente))
			.add(Restrictions.eq("ambiente", ambiente))
			.add(Restrictions.eq("serie", serie))
			.add(Restrictions.eq("nnf", nnf))
			.add(Restrictions.ne("situacao", TspdSituacao.INUTILIZADA))
			.add(Restrictions.ne("situacao", TspdSituacao.REJEITADA))
			.setMaxResults(1);

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property("chave"), "chave");
			projectionList.add(Projections.property("serie"), "serie");
			projectionList.add(Projections.property("nnf"), "nnf");
			projectionList.add(Projections.property("ambiente"), "ambiente");
			projectionList.add(Projections.property("digestvalue"), "digestvalue");

			criteria.setProjection(projectionList);
			criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

			@SuppressWarnings("unchecked")
			List<TspdNFCe> queryResult = criteria.list();

			return queryResult.size() > 0;
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA_DUPLICADAS, CLASSNAME, e.getMessage());
		}
	}

	/**<p>Método responsável por consultar o status da nota, através do campo <b>cstat</b>.</p>
	 * @param aChave A chave a ser consultada
	 * @return A resposta da consulta
	 */
	public TspdTrataRetornoEdocEnvio consultarNotaEdoc(String aChave)
	{
		TspdLog.log(CLASSNAME, Level.INFO, "Consultando a nota no Edoc/SaaS para identificar sua situação, chave: " + aChave);
		telemetria.SendTelemetriaPing("consultarNotaEdoc", "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString(), aChave);

		TspdCaseInsensitiveHashMap params = new TspdCaseInsensitiveHashMap();
		params.put("filtro", String.format("chave=%s", aChave));
		params.put("limite", "1");
		params.put("campos", "codnf,chave,cstat,motivo,nprotenvio,dtautorizacao");
		TspdConsultarNFCe aConsulta = new TspdConsultarNFCe();

		String resultado = aConsulta.processa(params);
		TspdLog.log(CLASSNAME, Level.INFO, "Retorno da consulta: " + resultado);

		if (resultado.toLowerCase().contains("nenhum registro encontrado"))
			throw new EspdNeverStopNotaNaoEncontradaException(TspdConstMessages.EXCEPTION_NOTA_NAO_ENCONTRADA, CLASSNAME, aChave);

		String delimitador = TspdConfigNeverStop.getDelimitadorCampo();
		String dados[] = resultado.split(delimitador, -1);

		if (dados.length < 6) // para se sair menos de 6 parametros a consulta nao retornou nada referente a chave da nota
			throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.ERRO_PARSEAR_CONSULTA_EXCEPTION, "TspdMonitoraEdoc", resultado);

		StringBuilder resposta = new StringBuilder();
		resposta.append(dados[0]).append(delimitador).append(dados[1]).append(delimitador).append(dados[2]).append(delimitador)
		.append(dados[3]).append(delimitador).append(dados[4]).append(delimitador).append(dados[5]).append(TspdConfigNeverStop.getDelimitadorLinha());

		telemetria.SendTelemetriaCommunicationResult("", CLASSNAME, resposta.toString(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave.substring(0,2)).toString());
		return new TspdTrataRetornoEdocEnvio(resposta.toString());
	}

	public static void verificaDuplicidadeCnf(TspdConverterReturn aTspdConverterReturn)
	{
		if (!TspdConfigNeverStop.isPermitirDuplicidadeCnf())
		{
			String cnf = TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "cNF");
			String cnpjEmitente = getCNPJEmitente(aTspdConverterReturn);
			String ambiente = getAmbiente(aTspdConverterReturn);
			String serie = getSerie(aTspdConverterReturn);
			if (isNotaDuplicadaCnf(cnf, cnpjEmitente, ambiente, serie))
			{
				String chave = getChaveFromEntrada(aTspdConverterReturn);
				reaproveitaNumeracaoDeNotaComMesmoCnf(aTspdConverterReturn, cnpjEmitente);
				throw new EspdNeverStopNotaJaCadastradaException(TspdConstMessages.PERSISTENCIA_NOTA_EXISTENTE, CLASSNAME, cnf, cnpjEmitente, chave);
			}
		}
	}

	public static String getChaveFromEntrada(TspdConverterReturn aTspdConverterReturn)
	{
		String chave = TspdUtils.getValueTagXPath(aTspdConverterReturn.getXmlNota(), "//@Id").substring(3);
		return chave;
	}

	public static void reaproveitaNumeracaoDeNotaComMesmoCnf(TspdConverterReturn aTspdConverterReturn, String aCnpjEmitente)
	{
		String serie = getSerie(aTspdConverterReturn);
		String nnf = getNnf(aTspdConverterReturn);
		Session.begin();
		try
		{
			new TspdControladorNumeracaoReaproveitada().armazenaNumeroParaReutilizacao(aCnpjEmitente, serie, nnf);
			Session.commit();
		}
		catch (Exception e)
		{
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_REAPROVEITARNUMERACAO_CNFDUPLICADO, CLASSNAME, e.getMessage());
		}
	}

	public static String getNnf(TspdConverterReturn aTspdConverterReturn)
	{
		return TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "nNF");
	}
	
	public static String getSerie(TspdConverterReturn aTspdConverterReturn)
	{
		return TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "serie");
	}

	/**
	 *
	 * @param cnf O valor do xml a ser comparado.
	 * @param cnpjEmitente O cnpj do emitente.
	 * @param ambiente O ambiente do emitente.
	 * @param serie O valor da serie a ser comparada.
	 * @return true ou false caso a notaNeverstopDB exista, ou não.
	 */
	private static boolean isNotaDuplicadaCnf(String cnf, String cnpjEmitente, String ambiente,
			String serie) {

		try {
			Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

			criteria.add(Restrictions.eq("cnf", cnf))
			.add(Restrictions.eq("cnpj", cnpjEmitente))
			.add(Restrictions.eq("ambiente", ambiente))
			.add(Restrictions.eq("serie", serie))
			.add(Restrictions.ne("situacao", TspdSituacao.INUTILIZADA))
			.add(Restrictions.ne("situacao", TspdSituacao.REJEITADA))
			.add(Restrictions.ne("situacao", TspdSituacao.EXCEPTION))
			.setMaxResults(1);

			ProjectionList projectionList = Projections.projectionList();
			projectionList.add(Projections.property("chave"), "chave");

			criteria.setProjection(projectionList);

			@SuppressWarnings("unchecked")
			List<TspdNFCe> queryResult = criteria.list();

			return queryResult.size() > 0;
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA_DUPLICADAS, CLASSNAME, e.getMessage());
		}
	}

	/**
	 * <p>Método responsável por tratar a resposta da requisição enviada ao Edoc/SaaS.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @param aChave A chave da nota que estavamos enviando.
	 * @param aTspdTrataRetorno A resposta do Edoc/SaaS.
	 * @return A String que será retornada ao cliente.
	 */
	private String tratarRetornoRequisicaoEdoc(TspdConverterReturn aTspdConverterReturn, String aChave, TspdTrataRetornoEdocEnvio aTspdTrataRetorno)
	{
		if (!aTspdTrataRetorno.getContemExcecao())
		{
			salvarLogEnvio(aTspdConverterReturn);
			String impressora = TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "Impressora");
			return tratarRetornoSucessoEnviaEdoc(aTspdTrataRetorno, impressora, true, false).trim();
		}
		else
		{
			return tratarRetornoEnviaEdocException(aTspdConverterReturn, aChave, aTspdTrataRetorno).trim();
		}
	}

	/**
	 * <p>Método responsável por tratar o retorno quando houve exceção no processamento do envio.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @param aChave A chave da nota que estavamos enviando.
	 * @param aTspdTrataRetorno A resposta do Edoc/SaaS.
	 * @return A string contendo a mensagem de retorno que será retornada ao cliente.
	 */
	private String tratarRetornoEnviaEdocException(TspdConverterReturn aTspdConverterReturn, String aChave, TspdTrataRetornoEdocEnvio aTspdTrataRetorno)
	{
		String retornoOriginalManager;


		if(isExceptionParaEntrarEmContingencia(aTspdTrataRetorno.getClasseException()) || isExceptionOutOfMemory(aTspdTrataRetorno.getMensagemException()) || isExceptionAccessViolation(aTspdTrataRetorno.getMensagemException()))
		{

			if (TspdUtils.isNFCeSaoPaulo(aChave))
				return salvaNotaExceptionException(aChave);

			entrarEmContingencia();
			if (TspdConfigNeverStop.isAtivarNumeracaoAutomatica())
				return tratarContingencia(aTspdConverterReturn, aChave);

			if (!TspdConfigNeverStop.isForcarContingencia())
				forçarContingenciaPorUmaHora();

			log(TspdConstMessages.LOG_SEMCOMUNICACAO);

			return salvaNotaExceptionException(aChave);
		}
		else if (isFalhaDeEsquema(aTspdTrataRetorno))
		{
			trataRetornoComFalhaDeEsquema(aChave);
			retornoOriginalManager = aTspdTrataRetorno.getRetornoOriginalManager();
		}
		else
		{
			sincronizaSituacaoComRetornoException(aTspdTrataRetorno, aChave, TspdSituacao.ENVIADA, TspdSituacao.EXCEPTION);
			retornoOriginalManager = aTspdTrataRetorno.getRetornoOriginalManager();
		}
		return retornoOriginalManager;
	}

	/**<p>Método para determinar se a Exception é Access Violation.</p>
	 * @param aClasse A mensagem da exceção que você deseja verificar.
	 * @return true ou false caso seja Access Violation.
	 */
	private boolean isExceptionAccessViolation(String aClasse) {
		return aClasse.toLowerCase().contains("access violation");
	}

	/**<p>Método para determinar se a Exception é OutOfMemory.</p>
	 * @param aClasse A mensagem da exceção que você deseja verificar.
	 * @return true ou false caso seja OutOfMemory.
	 */
	private boolean isExceptionOutOfMemory(String aClasse) {
		return aClasse.contains("EOutOfMemory");
	}

	/**
	 * <p>Método que força a contingencia por uma hora.</p>
	 */
	private void forçarContingenciaPorUmaHora() {

		log(TspdConstMessages.LOG_FORCARCONTINGENCIA_PORUMAHORA);

		TspdConfigNeverStop.setForcarContingencia(true);

		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					sleep(60 * 60 * 1000);
					TspdConfigNeverStop.setForcarContingencia(false);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * <p>Método responsável por salvar que a nota entrou em exception. Geralmente por não ter comunicação com o Edoc/SaaS.</p>
	 * @param aChave A chave da nota que estavamos enviando.
	 * @return A string contendo a mensagem de retorno que será retornada ao cliente.
	 */
	private String salvaNotaExceptionException(String aChave)
	{
		log(TspdConstMessages.LOG_SEMRESPOSTAAUTORIZACAO);
		String stringRetorno = null;
		if(!TspdUtils.isNFCeSaoPaulo(aChave))
			stringRetorno = "EXCEPTION,EspdNeverStopSemComunicacao,O Neverstop não conseguiu resposta de Autorização e devido a isso entrou em contingência. Por favor reenvie a nota incrementando sua numeração.";
		else
			stringRetorno = "EXCEPTION,EspdNeverStopContingenciaException,O Neverstop não conseguiu resposta de Autorização e o estado de São Paulo não possui contingência off-line.";
		TspdTrataRetornoEdocEnvio trataRetorno = new TspdTrataRetornoEdocEnvio(stringRetorno);
		sincronizaSituacaoComRetornoException(trataRetorno, aChave, TspdSituacao.EXCEPTION, TspdSituacao.EXCEPTION);
		return stringRetorno;
	}

	private boolean isExceptionParaEntrarEmContingencia(String aClasseException)
	{
		Pattern pattern = Pattern.compile("EspdManNFCeComunicaoWebServiceSefazException|EspdManNFCeStandByException|EspdManNFCeErroNaoCatalogadoException|EspdAuthenticateException|EspdManNFCeServicoParalisadoException|EspdAPIWebRouteNotFoundException|EspdCertStoreException|EOutOfMemory|EspdConnectionError", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(aClasseException);

		return matcher.find();
	}

	public static boolean isFalhaDeEsquema(TspdTrataRetornoEdocEnvio aTspdTrataRetornoEdocEnvio) {

		Pattern pattern = Pattern.compile("EspdSchemaValidationException|EspdManNFCeValidacaoException", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(aTspdTrataRetornoEdocEnvio.getMensagemException());

		return matcher.find();
	}

	private void trataRetornoComFalhaDeEsquema(String aChave) {

		Session.begin();
		try {
			reaproveitaNumeracaoEDeletaNota(aChave);
			Session.commit();
		} catch (Exception e) {
			Session.rollback();
		}
	}

	public static void reaproveitaNumeracaoEDeletaNota(String aChave) {
		TspdNFCe nota = TspdUtils.getNotaNeverstopDB(aChave);
		new TspdControladorNumeracaoReaproveitada().registraNumeroERealizarDescarte(nota);
	}

	/**<p>Método responsável por tratar a resposta da consulta, e gerar o retorno como String.</p>
	 * @param aTspdTrataRetorno A resposta do Edoc/SaaS.
	 * @param aImpressora O nome da Impressora.
	 * @param aRegistrarRejeitada true se deve checkar por rejeitada.
	 * @param aResolverEliminando true se deve resolver eliminando nota.
	 * @return A string contendo a mensagem de retorno que será retornada ao cliente.
	 */
	public static String tratarRetornoSucessoEnviaEdoc(TspdTrataRetornoEdocEnvio aTspdTrataRetorno, String aImpressora, boolean aRegistrarRejeitada, boolean aResolverEliminando)
	{
		TspdTime time = new TspdTime();
		String retornoDoEnvio;
		TspdRetornoEdocEnvio retornoEnvio = aTspdTrataRetorno.getRetornosEnvio().get(0);
		telemetria.SendTelemetriaPing("tratarRetornoSucessoEnviaEdoc", "NFCE", TspdUnidadeFederativa.valueOfCodigo(retornoEnvio.getChaveNota()).toString(), "");

		Session.begin();
		try
		{
			sincronizaNotaComRespostaDoEdoc(retornoEnvio);

			if (aRegistrarRejeitada)
			{
				registraNumeroCasoRejeitada(retornoEnvio);
			}
			else if (aResolverEliminando)
			{
				new TspdMonitoraEdoc().resolverEliminandoNota(TspdUtils.getNotaNeverstopDB(retornoEnvio.getChaveNota()));
			}

			Session.commit();
		}
		catch (Exception e)
		{
			Session.rollback();
			throw e;
		}

		enviarImpressao(retornoEnvio, aImpressora);

		retornoDoEnvio = retornoEnvio.toString();
		TspdLog.log(CLASSNAME, Level.INFO, "Retorno do envio: " + retornoDoEnvio);
		telemetria.SendTelemetriaTiming("tratarRetornoSucessoEnviaEdoc", time.getTimeElapsed(), time.startTime(), "NFCE");
		return retornoDoEnvio;
	}

	public static void registraNumeroCasoRejeitada(TspdRetornoEdocEnvio aRetornoEnvio)
	{
		if (podeReutilizarNumero(aRetornoEnvio))
		{
			Session.begin();
			try
			{
				TspdControladorNumeracaoReaproveitada controladorReaproveitada = new TspdControladorNumeracaoReaproveitada();

				TspdNFCe nota = getNFCe(aRetornoEnvio);

				if (!nota.getModoentrada().toUpperCase().equals("CONTINGENCIAOFFLINE"))
				{
					controladorReaproveitada.registraNumeroERealizarDescarte(nota);
					desvinculaNotasReferenciadasComAchaveDescartada(nota);
					TspdLog.log(CLASSNAME, Level.INFO, TspdConstMessages.LOG_DESCARTA_NOTA, nota.getChave());
				}

				Session.commit();
			}
			catch (Exception e)
			{
				Session.rollback();
				TspdLog.log(CLASSNAME, Level.WARN, TspdConstMessages.ERRO_REGISTRANDO_NUMERO, e.getClass().getSimpleName() + " - " + e.getMessage());
				throw e;
			}
		}
	}

	
	/**
	 * <p>Metodo Utilizado para desvincular notas que foram referenciadas com a chave que foi descartada</p>
	 * @param aNota O TspdNFCe que deve ser verificado, e caso possua referencia realizando o desvinculo da nota pendente.
	 */
	@SuppressWarnings("unchecked")
	public static void desvinculaNotasReferenciadasComAchaveDescartada(TspdNFCe aNota){
		Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);
		criteria.add(Restrictions.eq("chavenotapendente", aNota.getChave()));

		ProjectionList projectionList = Projections.projectionList();

		projectionList.add(Projections.property("chave"), "chave");
		projectionList.add(Projections.property("serie"), "serie");
		projectionList.add(Projections.property("nnf"), "nnf");
		projectionList.add(Projections.property("ambiente"), "ambiente");
		projectionList.add(Projections.property("digestvalue"), "digestvalue");

		criteria.setProjection(projectionList);
		criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

		List<TspdNFCe> result = criteria.list();

		Session.begin();
		try {
			for(TspdNFCe n : result){
				Session.getSession()
				.createQuery("UPDATE TspdNFCe n SET n.chavenotapendente = :chavenotapendente WHERE n.chave = :chave")
				.setParameter("chavenotapendente", null)
				.setParameter("chave", n.getChave())
				.executeUpdate();
			}
			Session.commit();
		} catch (Exception e) {
			TspdLog.log(CLASSNAME, Level.WARN, "Erro ao desvincular notas referenciadas: " +e.getMessage());
			Session.rollback();
			throw e;
		}
	}
	
	private static boolean podeReutilizarNumero(TspdRetornoEdocEnvio aTspdTrataRetorno)
	{
		return isRejeitada(aTspdTrataRetorno.getcStat()) && !isDuplicidade(aTspdTrataRetorno) && !isInutilizada(aTspdTrataRetorno) && !isCancelada(aTspdTrataRetorno) && !isDenegada(aTspdTrataRetorno);
	}

	private static boolean isDenegada(TspdRetornoEdocEnvio aTspdTrataRetorno) {
		return aTspdTrataRetorno.getcStat().equals("205");
	}

	private static boolean isCancelada(TspdRetornoEdocEnvio aTspdTrataRetorno) {
		return aTspdTrataRetorno.getcStat().equals("218");
	}

	private static boolean isDuplicidade(TspdRetornoEdocEnvio aTspdTrataRetorno)
	{
		return aTspdTrataRetorno.getcStat().equals("204") || aTspdTrataRetorno.getcStat().equals("539");
	}

	private static boolean isInutilizada(TspdRetornoEdocEnvio aTspdTrataRetorno) {
		return aTspdTrataRetorno.getcStat().equals("206");
	}

	private static void enviarImpressao(TspdRetornoEdocEnvio retornoEnvio, String impressora)
	{
		if (isAutorizada(retornoEnvio.getcStat()))
		{
			imprimirNFCe(retornoEnvio.getChaveNota(), impressora);
		}
	}

	/**<p>Método responsável por enviar a requisição de envio ao Edoc/SaaS via HTTP.</p>
	 * @param aParamReq A requisição de envio.
	 * @return A resposta do Edoc/SaaS após executar a requisição.
	 */
	public static TspdTrataRetornoEdocEnvio executaRequisicaoEnvioEdoc(TspdCaseInsensitiveHashMap aParamReq)
	{
		telemetria.SendTelemetriaPing("executaRequisicaoEnvioEdoc", "NFCe", "", "");
		log(TspdConstMessages.LOG_ENVIARNFCE_MODO_NORMAL);

	    TspdTrataRetornoEdocEnvio tspdTrataRetorno;
	    tspdTrataRetorno = new TspdTrataRetornoEdocEnvio(TspdRequisicaoHTTP.doRequestPost("envia", aParamReq));

	    log(TspdConstMessages.LOG_ENVIARNFCE_RETORNO_EDOC, tspdTrataRetorno.getRetornoOriginalManager());

		return tspdTrataRetorno;
	}

	/**
	 * <p>Método que seta o parâmetro de envio para o Edoc/SaaS.</p>
	 * @param aParams O TspdCaseInsensitiveHashMap onde iremos setar os parâmetros.
	 * @param aQueryString O envio de requisição depois de tratar o <b>Manager</b> e tudo a parte.
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private void setParametrosEnvia(TspdCaseInsensitiveHashMap aParams, TspdProperties aQueryString, TspdConverterReturn aTspdConverterReturn)
	{
		String parametros = getParametrosEnvio("xml", aQueryString.getProperty("numlote"), getCamposRetorno(), aTspdConverterReturn.getXmlNota());
		aParams.put("arquivo", trataXmlManager(aTspdConverterReturn.getXmlManager(), parametros));
	}

	public static String trataXmlManager(String xmlManager, String parametros)
	{
		if (!TspdUtils.isStringVaziaOuNula(xmlManager))
		{
			final String tagFim = "</infNFe>";
			StringBuffer sbConteudo = new StringBuffer(parametros);
			sbConteudo.insert(parametros.indexOf(tagFim), xmlManager);
			parametros = sbConteudo.toString();
		}
		return parametros;
	}

	/**<p>Método que trata o <b>body</b> da requisição.</p>
	 * @param aRequisicao A requisição de envio.
	 * @param aProperties As Propriedades da requisição.
	 * @return O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private TspdConverterReturn tratarEntrada(TspdCaseInsensitiveHashMap aRequisicao, TspdProperties aProperties)
	{
		TspdConverterReturn converterReturn = getEntradaConvertida(aRequisicao, aProperties);

		converterReturn.setXmlNota(tratarCaracteresEspeciais(converterReturn.getXmlNota().replaceAll("\r\n", "|")));

		if (TspdConfigNeverStop.isAtivarNumeracaoAutomatica())
			converterReturn.setXmlNota(trataNumeracao(converterReturn.getXmlNota()));

		if (TspdConfigNeverStop.isResponsavelTecnicoAtivo() && converterReturn.getXmlNota().indexOf("<infRespTec>") == -1) // -1 if not found
		{
			String infRespTec = String.format("<infRespTec><CNPJ>%s</CNPJ><xContato>%s</xContato><email>%s</email><fone>%s</fone></infRespTec>",
					TspdConfigNeverStop.getResponsavelTecnicoCnpj(),
					TspdConfigNeverStop.getResponsavelTecnicoContato(),
					TspdConfigNeverStop.getResponsavelTecnicoEmail(),
					TspdConfigNeverStop.getResponsavelTecnicoFone());

			converterReturn.setXmlNota(converterReturn.getXmlNota().replace("</infNFe>", infRespTec + "</infNFe>"));

		}

		return converterReturn;
	}

	private String tratarCaracteresEspeciais(String aXmlNota)
	{
		return aXmlNota.replace("&amp;", "&").replaceAll("&(?!lt;|quot;)", "&amp;");
	}

	/**
	 * <p>Método que faz o tratamento da string, de acordo com os parâmetros de envio para o Edoc/SaaS.</p>
	 * @param aFormato O formato do envio.
	 * @param aLote O numero do lote.
	 * @param aCamposRetorno Os CamposRetorno do envio.
	 * @param aXmlNota A nota em XML.
	 * @return A requisição formada para o envio.
	 */
	public static String getParametrosEnvio(String aFormato, String aLote, String aCamposRetorno, String aXmlNota)
	{
		return String.format("IgnorarModo=True\r\nFormato=%s\r\nNumLote=%s\r\nCamposRetorno=%s\r\n%s", aFormato, aLote, aCamposRetorno, aXmlNota);
	}


	/**<p>Método que retorna o XML da nota com o valor da tag <b>nNF</b> trocado pela numeração automática.</p>
	 * @param aXmlNota A nota em XML.
	 * @return O XML da nota, com o valor da tag <b>nNF</b> trocado com a numeração retornada.
	 */
	private static String trataNumeracao(String aXmlNota)
	{
		return TspdNumeracaoAutomatica.atualizarXml(aXmlNota);
	}

	/**
	 * <p>Método que faz o tratamento do <b>body</b> de acordo com os parâmetros de envio para o Edoc/SaaS, lançando a exceção {@link EspdNeverStopCheckParamsException} caso o formato do
	 * arquivo enviado não seja compatível, ou o valor do número do lote, e caso não seja nulo, retorna o conteúdo XML na requisição.</p>
	 * @param aRequisicao A requisição de envio.
	 * @param aProperties As Propriedades da requisição.
	 * @return O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private TspdConverterReturn getEntradaConvertida(TspdCaseInsensitiveHashMap aRequisicao, TspdProperties aProperties)
	{
		TspdConverterReturn converterReturn;
		String conteudo;

		if (aRequisicao.get("arquivo") != null)
		{
			aProperties.load(aRequisicao.get("arquivo"));
			conteudo = aRequisicao.remove("arquivo");
		}
		else
		{
			aProperties.load(aRequisicao.getConteudoOriginal());
			conteudo = aRequisicao.getConteudoOriginal();
		}

		converterReturn = transformarEntrada(conteudo);

		return converterReturn;
	}

	/**
	 * <p>Método que define o status para <b>Contingência Off-line</b> e guarda o momento em que a contingência foi ativada.</p>
	 */
	private void entrarEmContingencia() {

		telemetria.SendTelemetriaPing("entrarEmContingencia", "NFCE", "", "");
		log(TspdConstMessages.LOG_ENVIARNFCE_STATUS_OFFLINE);
		TspdConfigEdoc.setEdocOnline(false);
		TspdConfigNeverStop.setDhCont(TspdUtils.getCurrentDateTime());
	}

	/**
	 * <p>Método que identifica e sincroniza a situação da nota com o retorno de exceção, trabalhando com a informação do método onde a exceção foi capturada, a situação e situação Edoc da nota.</p>
	 * @param aTspdTrataRetorno O TspdTrataRetornoEdocEnvio contendo o conteúdo para analise.
	 * @param aChave A chave que estavamos buscando.
	 * @param aSituacao A Situacão da nota
	 * @param aSituacaoEdoc A Situacão da nota que está no Edoc/SaaS
	 */
	public static void sincronizaSituacaoComRetornoException(TspdTrataRetornoEdocEnvio aTspdTrataRetorno, String aChave, TspdSituacao aSituacao, TspdSituacao aSituacaoEdoc) {

		TspdLog.log(TspdEnviarNFCe.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_ATUALIZANDO_INFORMACOES_EXCEPTION, aChave);

		TspdNFCe nota = TspdUtils.getNotaNeverstopDB(aChave);

		Session.begin();

		try {
			if(TspdUtils.isExceptionDuplicidadeDeNota(aTspdTrataRetorno.getClasseException()))
			{
				nota.setSituacao(TspdSituacao.EXCEPTION);
				nota.setPendenciaresolvida(Integer.valueOf(1));
			}
			else
			{
				nota.setSituacao(aSituacao);
			}

			nota.setSituacaoedoc(aSituacaoEdoc);
			nota.setXmotivo(aTspdTrataRetorno.getMensagemException());

			Session.update(nota);
			Session.commit();
			TspdLog.log(TspdEnviarNFCe.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_ATUALIZANDO_INFORMACOES, aChave, nota.getSituacao(), nota.getSituacaoedoc());
		} catch (Exception e) {
			Session.rollback();
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_ATUALIZAR_CONTEUDO, CLASSNAME, e.getMessage());
		}
	}

	/**<p>Método responsável por preencher o objeto de retorno {@link TspdRetornoEdocEnvio} que contem informações da nota consultada/enviada.</p>
	 * @param aCamposRetorno Os campos que devem retornar.
	 * @param aCodNF O código que representa a numeração da nota.
	 * @param aChave A chave da nota.
	 * @param aMotivo O motivo do status.
	 * @param aNProtEnvio O número do protocolo de envio.
	 * @param aDtAutorizacao A data de autorização.
	 * @return Um {@link TspdRetornoEdocEnvio} com as informações da nota.
	 */
	private TspdRetornoEdocEnvio preencheCamposRetorno(List<String> aCamposRetorno, String aCodNF, String aChave, String aMotivo, String aNProtEnvio, String aDtAutorizacao)
	{
		TspdRetornoEdocEnvio resposta;

		resposta = new TspdRetornoEdocEnvio();

		resposta.setCodigo(aCamposRetorno.contains("codnf") ? aCodNF : "");
		resposta.setChaveNota(aCamposRetorno.contains("chave") ? aChave : "");
		resposta.setcStat(aCamposRetorno.contains("cstat") ? "999" : "");
		resposta.setMotivo(aCamposRetorno.contains("motivo") ? aMotivo : "");
		resposta.setnProtEnvio(aCamposRetorno.contains("nprotenvio") ? aNProtEnvio : "");
		resposta.setDtautorizacao(aCamposRetorno.contains("dtautorizacao") ? aDtAutorizacao : "");

		return resposta;
	}

	/**<p>Método responsável por tratar o retorno da contingência realizada.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @param aCodNF O código que representa a numeração da nota.
	 * @param aChaveNFCe A chave da nota.
	 * @return A resposta da contingência realizada.
	 */
	private TspdRetornoEdocEnvio trataRetorno(TspdConverterReturn aTspdConverterReturn, String aCodNF, String aChaveNFCe) {
		if (TspdCamposRetorno.getInstance().getCamposRetorno().size() > 0)
			return preencheCamposRetorno(TspdCamposRetorno.getInstance().getCamposRetorno(), aCodNF, aChaveNFCe, "Registrada como Contingencia Offline", "", "");
		return new TspdRetornoEdocEnvio(aCodNF, aChaveNFCe, "999", "Registrada como Contingencia Offline", "", "");
	}

	/**
	 * <p>Método que altera o conteúdo da nota para <b>Contingência Off-line</b> e trata a <b>numeração</b> caso esteja ativada, caso já exista uma numeração conciliada
	 *  armazenada, o método primeiramente irá visualiza-la e substituir, caso não exista uma numeração disponível o método ira atualizara numeração.</p>
	 * @param aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @param aChave A chave que estavamos buscando.
	 */
	private String tratarContingencia(TspdConverterReturn aTspdConverterReturn, String aChave) {

		telemetria.SendTelemetriaPing("tratarContingencia", "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString(), "");
		aTspdConverterReturn.setXmlNota(createNFCeContingencia(aTspdConverterReturn.getXmlNota(), aChave != null));

		String chaveNFCe = saveNotaEmContingenca(aChave, aTspdConverterReturn);

		if (TspdConfigNeverStop.isForcarContingencia())
			log(TspdConstMessages.LOG_FORCARCONTINGENCIA_ENVIANDO);

		TspdRetornoEdocEnvio tspdRetornoEdocEnvio = trataRetorno(aTspdConverterReturn, getCNf(chaveNFCe), chaveNFCe);

		log(TspdConstMessages.LOG_ENVIARNFCE_TRATA_CONTINGENCIA, chaveNFCe);

		String impressora = TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "Impressora");

		imprimirNFCe(chaveNFCe, impressora);

		salvarLogEnvio(aTspdConverterReturn);

		telemetria.SendTelemetriaCommunicationResult("tratarContingencia", CLASSNAME, tspdRetornoEdocEnvio.toString(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());

		return tspdRetornoEdocEnvio.toString();
	}

	private String getCNf(String chaveNFCe) {
		return chaveNFCe.substring(35, 43);
	}

	/**<p>Método responsável por retornar os campos de retorno.</p>
	 * @return A String com os campos de retorno.
	 */
	public static String getCamposRetorno()
	{
		return "codnf,chave,cstat,motivo,nprotenvio,dtautorizacao";
	}

	/**<p>Método responsável por transformar a querystring em XML. Caso houver erro lançar exceção.</p>
	 * @param aQueryString A queryString.
	 * @return O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private TspdConverterReturn transformarEntrada(String aQueryString) {

		TspdProperties properties = new TspdProperties();
		properties.load(aQueryString);
		String formato = properties.getProperty("Formato");
		String numLote = properties.getProperty("NumLote");

		log(TspdConstMessages.LOG_ENVIARNFCE_VERIFICANDO_FORMATO_ENTRADA);
		log(TspdConstMessages.LOG_ENVIARNFCE_FORMATO, formato);
		log(TspdConstMessages.LOG_ENVIARNFCE_NUMLOTE, numLote);

		if (formato == null || numLote == null)
			throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARNFCE_ERRO_FORMATO, CLASSNAME);

		TspdConverterReturn converterReturn = converterEntradaTratada(aQueryString, formato);
		converterReturn.setNumLote(numLote);

		return converterReturn;
	}

	/**<p>Método que converte e tratar a entrada dependendo do formato.</p>
	 * @param aQueryString A queryString.
	 * @param aFormato O formato do conteúdo.
	 * @return O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private TspdConverterReturn converterEntradaTratada(String aQueryString, String aFormato) {

		if (aFormato.toLowerCase().equals("tx2"))
			return converterTx2ParaXml(aQueryString);
		return obterConteudoXml(TspdUtils.compresXml(aQueryString));
	}

	/**<p>Método responsável por gerar o {@link TspdConverterReturn} contendo o XML.</p>
	 * @param aConteudo A string contendo o conteúdo.
	 * @return O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 */
	private TspdConverterReturn obterConteudoXml(String aConteudo)
	{
		Pattern pattern = Pattern.compile("(^|\\n)\\<.*?\\>($|\\n)", Pattern.MULTILINE);
		Matcher matcher = pattern.matcher(aConteudo);
		if (matcher.find())
		{
			log(TspdConstMessages.LOG_ENVIARNFCE_RETORNANDO_XML);
			return tratarXML(matcher.group());
		}
		throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARNFCE_ERRO_CONTEUDO_ARQUIVO, "TspdEnviarNFCe");
	}

	/**<p>Método responsável por tratar o conteúdo XML e determinar se possui a tag <b>Manager</b>.</p>
	 * @param aConteudoXml A string contendo o conteúdo.
	 * @return O {@link TspdConverterReturn} com o conteúdo XML e, se houver, a tag <b>Manager</b>.
	 */
	private TspdConverterReturn tratarXML(String aConteudoXml) {

		String conteudoXml = TspdUtils.removePrefixXml(aConteudoXml);
		Pattern pattern = Pattern.compile("<Manager>.*?<\\/Manager>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(conteudoXml);

		if (matcher.find())
		{
			conteudoXml = conteudoXml.replace(matcher.group(), "");

			return new TspdConverterReturn(conteudoXml, matcher.group());
		}
		return new TspdConverterReturn(conteudoXml, null);
	}

	/**<p>Método que converte o conteúdo TX2 em XML.</p>
	 * @param aQueryString A QueryString.
	 * @return O {@link TspdConverterReturn} com o arquivo convertido.
	 */
	private TspdConverterReturn converterTx2ParaXml(String aQueryString)
	{

		TspdConverter manager = TspdConverterFactory.getConverter(TspdConfigEdoc.getVersaoEsquema());
		log(TspdConstMessages.LOG_ENVIARNFCE_INICIANDO_CONVERSAO_TX2);
		TspdConverterReturn tspdConverterReturn = manager.converter(aQueryString);

		String xmlNota = tspdConverterReturn.getXmlNota();

		if(!TspdUtils.getValueTag(xmlNota, "NFe").isEmpty())
			tspdConverterReturn.setXmlNota(TspdUtils.getValueTag(xmlNota, "NFe"));

		log(TspdConstMessages.LOG_ENVIARNFCE_FINALIZANDO_CONVERSAO_TX2);

		return tspdConverterReturn;
	}

	/**
	 * <p>Método que cria a nota em modo de <b>Contingência Off-line</b>, atualizando tpEmis, dhCont, xJust e dhEmi e regerando a chave.</p>
	 * @param aXml A string contendo o conteúdo.
	 * @param aReaproveitarNumero Identifica se será usado o numero reaproveitado.
	 * @return A nota em XML configurada em Contingência Off-line.
	 */
	private String createNFCeContingencia(String aXml, boolean aReaproveitarNumero) {

		log(TspdConstMessages.LOG_ENVIARNFCE_INICIANDO_CONTINGENCIA);
		String xmlTrabalho = converteXMLemContingencia(aXml);

		xmlTrabalho = atualizarDhEmis(xmlTrabalho);

		xmlTrabalho = regerarChave(xmlTrabalho, aReaproveitarNumero);

		if(TspdConfigNeverStop.isValidarRegrasSefaz())
			TspdRuleLoader.executaRegras(xmlTrabalho, TspdConfigEdoc.getVersaoEsquema());

		return xmlTrabalho;
	}

	private String regerarChave(String aXmlTrabalho, boolean aReaproveitarNumero) {

		String xmlResucao;
		if (aReaproveitarNumero && TspdConfigNeverStop.isAtivarNumeracaoAutomatica()) {
			xmlResucao = TspdNumeracaoAutomatica.atualizarXml(aXmlTrabalho);
			log(TspdConstMessages.LOG_ENVIARNFCE_ATUALIZANDO_NUMERACAO);
		} else
			xmlResucao = TspdProcessadorDeChave.regerarChaveXML(aXmlTrabalho);
		return xmlResucao;
	}

	/**<p>Método que atualiza a tag <b>dhEmi</b> gerando uma nova data.</p>
	 * @param aXmlTrabalho O XML a ser atualizado.
	 * @return O XML atualizado.
	 */
	private String atualizarDhEmis(String aXmlTrabalho) {

		String dhEmi = TspdUtils.getCurrentDateTime();
		log(TspdConstMessages.LOG_ENVIARNFCE_ALTERANDO_DHEMI, dhEmi);
		return TspdUtils.setValueTag(aXmlTrabalho, "dhEmi", dhEmi);
	}

	/**
	 * <p>Método que tenta salva a nota em contingenca, caso haja erro ao salvar, uma exception será lançada.</p>
	 * @param aChave A chave que estavamos buscando.
	 * @param aTspdConverterReturn O {@link TspdConverterReturn} contendo o conteúdo da nota em XML.
	 * @return A chave gerada para a nota.
	 */
	private String saveNotaEmContingenca(String aChave, TspdConverterReturn aTspdConverterReturn)
	{
		try {
			TspdNFCe notaRecebida = new TspdNFCe();
			log(TspdConstMessages.LOG_ENVIARNFCE_INICIANDO_ARMAZENAMENTO_CONTINGENCIA);
			String chaveNFCe = TspdProcessadorDeChave.getChaveNFCe(aTspdConverterReturn.getXmlNota());
			log(TspdConstMessages.LOG_ENVIARNFCE_ARMAZENANDO_CHAVE, chaveNFCe);

			if (aChave == null || aChave.isEmpty())
			{
				synchronized (this) {
					verificarDuplicadaEArmazenaContingencia(aChave, aTspdConverterReturn, notaRecebida, chaveNFCe);
				}
			}
			else
			{
				atualizaSituacaoNotaParaPendente(aChave);
				persistirNotaEmContingencia(aChave, aTspdConverterReturn, notaRecebida, chaveNFCe);
			}

			return chaveNFCe;

		} catch (EspdNeverStopDuplicidadeNumeracaoException e) {
			throw e;
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_ARMAZENAR_CONTINGENCIA, CLASSNAME, e.getMessage());
		}
	}

	private static void persistirNotaEmContingencia(String aChave, TspdConverterReturn aTspdConverterReturn, TspdNFCe aNotaRecebida, String aChaveNFCe) throws Exception
	{
		setAtributosNFCeContingencia(aChave, aTspdConverterReturn, aNotaRecebida, aChaveNFCe);

		Session.begin();
		try
		{
			Session.saveOrUpdate(aNotaRecebida);
			Session.commit();
			log(TspdConstMessages.LOG_ENVIARNFCE_FINALIZANDO_ARMAZENAMENTO, aNotaRecebida.getChave(), aNotaRecebida.getDigestValue());
		}
		catch (Exception en)
		{
			Session.rollback();
			TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ENVIARNFCE_ERRO_ARMAZENAR_NOTA, aNotaRecebida.getChave(), en.getMessage());
			throw en;
		}
	}

	/**<p>Método responsável por setas os atributos da nota em contingência para ser usado posteriormente ao persistir a nota em modo de contigência offline.</p>
	 * @param aChave A chave da nota
	 * @param aTspdConverterReturn O objeto que contem o conteúdo de processamento.
	 * @param aNotaRecebida A nota Recebida.
	 * @param aChaveNFCe A chave da nota recebida.
	 */
	private static void setAtributosNFCeContingencia(String aChave, TspdConverterReturn aTspdConverterReturn, TspdNFCe aNotaRecebida, String aChaveNFCe)
	{
		aNotaRecebida.setChave(aChaveNFCe);
		aNotaRecebida.setChavenotapendente(aChave);
		aNotaRecebida.setAmbiente(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpAmb"));
		aNotaRecebida.setSerie(getSerie(aTspdConverterReturn));
		aNotaRecebida.setNnf(getNnf(aTspdConverterReturn));
		aNotaRecebida.setCNf(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "cNF"));
		aNotaRecebida.setCnpj(getCNPJEmitente(aTspdConverterReturn));
		aNotaRecebida.setModoentrada(TspdTipoEmissao.codeToStr(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpEmis")));
		aNotaRecebida.setSituacao(TspdSituacao.AUTORIZADA);
		aNotaRecebida.setCstat("999");
		aNotaRecebida.setDtemissao(TspdUtils.xmlDateToDate(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "dhEmi")));
		aNotaRecebida.setDtcontingencia(TspdUtils.xmlDateToDate(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "dhCont")));
		aNotaRecebida.setDigestValue(TspdUtils.getDigestValue(aTspdConverterReturn.getXmlNota()));
		aNotaRecebida.setXmlenvio(aTspdConverterReturn.getXmlNota().toCharArray());
		aNotaRecebida.setDtcadastro(TspdUtils.xmlDateToDate(TspdUtils.getCurrentDateTimeSemFuso()));
		fillTagManagerFields(aTspdConverterReturn, aNotaRecebida);
		aNotaRecebida.setSincronizadoedoc(0);
	}

	public static String getCNPJEmitente(TspdConverterReturn aTspdConverterReturn) {
		String xEmit = TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "emit");
		String xCNPJEmit = TspdUtils.getValueTag(xEmit, "CNPJ");
		return xCNPJEmit;
	}

	public static String getAmbiente(TspdConverterReturn aTspdConverterReturn)
	{
		return TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpAmb");
	}

	/**
	 * <p>Método responsável por atualizar a situação da nota original da chamada para <b>Pendente</b>.</p>
	 * @param aChave A chave que estavamos buscando.
	 */
	private void atualizaSituacaoNotaParaPendente(String aChave)
	{
		telemetria.SendTelemetriaPing("atualizaSituacaoNotaParaPendente", "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString(), "");
		log(TspdConstMessages.LOG_ENVIARNFCE_ATUALIZANDO_SITUACAO_PENDENTE, aChave);
		TspdNFCe nota = TspdUtils.getNotaNeverstopDB(aChave);

		Session.begin();

		try {
			nota.setSituacao(TspdSituacao.PENDENTE);
			nota.setReferenciada(1);
			Session.update(nota);
			Session.commit();
			log(TspdConstMessages.LOG_ENVIARNFCE_ATUALIZANDO_SITUACAO_NOTA, nota.getChave(), nota.getSituacao(), nota.getNprotenvio());
		} catch (Exception e) {

			Session.rollback();
			TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ENVIARNFCE_ERRO_ATUALIZAR_SITUACAO, aChave);
			telemetria.SendTelemetriaException("atualizaSituacaoNotaParaPendente", CLASSNAME, e.getMessage(), "NFCe", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());
			throw e;
		}
	}

	/**<p>Método responsável por salvar a nota Recebida.</p>
	 * @param aTspdConverterReturn O {@link TspdConverterReturn} contendo o conteúdo da nota em XML.
	 * @param aChave A chave da nota.
	 */
	private static void saveNotaRecebida(TspdConverterReturn aTspdConverterReturn, String aChave) {

		try
		{
			log(TspdConstMessages.LOG_ENVIARNFCE_ARMAZENANDO_CHAVE, aChave);
			TspdNFCe notaRecebida = criarNFCeParaSalvar(aTspdConverterReturn, aChave);
			persistirNFCeRecebida(aChave, notaRecebida);
			TspdLog.log(CLASSNAME, "Nota " + aChave + " armazenada com sucesso!", Level.INFO);
		} catch (Exception e) {
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_ARMAZENAR_CONTEUDO, CLASSNAME, e.getMessage());
		}
	}

	private static void persistirNFCeRecebida(String aChave, TspdNFCe aNotaRecebida) throws Exception {

		Session.begin();
		try
		{
			Session.saveOrUpdate(aNotaRecebida);
			Session.commit();
			log(TspdConstMessages.LOG_ENVIARNFCE_FINALIZANDO_ARMAZENAMENTO, aNotaRecebida.getChave(), aNotaRecebida.getDigestValue());
		}
		catch (Exception e)
		{
			Session.rollback();
			tratarExcecaoAoSalvarNotaRecebida(aChave, aNotaRecebida, e);
		}
	}

	private static void tratarExcecaoAoSalvarNotaRecebida(String aChave, TspdNFCe aNotaRecebida, Exception en) throws Exception
	{
		if (en.getClass().getSimpleName().equals("ConstraintViolationException"))
		{
			throw new EspdNeverStopNotaJaCadastradaException(TspdConstMessages.PERSISTENCIA_CHAVENOTA_EXISTENTE, CLASSNAME, aChave);
		}
		else
		{
			TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.LOG_ENVIARNFCE_ERRO_ARMAZENAMENTO, aNotaRecebida.getChave(), en.getMessage());
			throw en;
		}
	}

	private static TspdNFCe criarNFCeParaSalvar(TspdConverterReturn aTspdConverterReturn, String aChave)
	{
		TspdNFCe notaRecebida = new TspdNFCe();
		notaRecebida.setChave(aChave);
		notaRecebida.setAmbiente(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpAmb"));
		String tpEmis = TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "tpEmis");
		notaRecebida.setModoentrada(TspdTipoEmissao.codeToStr(tpEmis));
		notaRecebida.setSerie(getSerie(aTspdConverterReturn));
		notaRecebida.setNnf(getNnf(aTspdConverterReturn));
		notaRecebida.setCNf(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "cNF"));
		notaRecebida.setCnpj(getCNPJEmitente(aTspdConverterReturn));
		notaRecebida.setSituacao(TspdSituacao.RECEBIDA);
		notaRecebida.setDtemissao(TspdUtils.xmlDateToDate(TspdUtils.getValueTag(aTspdConverterReturn.getXmlNota(), "dhEmi")));
		notaRecebida.setDigestValue(TspdUtils.getDigestValue(aTspdConverterReturn.getXmlNota()));
		notaRecebida.setXmlenvio(aTspdConverterReturn.getXmlNota().toCharArray());
		notaRecebida.setDtcadastro(TspdUtils.xmlDateToDate(TspdUtils.getCurrentDateTimeSemFuso()));
		notaRecebida.setSincronizadoedoc(0);
		fillTagManagerFields(aTspdConverterReturn, notaRecebida);
		return notaRecebida;
	}

	/**
	 * <b>Método responsável por construir o objeto com as tags passadas no <b>Manager</b>.</b>
	 * @param  aTspdConverterReturn O TspdConverterReturn que contem informações durante a execução do envio da nota.
	 * @param  aNotaRecebida A notaNeverstopDB a ser preenchida
	 */
	public static void fillTagManagerFields(TspdConverterReturn aTspdConverterReturn, TspdNFCe aNotaRecebida) {
		if (aTspdConverterReturn.getXmlManager() != null) {
			aNotaRecebida.setValorRecebido(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "ValorRecebido"));
			aNotaRecebida.setValorTroco(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "ValorTroco"));
			aNotaRecebida.setEmaildestinatario(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "EmailDestinatario"));
			aNotaRecebida.setTexto(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "Texto"));
			aNotaRecebida.setAssunto(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "Assunto"));
			aNotaRecebida.setEmailCCo(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "EmailCCo"));
			aNotaRecebida.setModeloRtm(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "ModeloRtm"));
			aNotaRecebida.setQtdeCopiasDanfe(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "QtdeCopiasDanfe"));
			aNotaRecebida.setImpressora(TspdUtils.getValueTag(aTspdConverterReturn.getXmlManager(), "Impressora"));
			aNotaRecebida.setXmlTagManager(aTspdConverterReturn.getXmlManager().toCharArray());
		}
	}

	/**<p>Método responsável por copiar os dados retornados do Edoc/SaaS e salvar na <b>TspdNFCe</b>.</p>
	 * @param aRetornoEdocEnvio O TspdRetornoEdocEnvio contendo o conteúdo para analise.
	 */
	public static void sincronizaNotaComRespostaDoEdoc(TspdRetornoEdocEnvio aRetornoEdocEnvio) {

		try {
			telemetria.SendTelemetriaPing("sincronizaNotaComRespostaDoEdoc", "NFCE", TspdUnidadeFederativa.valueOfCodigo(aRetornoEdocEnvio.getChaveNota()).toString(), "");

			TspdLog.log(CLASSNAME, Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_ATUALIZA_RETORNO_EDOC, aRetornoEdocEnvio.getChaveNota());
			
			final TspdNFCe nota = getNFCe(aRetornoEdocEnvio);

			atualizaAtributosNFCe(aRetornoEdocEnvio, nota);

			Session.update(nota);

			TspdLog.log(CLASSNAME, Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_ATUALIZA_SINCRONIZADA, aRetornoEdocEnvio.getChaveNota(), nota.getSituacao(), nota.getNprotenvio());
		}
		catch (Exception e)
		{
			telemetria.SendTelemetriaException("sincronizaNotaComRespostaDoEdoc", CLASSNAME, e.getMessage(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(aRetornoEdocEnvio.getChaveNota()).toString());
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_ATUALIZAR_RETORNO_EDOC, CLASSNAME, e.getMessage());
		}
	}

	private static void atualizaAtributosNFCe(TspdRetornoEdocEnvio aRetornoEdocEnvio, TspdNFCe aNotaRecebida)
	{
		aNotaRecebida.setChave(aRetornoEdocEnvio.getChaveNota());
		aNotaRecebida.setCstat(aRetornoEdocEnvio.getcStat());

		if (aNotaRecebida.getCstat().matches("218") ||
				aNotaRecebida.getCstat().matches("135"))
		{
			aNotaRecebida.setSituacao(TspdSituacao.CANCELADA);
			aNotaRecebida.setSituacaoedoc(TspdSituacao.CANCELADA);
		}
		else
		{
			if (!isRejeitada(aNotaRecebida.getCstat()))
			{
				if (aNotaRecebida.getSituacao() != TspdSituacao.CANCELADA)
				{
					aNotaRecebida.setSituacao(TspdSituacao.AUTORIZADA);
					aNotaRecebida.setDtautorizacao(aRetornoEdocEnvio.getDtautorizacao());
				}

				aNotaRecebida.setSituacaoedoc(TspdSituacao.AUTORIZADA);
			}
			else
			{
				aNotaRecebida.setSituacao(TspdSituacao.REJEITADA);
				aNotaRecebida.setSituacaoedoc(TspdSituacao.REJEITADA);
				aNotaRecebida.setCancelamentoagendado(0);
			}
		}

		aNotaRecebida.setXmotivo(aRetornoEdocEnvio.getMotivo());
		aNotaRecebida.setNprotenvio(aRetornoEdocEnvio.getnProtEnvio());
		aNotaRecebida.setSincronizadoedoc(1);
	}

	private static TspdNFCe getNFCe(TspdRetornoEdocEnvio aRetornoEdocEnvio) {
		TspdNFCe nota = TspdUtils.getNotaNeverstopDB(aRetornoEdocEnvio.getChaveNota());
		return nota;
	}

	public static final void imprimirNFCe(final String aChave, final String aImpressora)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				log("Impressão automatica: " + TspdConfigImpressao.isImpressaoAutomatica());
				telemetria.SendTelemetriaPing("imprimirNFCe", "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString(), "Impressão automática NFCE");

				if (TspdConfigImpressao.isImpressaoAutomatica())
				{
					try
					{
						TspdTime time = new TspdTime();
						TspdLog.log(TspdEnviarNFCe.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_PREPARANDO_IMPRESSAO, aChave);

						TspdImprimirNFCe tspdImprimirNFCe = new TspdImprimirNFCe();

						TspdCaseInsensitiveHashMap requisicao = new TspdCaseInsensitiveHashMap();

						requisicao.put("ChaveNota", aChave);
						requisicao.put("Impressora", aImpressora);

						String resp = tspdImprimirNFCe.processa(requisicao);
						TspdLog.log(TspdEnviarNFCe.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_RESPOSTA_IMPRESSAO, resp);
						telemetria.SendTelemetriaTiming("imprimirNFCe", time.getTimeElapsed(), time.startTime(), "NFCE");
						telemetria.SendTelemetriaCommunicationResult("imprimirNFCe", CLASSNAME, resp, "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());
					}
					catch (Exception e)
					{
						telemetria.SendTelemetriaException("imprimirNFCe", CLASSNAME, e.getMessage(), "NFCE", TspdUnidadeFederativa.valueOfCodigo(aChave).toString());
						TspdLog.log(TspdEnviarNFCe.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_ERRO_IMPRESSAO, aChave, e.getMessage());
					}
				}

			}
		}).start();
	}

	public final String converteXMLemContingencia(String aXmlNota)
	{
		return atualizaXJustEDhCont(atualizaTipoEmissao(aXmlNota));
	}

	private String atualizaXJustEDhCont(String aXmlNota)
	{
		if (TspdConfigNeverStop.getDhCont().isEmpty())
			TspdConfigNeverStop.setDhCont(TspdUtils.getCurrentDateTime());

		String dhCont = TspdConfigNeverStop.getDhCont();
		String xJust = TspdConfigNeverStop.getJustificativaContingencia();

		Pattern pattern = Pattern.compile("<verProc>.*?(</verProc>)");
		Matcher matcher = pattern.matcher(aXmlNota);

		if (!matcher.find() || aXmlNota.contains("<dhCont>") || aXmlNota.contains("<xJust>"))
		{
			throw new EspdNeverStopContingenciaException(TspdConstMessages.ENVIARNFCE_ERRO_TAG_CONTINGENCIA, TspdEnviarNFCe.class.getSimpleName());
		}

		TspdLog.log(TspdUtils.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_CONVXMLCONT_TPEMIS, dhCont, xJust);

		return aXmlNota.replace("</verProc>", "</verProc><dhCont>" + dhCont + "</dhCont><xJust>" + xJust + "</xJust>");
	}

	/**
	 * Método que altera a tag tpEmis da nota para Contingência Off-line.
	 *
	 * @param aXmlNota A nota em XML.
	 */
	private String atualizaTipoEmissao(String aXmlNota)
	{
		TspdLog.log(CLASSNAME, Level.INFO, TspdConstMessages.LOG_ENVIARNFCE_CONVXMLCONT_TPEMIS);
		return TspdUtils.setValueTag(aXmlNota, "tpEmis", String.valueOf(TspdTipoEmissao.CONTINGENCIAOFFLINE.toInteger()));
	}


	public static boolean isRejeitada(String aCstat) {
		int cStat = Integer.parseInt(aCstat);
		if((cStat > 200 && cStat != 218) || cStat == 110)
			return true;
		return false;
	}

	public static boolean isAutorizada(String aCstat) {
		if(aCstat.equals("100"))
			return true;
		return false;
	}

	public String getChaveNota() {
		return this.chaveNota;
	}
}
