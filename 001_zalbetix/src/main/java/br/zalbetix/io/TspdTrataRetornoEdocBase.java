package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConstValues;
import br.zalbetix.utils.TspdLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

/**
 * Base dos tratadores de retorno vindos do eDoc.
 * Guarda o retorno original e identifica retornos de exceção no formato
 * <b>EXCEPTION,&lt;Classe&gt;,&lt;mensagem&gt;</b>.
 */
public abstract class TspdTrataRetornoEdocBase {

	// Constantes
	private static final String PREFIXO_EXCECAO = "EXCEPTION,";
	
	// Linhas de retorno do eDoc sobre envio de e-mail, impressão ou Nota Segura (não são dados da nota)
	private static final Pattern RESPOSTA_EMAIL_IMPRESSAO_NOTASEGURA = Pattern.compile("^\\s*(e-?mail|impress|print|nota\\s?segura)", Pattern.CASE_INSENSITIVE);

	// Atributos
	private final String retornoOriginalManager;
	private boolean contemExcecao = false;
	private String classeException = "";
	private String mensagemException = "";


	// Construtor
	protected TspdTrataRetornoEdocBase(final String retorno) {
		this.retornoOriginalManager = retorno;
	}


	// Métodos Protegidos
	/**
	 * Verifica se o retorno é uma exceção (EXCEPTION,Classe,mensagem) e, se for, preenche classe e mensagem.
	 * @return O retorno a ser tratado.
	 */
	protected final String parsePossibleException() {
		final String retorno = retornoOriginalManager.trim();
		
		if (retorno.startsWith(PREFIXO_EXCECAO)) {
			final String[] partes = retorno.split(",", 3);
			
			setContemExcecao(true);
			setClasseException(partes[1].trim());
			setMensagemException(partes.length > 2 ? partes[2].trim() : "");
			
			log(TspdConstMessages.LOG_RETORNO_EDOC_EXCEPTION, retorno);
		}
		
		return retorno;
	}

	/**
	 * Desfaz o escape do delimitador de campo (\delimiter) dentro de um campo do retorno.
	 */
	protected static String desescapa(final String campo) {
		return campo.replaceAll(TspdConstValues.ESCAPED_DELIMITER, Matcher.quoteReplacement(TspdConfigNeverStop.getDelimitadorCampo()));
	}

	/**
	 * Indica se a linha é um retorno de envio de e-mail, impressão ou Nota Segura, e não dados da nota.
	 */
	protected final boolean IsEmailOrPrintOrNotaSeguraResponse(final String linha) {
		return RESPOSTA_EMAIL_IMPRESSAO_NOTASEGURA.matcher(linha).find();
	}

	protected final void log(final TspdConstMessages mensagem, final Object... args) {
		TspdLog.log(getClass().getSimpleName(), Level.INFO, mensagem, args);
	}

	protected final void setContemExcecao(final boolean contemExcecao) {
		this.contemExcecao = contemExcecao;
	}

	protected final void setClasseException(final String classeException) {
		this.classeException = classeException;
	}

	protected final void setMensagemException(final String mensagemException) {
		this.mensagemException = mensagemException;
	}


	// Métodos Públicos
	public final String getRetornoOriginalManager() {
		return retornoOriginalManager;
	}

	public final boolean getContemExcecao() {
		return contemExcecao;
	}

	public final String getClasseException() {
		return classeException;
	}

	public final String getMensagemException() {
		return mensagemException;
	}

}
