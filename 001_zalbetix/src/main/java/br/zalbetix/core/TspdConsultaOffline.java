/*
 * Runs offline queries over locally stored notes. It builds a SQL WHERE clause from the "filtro"
 * and "ambiente" parameters, uses "consulta" to pick the table and column list, runs the query
 * inside a Session, and joins the rows into one delimited text. When "linkqrcode" is "1", the
 * query step is skipped and a QR code is generated from the stored XML of the note named by
 * "chavenota". The field and row delimiters come from TspdConfigNeverStop. Values that contain
 * either delimiter are escaped so the output can still be split.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.database.TspdTipoBancoDeDados;
import br.zalbetix.exceptions.EspdNeverStopBaseException;
import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.exceptions.EspdNeverStopConsultaOfflineCheckParamsException;
import br.zalbetix.exceptions.EspdNeverStopErroAoRealizarConsultaOfflineException;
import br.zalbetix.impressao.TspdImpressaoCFeSat;
import br.zalbetix.impressao.TspdQRCodeNFCe;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;

import static br.zalbetix.types.TspdConstMessages.*;
import static java.lang.String.format;

public class TspdConsultaOffline implements TspdAtividade {

	/**
	 * Created once per instance and reused by every CFe QR code generation in gerarQRCodeCFe.
	 */
	protected final XPath xpath = XPathFactory.newInstance().newXPath();

	private final String className = getClass().getSimpleName();

	/**
	 * Used for the discarded-notes table as is, without formatarCampos. The names therefore get no
	 * "n." prefix, and campos stays null, so the single-column rewrap in processaConsulta never
	 * applies to this branch.
	 */
	private final String CAMPOS_CONSULTA_DESCARTADA = "handle,chave,cstat,xmotivo,dtemissao,xmlenvio,modoentrada,cnf,nnf,serie,cnpj";

	private void log(TspdConstMessages constMessage) {
		TspdLog.log(className, Level.INFO, constMessage);
	}

	private void log(TspdConstMessages constMessage, Object... valores) {
		TspdLog.log(className, Level.INFO, constMessage, valores);
	}

	/**
	 * Catches every exception, so callers always get a string. A failure is sent to telemetry and
	 * returned as converted error text instead of being thrown.
	 */
	@Override
	public final String processa (TspdCaseInsensitiveHashMap parametros) {
		try {

			TspdTelemetria.getTelemetria().SendTelemetriaPing("ConsultaOffline", "NFCE", "", "");

			return processaConsulta(parametros);

		} catch (Exception ex) {

			TspdTelemetria.getTelemetria().SendTelemetriaException("ConsultaOffline", className, ex.getMessage(), "NFCE", "");

			return tratarExcecao(ex);

		}
	}

	private String processaConsulta (TspdCaseInsensitiveHashMap parametros) {
		try {
			TspdTime time = new TspdTime();

			// The default or parsed filter is built first, and ambiente is then appended with
			// "and".
			String filtro = getFiltroTratado(parametros);
			filtro = tratarAmbiente(filtro, parametros);
			log(LOG_CONSULTAOFFLINE_INICIANDO, filtro);
			String campos = null;
			List<Object[]> resultados;
			// "descartadas" and "SAT" both test the same "consulta" key, so at most one branch
			// matches. Any other value, or no key at all, falls to the NFC-e table.
			if (isConsultaDescartadas(parametros)) {
				resultados = consultarDados(filtro, "TspdNFCeDescartada", CAMPOS_CONSULTA_DESCARTADA);
			} else if (isConsultaCFeSat(parametros)) {
			    // The filter above has already been built at this point, so an invalid filtro or
			    // ambiente fails a QR code request too, even though the query is never run.
			    if(isConsultaLinkQRCode(parametros)) {
			        return consultaLinkQrCodeCFeSat(parametros);
                }
				campos = TspdConfigSat.getCamposSatConsultaOffline();
				resultados = consultarDados(filtro, "TspdCFeSat", formatarCampos(campos));
			} else {
				if(isConsultaLinkQRCode(parametros)){
					return consultaLinkQrCode(parametros);
				}
				campos = TspdConfigNeverStop.getCamposConsultaOffline();
				resultados = consultarDados(filtro, "TspdNFCe", formatarCampos(campos));
			}
			log(LOG_CONSULTAOFFLINE_FINALIZANDO);

			// With one configured column, each element of the result is wrapped in a one-element
			// array so that parsearConsulta treats it as a row with one value. For example, campos
			// "chave" splits into 1 part.
			if(campos != null && (Integer)campos.split("\\,").length == 1) {
				List<Object[]> listaTratada = new ArrayList<>();
				for (int i = 0; i < resultados.size();i++) {
					listaTratada.add( new Object[] {resultados.get(i)} );
				}
				return parsearConsulta(listaTratada);
			} else {
				// Timing telemetry is sent only on this multi-column path.
				TspdTelemetria.getTelemetria().SendTelemetriaTiming("ConsultaOffLine", time.getTimeElapsed(), time.startTime(), "NFCE");
				return parsearConsulta(resultados);
			}

			
		} catch (EspdNeverStopBaseException neverStopEx) {
			// Rethrown unchanged so its specific error code survives. Every other exception is
			// wrapped with ERRO_CONSULTAOFFLINE_RETORNO.
			throw neverStopEx;
		} catch (Exception ex) {

			TspdTelemetria.getTelemetria().SendTelemetriaException("ConsultaOffline", className, ex.getMessage(), "NFCE", "");

			throw new EspdNeverStopErroAoRealizarConsultaOfflineException(ERRO_CONSULTAOFFLINE_RETORNO, className, ex.getMessage());
		}
	}

	/**
	 * Requires "chavenota". If a "cancelamento" key is present, whatever its value, the
	 * cancellation XML (xmladc) is used; otherwise xmlad is used. Loading and generation run in
	 * one Session: it commits on success, and rolls back and rethrows on failure.
	 */
	private String consultaLinkQrCodeCFeSat(TspdCaseInsensitiveHashMap parametros) throws Exception {
		if (parametros.containsKey("chavenota")) {
			Session.begin();
			try {
				TspdCFeSat cfeSat = TspdUtils.getCFeNeverstopDB(parametros.get("chavenota"));
				String qrcode;
				if (parametros.containsKey("cancelamento")) {
					// Checked first so that a missing cancellation XML gives a descriptive error
					// instead of failing inside new String.
					isValidXmlADC(cfeSat);
					qrcode = gerarQRCodeCFe(parametros, new String(cfeSat.getXmladc()));
				} else {
					qrcode = gerarQRCodeCFe(parametros, new String(cfeSat.getXmlad()));
				}
				Session.commit();
				return qrcode;
			} catch (Exception ex) {
				Session.rollback();
				throw ex;
			}
		} else {
			throw new EspdNeverStopCheckParamsException("Parâmetro chavenota não informado", className);
		}
	}

	/**
	 * Returns nothing and signals a null cancellation XML by throwing a parameter exception that
	 * names the note key.
	 */
	private void isValidXmlADC(TspdCFeSat cfeSat) {
		if(cfeSat.getXmladc() == null) {
			throw new EspdNeverStopCheckParamsException("Não foi possível gerar os dados QRCode de cancelamento: " +
					" Xml de cancelamento da nota "+ cfeSat.getChave() +" com valor null no banco", className);
		}
	}

	private String gerarQRCodeCFe(TspdCaseInsensitiveHashMap parametros, String xmlCFeSat) throws Exception {
		// Parses the XML text into a document, and TspdImpressaoCFeSat reads the QR code data from
		// it through the shared xpath.
		return TspdImpressaoCFeSat.gerarQRCode(TspdUtils.loadXMLFromString(xmlCFeSat), xpath);
	}

	private String consultaLinkQrCode(TspdCaseInsensitiveHashMap parametros) throws Exception {
		if (parametros.containsKey("chavenota")) {
			// Unlike the CFe variant, the note is read before Session.begin, so only QR code
			// generation runs inside the transaction.
			TspdNFCe notaFiscal = TspdUtils.getNotaNeverstopDB(parametros.get("chavenota"));
			Session.begin();
			try {
				String qrcode = TspdQRCodeNFCe.gerarQRCode(new String(notaFiscal.getXmlenvio()));
				Session.commit();
				return qrcode;
			} catch (Exception ex) {
				Session.rollback();
				throw ex;
			}
		} else {
			throw new EspdNeverStopCheckParamsException("Parâmetro chavenota não informado", className);
		}

	}

	/**
	 * When present, ambiente must be exactly "1" or "2", because matches tests the whole string.
	 * For example, filter "n.chave = 'K'" with ambiente 2 becomes "n.chave = 'K' and ambiente =
	 * '2'". A value of "3" or "" throws, and an absent key leaves the filter unchanged.
	 */
	private String tratarAmbiente(String filtro, TspdCaseInsensitiveHashMap parametros) {
		if (parametros.containsKey("ambiente")) {
			String ambiente = parametros.get("ambiente");
			if (!ambiente.isEmpty() && ambiente.matches("1|2")) {
				if (filtro.isEmpty()) {
					filtro = format("ambiente = '%s'", ambiente);
				} else {
					filtro = format("%s and ambiente = '%s'", filtro, ambiente);
				}
			} else {
				throw new EspdNeverStopConsultaOfflineCheckParamsException(ERRO_CONSULTAOFFLINE_AMBIENTE_INVALIDO, className, ambiente);
			}
		}
		return filtro;
	}

	/**
	 * If the filter is missing or empty, the default restricts results to today's emission date.
	 * Derby uses DATE() and other databases use TO_CHAR, and this default has no "n." alias.
	 */
	private String getFiltroTratado(TspdCaseInsensitiveHashMap parametros) {
		String filtro;
		log(LOG_CONSULTAOFFLINE_INICIANDO_TRATAMENTO_FILTRO);
		if (!parametros.containsKey("filtro") || parametros.get("filtro").isEmpty()) {
			if (Session.getTipoBanco() == TspdTipoBancoDeDados.DERBY) {
				filtro = "DATE(DTEMISSAO) = CURRENT_DATE";
			} else {
				filtro = "TO_CHAR(DTEMISSAO, 'YYYY-MM-DD') = CURRENT_DATE()";
			}
		} else {
			filtro = trataFiltrosWhere(parametros.get("filtro"), isConsultaCFeSat(parametros));
		}
		return filtro;
	}

	private boolean isConsultaDescartadas(TspdCaseInsensitiveHashMap parametros) {
		return parametros.containsKey("consulta") && parametros.get("consulta").equalsIgnoreCase("descartadas");
	}

	private boolean isConsultaCFeSat(TspdCaseInsensitiveHashMap parametros) {
		return parametros.containsKey("consulta") && parametros.get("consulta").equalsIgnoreCase("SAT");
	}

	private boolean isConsultaLinkQRCode(TspdCaseInsensitiveHashMap parametros) {
		return parametros.containsKey("linkqrcode") && parametros.get("linkqrcode").equalsIgnoreCase("1");
	}

	/**
	 * The first matching keyword wins, in this order: chavenota, dtemissao, cnf, then idintegracao
	 * for SAT only. The search is case-insensitive and covers the whole filter text, values
	 * included, so an NFC-e "idintegracao" filter ends in the invalid-filter error.
	 */
	private String trataFiltrosWhere(String filtro, Boolean isCFeSat) {
		validarFiltro(filtro);
		String where = "";
		String filtroMinusculo = filtro.toLowerCase();

		if (filtroMinusculo.contains("chavenota")) {
			where = tratarFiltroChaveNota(filtro);
		} else if (filtroMinusculo.contains("dtemissao")) {
			where = tratarFiltroDtEmis(filtro);
		} else if (filtroMinusculo.contains("cnf")) {
			where = tratarFiltroCNF(filtro, isCFeSat);
		} else if (filtroMinusculo.contains("idintegracao") && isCFeSat) {
			where = tratarFilstroIdIntegracao(filtro);
		} else {
			// Throws, so an empty where is never returned.
			lancarErroFiltroInvalido(filtro);
		}

		return where;
	}

	private String tratarFilstroIdIntegracao(String filtro) {
		String idIntegracao = getValorFiltro(filtro);
		return format("n.idintegracao = '%s'", idIntegracao);
	}

	private String tratarFiltroCNF(String filtro, Boolean isCFeSat) {
		String cnf = retornaCNF(filtro);
		String cnfCompleto = completaCnf(isCFeSat, cnf);
		return format("n.cnf = '%s'", cnfCompleto);
	}

	/**
	 * The target length is 8 for NFC-e and 6 for SAT. Shorter values go to TspdUtils.crzo with
	 * that length. Because validarCNF accepts up to 8 digits, a 7- or 8-digit SAT value passes
	 * through unchanged.
	 */
	public String completaCnf(Boolean isCFeSat, String cnf) {
		int tamanho = 8;

		if(isCFeSat) {
			tamanho = 6;
		}

		if(cnf.length() < tamanho) {
			cnf = TspdUtils.crzo(cnf, tamanho);
		}
		return cnf;
	}

	private String retornaCNF(String filtro) {

		String cnf = getValorFiltro(filtro);
		validarCNF(filtro, cnf);

		log(LOG_CONSULTAOFFLINE_CNF, cnf);
		return cnf;
	}

	private void validarCNF(String filtro, String cnf) {
		// Accepts 1 to 8 digits and nothing else, since the pattern is anchored at both ends.
		Pattern pattern = Pattern.compile("^[0-9]{1,8}$");
		Matcher matcher = pattern.matcher(cnf);

		if (!matcher.find()) {
			throw new EspdNeverStopConsultaOfflineCheckParamsException(ERRO_CONSULTAOFFLINE_PERSONALIZADA_CNF_INVALIDO, className, cnf);
		}
	}

	private void lancarErroFiltroInvalido(String filtro) {
		throw new EspdNeverStopConsultaOfflineCheckParamsException(ERRO_CONSULTAOFFLINE_PERSONALIZADA_CONSULTA_INVALIDA, className, filtro);
	}

	private String tratarFiltroDtEmis(String filtro) {
		String dtEmissao = retornaValidDtEmissao(filtro);
		if (Session.getTipoBanco() == TspdTipoBancoDeDados.DERBY) {
			return String.format("DATE(n.dtemissao) = '%s'", dtEmissao);
		} else {
			return String.format("TO_CHAR(n.dtemissao, 'YYYY-MM-DD') = '%s'", dtEmissao);
		}
	}

	private String tratarFiltroChaveNota(String filtro) {
		String infoChaveNota = retornarChaveNota(filtro);
		return format("n.chave = '%s'", infoChaveNota);
	}

	private void validarFiltro(String filtro) {
		// Only requires an "=" somewhere in the text.
		Pattern pattern = Pattern.compile(".*=.*");
		Matcher matcher = pattern.matcher(filtro);

		if(!matcher.find()) {
			lancarErroFiltroInvalido(filtro);
		}
	}

	private String retornaValidDtEmissao(String filtro) {

		String dtEmis = getValorFiltro(filtro);
		validarDtEmissao(filtro, dtEmis);

		log(LOG_CONSULTAOFFLINE_DTEMISSAO, dtEmis);
		return dtEmis;
	}

	/**
	 * Takes the text between the first and second "=". For example, "cnf = 123" gives "123". If
	 * nothing follows "=", split drops the empty tail and index 1 throws, and processaConsulta
	 * wraps that into the generic offline-query error.
	 */
	private String getValorFiltro(String filtro) {
		String sValor = filtro.split("=")[1].trim();
		// aspas simples duplicadas para o valor não encerrar o literal na consulta
		return sValor.replace("'", "''");
	}

	private void validarDtEmissao(String filtro, String dtEmis) {
		// Searches the whole filter, not just the value, and uses find. A four-digit, two-digit,
		// two-digit dash pattern anywhere in the text therefore passes.
		Pattern pattern = Pattern.compile("([0-9]{4}-[0-9]{2}-[0-9]{2})");
		Matcher matcher = pattern.matcher(filtro);

		if(!matcher.find()) {
			throw new EspdNeverStopConsultaOfflineCheckParamsException(ERRO_CONSULTAOFFLINE_PERSONALIZADA_FORMATO_DATA_INVALIDA, className, dtEmis);
		}
	}

	private String retornarChaveNota(String filtro) {

		String chavenota = getValorFiltro(filtro);
		validarChaveNota(filtro, chavenota);

		log(LOG_CONSULTAOFFLINE_CHAVENOTA, chavenota);

		return chavenota;
	}

	private void validarChaveNota(String filtro, String chavenota) {
		// Checks length only (exactly 44 characters), not that the characters are digits. The
		// doubling of quotes in getValorFiltro can change the length.
		if (chavenota.trim().length() != 44)
			throw new EspdNeverStopConsultaOfflineCheckParamsException(ERRO_CONSULTAOFFLINE_PERSONALIZADA_QUANTIDADE_CARACTERES, className, filtro);
	}

	private List<Object[]> consultarDados(String filtro, String tipoConsulta, String campos) {
		Session.begin();

		try {
			// tipoConsulta is used as the entity name with alias n, which the "n."-prefixed
			// columns and filters depend on.
			String sql = format("SELECT %s FROM " + tipoConsulta + " n WHERE %s", campos, filtro);
			log(LOG_CONSULTAOFFLINE_SQL_CONSULTA, sql);

			return Session.list(sql);
		} catch (Exception ex) {
			// After a rollback, the finally block still calls commit before the exception
			// propagates. On success, commit runs after the list has been read.
			Session.rollback();
			throw ex;
		} finally {
			Session.commit();
		}
	}

	private String tratarExcecao(Exception ex) {
		log(LOG_CONSULTAOFFLINE_ERRO, ex.getMessage());
		return TspdExceptionOutputConverter.convert(ex);
	}

	/**
	 * For example, "chave,CSTAT" becomes "n.chave,n.cstat" after removeLastChar drops the trailing
	 * comma. Spaces are not trimmed, so " cstat" becomes "n. cstat".
	 */
	private String formatarCampos(String campos) {
		String camposFormatados = "";
		String[] camposSeparados = campos.split("\\,");
		for (String campo : camposSeparados) {
			camposFormatados += format("%s%s,", "n.", campo.toLowerCase());
		}

		log(LOG_CONSULTAOFFLINE_FORMATARCAMPOS, camposFormatados);
		return TspdUtils.removeLastChar(camposFormatados, "\\,");
	}

	/**
	 * A null or empty result returns a fixed "no records" message. The joined text is trimmed at
	 * both ends.
	 */
	private String parsearConsulta(List<Object[]> resultados) {
		String novoRetorno = "";

		if (resultados != null && resultados.size() > 0) {
			novoRetorno = formatarResultado(resultados, novoRetorno);
		} else {
			novoRetorno = "Nenhum registro foi encontrado.";
		}
		return novoRetorno.trim();
	}

	private String formatarResultado(List<Object[]> resultados, String novoRetorno) {
		// Null rows are skipped. Each row's values are appended, then the row's final field
		// delimiter is turned into a line delimiter.
		for (Object[] res : resultados) {
			if (res != null) {
				novoRetorno = concatenarLinhas(concatenarValores(novoRetorno, res));
			}
		}
		log(LOG_CONSULTAOFFLINE_FORMATAR_RESULTADOS, resultados.size());
		return novoRetorno;
	}

	private String concatenarLinhas(String res) {
		// The field delimiter is prefixed with a backslash so it is read literally as a pattern.
		// With "|" and a newline, for example, "a|b|" becomes "a|b" plus a newline.
		return TspdUtils.replaceLastChar(res, "\\" + TspdConfigNeverStop.getDelimitadorCampo(), TspdConfigNeverStop.getDelimitadorLinha());
	}

	/**
	 * A null becomes "". Strings get both delimiters escaped. A char[] becomes a string with only
	 * the field delimiter escaped, and other objects are appended through their string form.
	 */
	private String concatenarValores(String novoRetorno, Object[] res) {
		for (Object value : res) {
			value = converterNullParaStr(value);

			if (value instanceof String) {
				value = escaparDelimitador((String) value);
				value = escaparDelimitadorLinha((String) value);
			}

			value = tratarXml(value);
			novoRetorno += value + TspdConfigNeverStop.getDelimitadorCampo();
		}
		return novoRetorno;
	}

	private Object converterNullParaStr(Object value) {
		if (value == null) {
			value = "";
		}
		return value;
	}

	private String escaparDelimitador(String value) {
		if (value.contains(TspdConfigNeverStop.getDelimitadorCampo())) {
			// The replacement text yields a literal backslash followed by "delimiter", so "a|b"
			// with delimiter "|" becomes "a\delimiterb".
			value = value.replaceAll(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), "\\\\delimiter");
		}
		return value;
	}

	private String escaparDelimitadorLinha(String value) {
		if (value.contains(TspdConfigNeverStop.getDelimitadorLinha())) {
			value = value.replaceAll(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()), "\\\\lineDelimiter");
		}
		return value;
	}

	private Object tratarXml(Object value) {
		// char[] column values are turned into strings here. Only the field delimiter is escaped;
		// the line delimiter is not.
		if (value instanceof char[]) {
			value = new String((char[]) value);
			value = escaparDelimitador((String) value);
		}
		return value;
	}
}
