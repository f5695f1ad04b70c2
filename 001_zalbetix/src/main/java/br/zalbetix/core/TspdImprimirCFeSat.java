/*
 * Loads a CFe-SAT by key and prints or exports it. checkParamsImpressaoSat must run before
 * imprime, because it fills the cfeSat field that imprime reads. The note comes from the local
 * Session store if a row exists. Otherwise it comes from a TspdConsultarCFeSat query, whose
 * delimited reply is split into a new TspdCFeSat. The situation must be AUTORIZADA or CANCELADA.
 * imprime builds the request from TspdConfigImpressao settings and the stored XML, then writes the
 * configured printer name through TspdConfiguracaoESCPOS. It returns a message, text or path
 * depending on modoImpressao.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.exceptions.EspdNeverStopImpressaoSituacaoInvalidaException;
import br.zalbetix.exceptions.EspdNeverStopNFCeNaoEncontradaException;
import br.zalbetix.impressao.TspdConfiguracaoRequisicaoImpressaoCFeSat;
import br.zalbetix.impressao.TspdImpressaoCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * 
 * Classe responsavel por controlar todo o fluxo da atividade de Impressao de
 * CFe-SAT.
 *
 */
public class TspdImprimirCFeSat extends TspdImprimirBase {

	/**
	 * The %s takes the key without quotes, which is why consultarNotaEdoc lets only digit-only
	 * keys reach String.format.
	 */
	private static final String FILTRO = "chave=%s AND (xmlad <> '' AND (situacao='AUTORIZADA' OR situacao='CANCELADA'))";

	/**
	 * Used with matches(), so the whole key must be one or more digits; "" or "35a" fail.
	 */
	private static final Pattern CHAVE_NUMERICA = Pattern.compile("\\d+");

	private final String className = this.getClass().getSimpleName();
	private TspdCFeSat cfeSat = null;

	/**
	 * Order matters. checkParams fills chave, quantidade, modoImpressao and nomeArquivo, which
	 * getNotaDB needs, and verificaSituacaoNota reads the cfeSat that getNotaDB sets.
	 */
	public void checkParamsImpressaoSat(TspdCaseInsensitiveHashMap entradas) {
		checkParams(entradas);
		getNotaDB();
		verificaSituacaoNota();
		logarParametros();
	}

	private void logarParametros() {

		log(TspdConstMessages.LOG_IMPRIMIR_ATIVIDADE_ENTRADAS_PROCESSADAS, quantidade, chave, modoImpressao, nomeArquivo);
	}

	/**
	 * A database error is rolled back and rethrown, so only a missing row (null) falls through to
	 * the remote query.
	 */
	private void getNotaDB() {
		Session.begin();
		try {
			this.cfeSat = (TspdCFeSat) Session.getById(TspdCFeSat.class, chave);
			Session.commit();
		} catch (Exception e) {
			Session.rollback();
			throw e;
		}
		if (cfeSat == null) {
			getNotaEdoc(chave);
		}
	}

	private void getNotaEdoc(String chave) {
		tratarConsultaNotaEdoc(chave, consultarNotaEdoc(chave));
	}

	private boolean hasIndex(String[] campos, int indice) {
		return indice >= 0 && indice < campos.length;
	}

	/**
	 * Fields follow the column list in consultarNotaEdoc: situacao, xml, xmlad, xmladc,
	 * digestvalue. Field 0 always exists after split, but TspdSituacao.valueOf throws on unknown
	 * text. A missing xml or xmladc becomes an empty array, a missing xmlad throws not-found, and
	 * a missing digestvalue is left unset.
	 */
	private void tratarConsultaNotaEdoc(String chave, String retornoEdoc) {
		String[] campos = retornoEdoc.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()));
		cfeSat = new TspdCFeSat();
		cfeSat.setChave(chave);
		cfeSat.setSituacao(TspdSituacao.valueOf(campos[0]));
		if (hasIndex(campos, 1)) {
			cfeSat.setXmlenvio(tratarXml(campos[1]));
		}else {
			cfeSat.setXmlenvio("".toCharArray());
		}
		if (hasIndex(campos, 2)) {
			cfeSat.setXmlad(tratarXml(campos[2]));
		}else {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_DB_CUPOM_NAOENCONTRADO,
					this.className, chave);
		}
		if (hasIndex(campos, 3)) {
			cfeSat.setXmladc(tratarXml(campos[3]));
		}else {
			cfeSat.setXmladc("".toCharArray());
		}
		if (hasIndex(campos, 4)) {
			cfeSat.setDigestvalue(campos[4]);
		}
	}
	
	/**
	 * Strips CDATA, turns the literal text \delimiter back into the configured field delimiter,
	 * and drops the literal text \\linedelimiter.
	 */
	private char[] tratarXml(String xml){
		return TspdUtils.removeCData(xml).replaceAll(Pattern.quote("\\delimiter"), TspdConfigNeverStop.getDelimitadorCampo()).replace("\\\\linedelimiter", "").toCharArray();
	}

	/**
	 * The reply is trimmed first. An empty reply, or one containing "Nenhum registro encontrado",
	 * means not found. A reply containing "EXCEPTION" is raised as a query error carrying the
	 * reply text.
	 */
	private String consultarNotaEdoc(String chave) {
		if (chave == null || !CHAVE_NUMERICA.matcher(chave).matches()) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_DB_CUPOM_NAOENCONTRADO,
					className, chave);
		}
		String filtro = String.format(FILTRO,
				chave);
		String retorno = new TspdConsultarCFeSat().consultar(filtro,
				"situacao, xml, xmlad, xmladc, digestvalue", "TspdCFeSat", "", "", "").trim();
		if (retorno.isEmpty() || retorno.contains("Nenhum registro encontrado")) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_DB_CUPOM_NAOENCONTRADO,
					className, chave);
		}
		if(retorno.contains("EXCEPTION")){
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.IMPRIMIR_ERRO_CONSULTA_EDOC, this.className, retorno);

		}
		return retorno;
	}
	
	/**
	 * Needs checkParamsImpressaoSat to have run, or cfeSat is null here. For a cancelled note,
	 * details are hidden and xmladc is passed; otherwise xmladc stays null.
	 */
	public String imprime(TspdCaseInsensitiveHashMap entradas) {
		String nomeImpressoraAnterior = "";
		String xmladc = null;
		String xmlad = new String(cfeSat.getXmlad());
		Boolean exibirDetalhes = TspdConfigImpressao.getExibirDetalhes();
		Boolean cancelada = false;

		if (cfeSat.getSituacao().equals(TspdSituacao.CANCELADA)) {
			exibirDetalhes = false;
			cancelada = true;
			xmladc = new String(cfeSat.getXmladc());
		}

		TspdConfiguracaoRequisicaoImpressaoCFeSat configuracao = new TspdConfiguracaoRequisicaoImpressaoCFeSat(
				TspdConfigImpressao.getDiretorioDanfce(), impressora, quantidade,
				TspdModoImpressao.valueOf(modoImpressao), TspdConfigImpressao.getModeloImpressao(), exibirDetalhes,
				TspdConfigImpressao.getLogotipoEmitente(), TspdConfigImpressao.getMargemTopo(),
				TspdConfigImpressao.getMargemEsquerda(), TspdConfigImpressao.getNomePapel(), nomeArquivo,
				TspdConfigImpressao.getColunasTxt(), cancelada, TspdConfigSat.getVersaoEsquemaSat());

		TspdImpressaoCFeSat impressao = new TspdImpressaoCFeSat(configuracao);

		// The finally block runs the printer-name handling even when printing throws, and the
		// exception still propagates to the caller.
		try {
			impressao.imprimirCFeSat(xmlad, xmladc, cfeSat.getDigestValue());
		} finally {
			trataImpressoraAposImpressao(nomeImpressoraAnterior);
		}
		// Modes are compared ignoring case. "Impressora" returns a fixed message; "texto" returns
		// the URL path or the file's content. Any other mode returns nomeArquivo, which is
		// replaced by the URL path when the URL parameter is present.
		if (modoImpressao.equalsIgnoreCase("Impressora")) {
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
	 * The incoming argument is overwritten by the name loaded from the ESC/POS library before it
	 * is compared. Each library call is wrapped so that failures are only logged and never escape
	 * the finally block in imprime.
	 */
	private void trataImpressoraAposImpressao(String nomeImpressoraAnterior) {
		TspdLog.log(this.className, Level.INFO, "Tratando impressora após a impressão");
		try {
			TspdConfiguracaoESCPOS.IniciarDll();
			nomeImpressoraAnterior = TspdConfiguracaoESCPOS.CarregarNomeImpressora();
			TspdConfiguracaoESCPOS.FinalizarDll();
		} catch (Exception e) {
			TspdLog.log(this.className, Level.ERROR,
					"Erro ao ler impressora no arquivo " + TspdCaminhoDllEscpos.caminhoIniEscpos + ". "
							+ e.getMessage());
		}
		if (nomeImpressoraAnterior != TspdConfigImpressao.getNomeImpressora()) {
			try {
				TspdConfiguracaoESCPOS.IniciarDll();
				TspdConfiguracaoESCPOS.SalvarNomeImpressora(TspdConfigImpressao.getNomeImpressora());
				TspdConfiguracaoESCPOS.FinalizarDll();
			} catch (Exception e) {
				TspdLog.log(this.className, Level.ERROR,
						"Erro ao voltar impressora configurada no arquivo " + TspdCaminhoDllEscpos.caminhoIniEscpos
								+ ". " + e.getMessage());
			}
		}
	}

	/**
	 * Any situation other than AUTORIZADA or CANCELADA throws, so the remote filter and this check
	 * accept the same two states.
	 */
	private void verificaSituacaoNota() {
		if (!(cfeSat.getSituacao().equals(TspdSituacao.AUTORIZADA))
				&& !(cfeSat.getSituacao().equals(TspdSituacao.CANCELADA))) {
			throw new EspdNeverStopImpressaoSituacaoInvalidaException(
					TspdConstMessages.IMPRIMIR_SITUACAO_INVALIDA_SAT, this.className);
		}
	}

}
