/*
 * Turns an NFC-e XML into a printed receipt, a PDF or a text export. imprimirDANFCe first checks
 * that the XML parses and wraps a bare NFe in an nfeProc envelope. It then loads the result into
 * the inherited xmlDoc, builds the QR code and dispatches by platform. On Unix every mode runs
 * through the inherited imprimir, exportar and exportarTxt helpers, fed by the map from getParams.
 * Elsewhere an ESC/POS native library prints or exports, and falls back to the Unix path when it
 * fails. The instance fields xmlDoc, qrCode, valorTroco and valorRecebido must be set before the
 * output methods read them.
 */
package br.zalbetix.impressao;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.escpos.posprinter.TspdPosPrinter;
import br.zalbetix.escpos.posprinter.TspdPosPrinterFunctions;
import br.zalbetix.escpos.posprinter.TspdPosUtils;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverStopParseException;
import br.zalbetix.exceptions.EspdNeverStopXmlRetornoInvalidoException;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosNaoLocalizadaException;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConstValues;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.MaskFormatter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;

import org.apache.log4j.Level;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TspdImpressaoNFCe extends TspdImpressaoBase {

	/**
	 * Fully qualified class name, used as the source tag in every log and telemetry call.
	 */
	private final String className = TspdImpressaoNFCe.class.getName();
	/**
	 * The same request object handed to the superclass, kept here with its concrete type so that
	 * mode, copy count, cancellation flag, entry mode and SEFAZ URL can be read.
	 */
	private final TspdConfiguracaoRequisicaoImpressaoNFCe configRequisicaoImpressao;

	/**
	 * Static, so one telemetry instance is shared by every printer object.
	 */
	private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();

	public TspdImpressaoNFCe(TspdConfiguracaoRequisicaoImpressaoNFCe configRequisicao) {
		super(configRequisicao);
		this.configRequisicaoImpressao = configRequisicao;
	}

	/**
	 * Fills each # of the mask with the next character of value, because literal characters are
	 * not expected in the input. For example "11222333000144" with "##.###.###/####-##" becomes
	 * "11.222.333/0001-44". A non-digit where # is required makes valueToString throw
	 * ParseException, which is rethrown as EspdNeverStopParseException.
	 */
	private String formatString(String strFormat, final String value) {
		try {
			MaskFormatter mf = new MaskFormatter(strFormat);
			mf.setValueContainsLiteralCharacters(false);
			return mf.valueToString(value);
		} catch (ParseException e) {
			throw new EspdNeverStopParseException(e.getMessage(), "TspdImpressao");
		}
	}

	/**
	 * Removes the last six characters, which is the time zone offset such as -03:00, and turns the
	 * T separator into a space before parsing. It then reformats to day/month/year with time.
	 * Input that is shorter than six characters throws StringIndexOutOfBoundsException instead of
	 * the parse exception.
	 */
	private String formatarHora(String dhEmi) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d = sdf.parse(dhEmi.substring(0, dhEmi.length() - 6).replace("T", " "));
			sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			dhEmi = sdf.format(d);
			return dhEmi;
		} catch (ParseException e) {
			throw new EspdNeverStopParseException(e.getMessage(), "TspdImpressao");
		}
	}

	/**
	 * Collects every value the report templates need from xmlDoc into one map. Optional totals are
	 * added only when their XPath result is non-empty. The caller-supplied protocol and
	 * authorization date are used only outside contingency mode. Elapsed time is sent to telemetry
	 * before the map is returned.
	 */
	private Map<String, Object> getParams(String nProtEnvio, Date dtAutorizacao) throws XPathException {

		TspdTime tspdTime = new TspdTime();

		double nfeTotal = 0;
		double pTotTrib = 0;
		double totalProd = 0;

		Map<String, Object> params = new HashMap<>();
		params.put("razaoSocialEmit", xpath.evaluate("//emit/xNome", xmlDoc));
		params.put("nomeFantasia", xpath.evaluate("//emit/xFant", xmlDoc));
		params.put("cnpjEmit", formatString("##.###.###/####-##", xpath.evaluate("//emit/CNPJ", xmlDoc)));
		params.put("ieEmit", xpath.evaluate("//emit/IE", xmlDoc));
		params.put("enderecoEmit", formatarEndereco());
		params.put("tpEmis", xpath.evaluate("//ide/tpEmis", xmlDoc));
		params.put("tpAmb", xpath.evaluate("//ide/tpAmb", xmlDoc));
		params.put("qtdItens", getQtdItens());

		// Keeps totalProd, which is added to the service total later to form valorTotal.
		if (xpath.evaluate("//total/ICMSTot/vProd", xmlDoc) != "") {
			totalProd = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vProd", xmlDoc));
			params.put("valorTotalProduto", new DecimalFormat("#,##0.00").format(totalProd));
		}

		if (xpath.evaluate("//total/ICMSTot/vDesc", xmlDoc) != "") {
			double totalDesc = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vDesc", xmlDoc));
			params.put("descontoTotal", new DecimalFormat("#,##0.00").format(totalDesc));
		}

		// Although named pTotTrib, this holds the ISSQN service total vServ, and it is what gets
		// added to totalProd for valorTotal.
		if (xpath.evaluate("//total/ISSQNtot/vServ", xmlDoc) != "") {
			pTotTrib = Double.parseDouble(xpath.evaluate("//total/ISSQNtot/vServ", xmlDoc));
			params.put("valorTotServ", new DecimalFormat("#,##0.00").format(pTotTrib));
		}

		if (xpath.evaluate("//total/ICMSTot/vNF", xmlDoc) != "") {
			nfeTotal = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vNF", xmlDoc));
			params.put("vNF", new DecimalFormat("#,##0.00").format(nfeTotal));
		}

		if (xpath.evaluate("//protNFe/infProt/nProt", xmlDoc) != "") {
			nfeTotal = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vNF", xmlDoc));
			params.put("protAutorizacao", xpath.evaluate("//protNFe/infProt/nProt", xmlDoc));
		}

		// xMsg may carry pipe-separated pieces, and only the second piece is printed. For example
		// "A|B|C" prints "B", while a value without a pipe is printed whole.
		if (xpath.evaluate("//protNFe/infProt/xMsg", xmlDoc) != "") {
			String xMsg = xpath.evaluate("//protNFe/infProt/xMsg", xmlDoc).trim();
			String[] arritems = xMsg.split("\\|");
			if (arritems.length > 1) {
				params.put("xMsg", arritems[1]);
			} else {
				params.put("xMsg", xMsg);
			}

		}

		double freteTotal = 0;
		double segTotal = 0;
		double outrasTotal = 0;
		double outrasTotalIss = 0;

		if (xpath.evaluate("//total/ICMSTot/vFrete", xmlDoc) != "") {
			freteTotal = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vFrete", xmlDoc));
		}
		if (xpath.evaluate("//total/ICMSTot/vSeg", xmlDoc) != "") {
			segTotal = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vSeg", xmlDoc));
		}
		// When both the ICMS and the ISSQN vOutro are present, the ISSQN value is written last, so
		// it is the one kept under outrasDesp.
		if (xpath.evaluate("//total/ICMSTot/vOutro", xmlDoc) != "") {
			outrasTotal = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vOutro", xmlDoc));
			params.put("outrasDesp", new DecimalFormat("#0.00").format(outrasTotal));
		}
		if (xpath.evaluate("//total/ISSQNtot/vOutro", xmlDoc) != "") {
			outrasTotalIss = Double.parseDouble(xpath.evaluate("//total/ISSQNtot/vOutro", xmlDoc));
			params.put("outrasDesp", new DecimalFormat("#0.00").format(outrasTotalIss));
		}

		// The surcharge adds freight, insurance and the ICMS other expenses only. For example
		// freight 5 plus insurance 2 plus other 1 gives 8.00 with two decimals.
		if (freteTotal == 0 && segTotal == 0 && outrasTotal == 0 && outrasTotalIss == 0) {
			params.put("valorAcrescimo", "0,00");
		} else {
			double valorAcrescimo = freteTotal + segTotal + outrasTotal;
			params.put("valorAcrescimo", new DecimalFormat("#,##0.00").format(valorAcrescimo));
		}

		params.put("numero", TspdUtils.crzo(xpath.evaluate("//ide/nNF", xmlDoc), 9));
		params.put("serie", xpath.evaluate("//ide/serie", xmlDoc));
		params.put("complemento", getInfCpl());
		params.put("data", formatarHora(xpath.evaluate("//ide/dhEmi", xmlDoc)));
		// getId's first three characters are dropped, and the remaining 44 digits fill the eleven
		// groups of four in the mask.
		params.put("chave", formatString("#### #### #### #### #### #### #### #### #### #### ####",
				TspdUtils.getId(xpath, xmlDoc).substring(3)));
		params.put("pagamentos", gerarListaPagamentos());

		if (xpath.evaluate("//total/ICMSTot/vTotTrib", xmlDoc) != "") {
			double valorTributosTotais = Double.parseDouble(xpath.evaluate("//total/ICMSTot/vTotTrib", xmlDoc));
			params.put("valorTotalTributacao", new DecimalFormat("#,##0.00").format(valorTributosTotais));
		} else {
			params.put("valorTotalTributacao", "0,00");
		}

		// Inside this block the consumer document, name and address are resolved. A missing
		// document prints the unidentified-consumer text.
		if (!(xpath.evaluate("//dest", xmlDoc, XPathConstants.NODESET) == null)) {

			String cpfDest = "", cnpjDest = "", idEstrangeiroDest = "";

			String documento = "";

			cnpjDest = TspdUtils.getConsumidor(xpath, xmlDoc);

			// documento stays empty when no consumer document is found, and the
			// unidentified-consumer text is then used.
			if (!cnpjDest.isEmpty())
				documento = formataCpfCnpj(cnpjDest);

			params.put("cnpjConsumidor",
					documento.isEmpty() ? "CONSUMIDOR N\u00c3O IDENTIFICADO"
							: formataDadosConsumidor(documento, "", false));

			String nomeConsumidor = xpath.evaluate("//dest/xNome", xmlDoc);
			String enderecoConsumidor = formatarEnderecoConsumidor();

			params.put("nomeConsumidor", nomeConsumidor);
			params.put("enderecoConsumidor", enderecoConsumidor);

			// The side QR code layout needs the combined consumer block, which includes the
			// address.
			if (TspdConfigImpressao.getAtivarQRCodeLateral()) {
				params.put("dadosConsumidor",
						documento.isEmpty() ? "CONSUMIDOR N\u00c3O IDENTIFICADO"
								: formataDadosConsumidor(documento, nomeConsumidor, true));
			}
		}

		log(TspdConstMessages.LOG_TSPDIMPRESSAO_MODOENTRADA, configRequisicaoImpressao.getModoEntrada());

		String modoEntrada = configRequisicaoImpressao.getModoEntrada(), modoEntradaLimpo = "",
				modoEntradaCabecalho = "";

		// Contingency modes (CONTINGENCIAOFFLINE or FSDA) print the warning that the note must
		// still be authorized. Any other mode prints the protocol and authorization date, and each
		// becomes an empty string when null.
		if (modoEntrada.equalsIgnoreCase("CONTINGENCIAOFFLINE") || modoEntrada.equalsIgnoreCase("FSDA")) {
			modoEntradaLimpo = "EMITIDA EM CONTINGÊNCIA\nDeve ser autorizada em até 24 horas";
		} else {
			modoEntradaLimpo = "Protocolo de Autorização: " + validaProtocoloAutorizacao(nProtEnvio)
					+ "\nData de autorização: " + validaDataAutorizacao(dtAutorizacao);
		}

		// The header text is set only in contingency, so normal notes get an empty header.
		if (modoEntrada.equalsIgnoreCase("CONTINGENCIAOFFLINE") || modoEntrada.equalsIgnoreCase("FSDA")) {
			modoEntradaCabecalho = "EMITIDA EM CONTINGÊNCIA\nDeve ser autorizada em até 24 horas";
		}

		params.put("modoEntrada", modoEntradaLimpo);
		params.put("modeEntradaCabecalho", modoEntradaCabecalho);

		// A change value passed through the six-argument imprimirDANFCe takes precedence over
		// vTroco in the XML. With neither, "0,00" is printed.
		if (valorTroco != null && !valorTroco.isEmpty()) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_IMPRIMIRNFCE_VALOR_CONVERSAO, "ValorTroco",
					valorTroco);
			double v1 = Double.parseDouble(valorTroco);
			params.put("valorTroco", new DecimalFormat("#,##0.00").format(v1));
		} else {
			if (xpath.evaluate("//pag/vTroco", xmlDoc) != "") {
				double v = Double.parseDouble(xpath.evaluate("//pag/vTroco", xmlDoc));
				params.put("valorTroco", new DecimalFormat("#,##0.00").format(v));
			} else {
				params.put("valorTroco", "0,00");
			}
		}

		// valorRecebido is put in the map only when the caller supplied it, formatted without a
		// thousands separator.
		if (valorRecebido != null && !valorRecebido.isEmpty()) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_IMPRIMIRNFCE_VALOR_CONVERSAO, "ValorRecebido",
					valorRecebido);
			double v = Double.parseDouble(valorRecebido);
			params.put("valorRecebido", new DecimalFormat("#0.00").format(v));
		}

		// valorTotal is added only when vProd is non-zero. For example vProd 100 plus vServ 20
		// gives 120.00.
		if (totalProd != 0) {
			params.put("valorTotal", new DecimalFormat("#,##0.00").format(totalProd + pTotTrib));
		}


		telemetria.SendTelemetriaTiming(className + " - getParams", tspdTime.getTimeElapsed(), tspdTime.startTime(),
				"NFCE");

		return params;
    }

	private String validaProtocoloAutorizacao(String nProtocolo) {
		if (nProtocolo == null)
			return "";
        return nProtocolo;
    }

    private String validaDataAutorizacao(Date dtAutorizacao) {
		if (dtAutorizacao == null)
			return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        return sdf.format(dtAutorizacao);
    }

    /**
     * An 11-character document gets the CPF mask and a 14-character one gets the CNPJ mask. Any
     * other length, such as a foreign id, is returned unchanged.
     */
    private String formataCpfCnpj(final String cnpjDest) {
		return cnpjDest.length() == 11 ? formatString("###.###.###-##", cnpjDest)
				: cnpjDest.length() == 14 ? formatString("##.###.###/####-##", cnpjDest) : cnpjDest;
	}

	/**
	 * Picks the label from the length of the already formatted document: 14 characters is a masked
	 * CPF ("123.456.789-01") and 18 characters is a masked CNPJ. Every other length is labelled as
	 * a foreign id.
	 */
	private String formataDadosConsumidor(String documento, String nome, boolean enderecoQrCode) throws XPathException {
		String dadosConsumidor = "";

		if (documento.length() == 14) {
			dadosConsumidor = "CONSUMIDOR CPF: " + documento;
		} else if (documento.length() == 18) {
			dadosConsumidor = "CONSUMIDOR CNPJ: " + documento;
		} else {
			dadosConsumidor = "ID Estrangeiro: " + documento;
		}

		if (!nome.isEmpty()) {
			dadosConsumidor += "\n" + nome;
		}

		if (enderecoQrCode) {
			dadosConsumidor += "\nEndereço: " + formatarEnderecoConsumidor();
		}

		return dadosConsumidor;
	}

	/**
	 * Returns an empty string when street, number, district and city are all empty. UF is left out
	 * of that check, so a lone UF prints nothing.
	 */
	private String formatarEnderecoConsumidor() throws XPathException {
		String lgr, nro, bairro, mun, uf;
		String dadosEndereco = "";

		lgr = xpath.evaluate("//dest//xLgr", xmlDoc);
		nro = xpath.evaluate("//dest//nro", xmlDoc);
		bairro = xpath.evaluate("//dest//xBairro", xmlDoc);
		mun = xpath.evaluate("//dest//xMun", xmlDoc);
		uf = xpath.evaluate("//dest//UF", xmlDoc);

		if (!(lgr + nro + bairro + mun).isEmpty()) {
			dadosEndereco = lgr + ", " + nro + " - " + bairro + " - " + mun + " - " + uf;
		}

		return dadosEndereco;
	}

	/**
	 * Builds the issuer address line and appends IE and a masked phone when they are present.
	 */
	private String formatarEndereco() throws XPathException {
		String enderecoCompleto = "";

		String lgr, nro, bairro, mun, fone, uf, ie;

		lgr = xpath.evaluate("//emit//xLgr", xmlDoc);
		nro = xpath.evaluate("//emit//nro", xmlDoc);
		bairro = xpath.evaluate("//emit//xBairro", xmlDoc);
		mun = xpath.evaluate("//emit//xMun", xmlDoc);
		fone = xpath.evaluate("//emit//fone", xmlDoc);
		uf = xpath.evaluate("//emit//UF", xmlDoc);
		ie = xpath.evaluate("//emit//IE", xmlDoc);

		// Masks the phone by digit count. For example the 11 digits "11987654321" become "(11)
		// 98765-4321". Other lengths are printed as they came.
		switch (fone.length()) {
		case 8:
			fone = formatString("####-####", fone);
			break;
		case 9:
			fone = formatString("#####-####", fone);
			break;
		case 10:
			fone = formatString("(##) ####-####", fone);
			break;
		case 11:
			fone = formatString("(##) #####-####", fone);
			break;
		default:
			break;
		}

		// Every part, even an empty one, is joined with ", ", and the line keeps a trailing ", "
		// before the IE and phone suffixes.
		enderecoCompleto = lgr + ", " + nro + ", " + bairro + ", " + mun + ", " + uf + ", ";

		if (ie != "") {
			enderecoCompleto += " - IE: " + ie;
		}

		if (fone != "") {
			enderecoCompleto += " - Fone:  " + fone;
		}

		return enderecoCompleto;
	}

	/**
	 * Wraps a bare note in an nfeProc envelope so the XPath lookups and the native library see one
	 * fixed root. Schemas newer than pl_008i1 get a 4.00 envelope. An NFe opening tag that matches
	 * the exact namespaced string is wrapped only from outside; otherwise the content is also
	 * wrapped in a new NFe element. Older schemas always get the 3.10 envelope with an added NFe.
	 */
	private String trataXmlDll(String xml) {
		if (!xml.contains("<nfeProc")) {

			if (TspdConfigEdoc.getVersaoEsquema().compareTo(TspdVersaoEsquema.pl_008i1) > 0) {
				if (xml.contains("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"))
					return String.format(
							"<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">%s</nfeProc>", xml);
				else
					return String.format(
							"<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">%s</NFe></nfeProc>",
							xml);
			} else {
				return String.format(
						"<nfeProc versao=\"3.10\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">%s</NFe></nfeProc>",
						xml);
			}
		}

		return xml;
	}

	/**
	 * Only checks that the XML is well formed; no schema check is done. Failure sends telemetry
	 * with the XML, logs it and throws EspdNeverStopXmlRetornoInvalidoException.
	 */
	public void validarXmlAntesDeImprimir(String xml) {
		TspdLog.log(className, Level.INFO, "Validando o xml de retorno do Edoc");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External entities and DTDs are not resolved while validating
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			InputSource is = new InputSource(new StringReader(xml));
			dbf.newDocumentBuilder().parse(is);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			TspdTelemetria.getTelemetria().SendTelemetriaException("Validar xml de retorno do Edoc", className,
					"Erro: " + e.getMessage() + " XML: " + xml, "NFCE", "");
			TspdLog.log(this.getClass().getSimpleName(), e);
			throw new EspdNeverStopXmlRetornoInvalidoException(TspdConstMessages.ERRO_XML_RETORNO_INVALIDO, className,
					xml, e.getMessage());
		}
	}

	/**
	 * Output path for non-Unix systems. It sets the export path first, because the PDF export
	 * reads it from the dto. Any failure is rewrapped with new Exception(e), whose message is
	 * e.toString() and therefore never null, so trataException later takes its first branch.
	 */
	private final void imprimirViaDll(TspdImpressaoDTO dto) throws Exception {
		telemetria.SendTelemetriaPing(className + " - imprimirDANFCe", "NFCE", dto.getUfXml(), "");

		try {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_MODO_IMPRESSAO,
					configRequisicaoImpressao.getModoImpressao().toString());
			dto.setCaminhoExportacao(preparaArquivoExportacao(TspdUtils.getId(xpath, xmlDoc), ".pdf"));
			caminhoImpressao = dto.getCaminhoExportacao();
			Map<String, Object> params = null;

			switch (configRequisicaoImpressao.getModoImpressao()) {
			// AMBOS exports the PDF through the native library and then prints through ESC/POS,
			// and each step handles its own failure.
			case AMBOS: {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "AMBOS");
				ExportarReportBuilderPDF(dto);
				imprimirEscPos(dto);
				break;
			}
			case PDF: {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "PDF");
				ExportarReportBuilderPDF(dto);
				break;
			}
			case IMPRESSORA: {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "IMPRESSAO");
				imprimirEscPos(dto);
				break;
			}
			// TEXTO and IMPRIMIRPDF do not use the native library; they build the parameter map
			// and use the inherited exporters.
			case TEXTO: {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "TEXTO");
				params = getParams(dto.getNProtEnvio(), dto.getDtAutorizacao());
				params.put("dtAutorizacao", dto.getDtAutorizacao());
				exportarTxt(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc),
						configRequisicaoImpressao.getUrlSefaz(), params);
				break;
			}
			case IMPRIMIRPDF: {

				params = getParams(dto.getNProtEnvio(), dto.getDtAutorizacao());
				params.put("dtAutorizacao", dto.getDtAutorizacao());

				log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "IMPRIMIRPDF");
				exportar(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
						params, true);
				break;
			}
			case ESCPOS: {
				imprimirEscPos(dto);
				break;
			}
			default: {
				telemetria.SendTelemetriaException("imprimirDANFCe", className,
						TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO.toString(), "NFCE",
						TspdUtils.getUFDoXml(dto.getXML()));
				throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO,
						"TspdImpressao");
			}
			}
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * The version 2.00 QR code is used only when the config flag is on and the schema is pl_009 or
	 * later. Otherwise the older generator is used.
	 */
	private final String getQRCode(String xml, String digestValue) throws Exception {
		if (TspdConfigImpressao.getUtilizarqrocode200()
				&& TspdConfigEdoc.getVersaoEsquema().compareTo(TspdVersaoEsquema.pl_009) >= 0) {
			return TspdQRCodeNFCe.gerarQRCode200(xml, digestValue);
		} else {
			return TspdQRCodeNFCe.gerarQRCode(xml, digestValue);
		}
	}

	/**
	 * Output path for Unix, also used as the fallback after native failures. getParams runs once
	 * for every mode, and the export path is prepared before dispatch. ESCPOS has no case here, so
	 * it reaches the default branch and throws.
	 */
	private final void imprimirViaJasper(TspdImpressaoDTO dto) throws Exception {
		telemetria.SendTelemetriaPing(className + " - imprimirDANFCe", "NFCE", dto.getUfXml(), "");

		log(TspdConstMessages.LOG_TSPDIMPRESSAO_MODO_IMPRESSAO,
				configRequisicaoImpressao.getModoImpressao().toString());
		Map<String, Object> params = getParams(dto.getNProtEnvio(), dto.getDtAutorizacao());
		params.put("dtAutorizacao", dto.getDtAutorizacao());

		dto.setCaminhoExportacao(preparaArquivoExportacao(TspdUtils.getId(xpath, xmlDoc), ".pdf"));

		switch (configRequisicaoImpressao.getModoImpressao()) {

		// AMBOS prints first and then exports the PDF from the same map.
		case AMBOS: {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "AMBOS");
			imprimir(dto.getNProtEnvio(), configRequisicaoImpressao.getUrlSefaz(), params);
			exportar(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
					params, false);
			break;
		}
		case PDF: {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "PDF");
			exportar(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
					params, false);
			break;
		}
		case IMPRESSORA: {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "IMPRESSAO");
			imprimir(dto.getNProtEnvio(), configRequisicaoImpressao.getUrlSefaz(), params);
			break;
		}
		case TEXTO: {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "TEXTO");
			exportarTxt(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
					params);
			break;
		}
		case IMPRIMIRPDF: {
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "IMPRIMIRPDF");
			exportar(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
					params, true);
			break;
		}
		default: {
			telemetria.SendTelemetriaException("imprimirDANFCe", className,
					TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO.toString(), "NFCE", dto.getUfXml());

			throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO,
					"TspdImpressao");
		}
		}
	}

	/**
	 * Always throws. A non-null message becomes the general print error carrying that message;
	 * otherwise the cause is reported and wrapped.
	 */
	private final void trataException(Exception e, final String xmlTratado, final String ufDoXml) {
		if (e.getMessage() != null) {
			telemetria.SendTelemetriaException("imprimirDANFCe", className, e.getMessage(), "NFCE", ufDoXml);
			throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao",
					e.getMessage());
		} else {
			telemetria.SendTelemetriaException("imprimirDANFCe", className, e.getCause().getMessage(), "NFCE",
					ufDoXml);
			throw new EspdNeverStopImpressaoException(e.getCause());
		}
	}

	/**
	 * Same handling as trataException for JVM Errors, with " (ERROR)" appended to the message so
	 * they can be told apart.
	 */
	private final void trataError(Error e, final String xmlTratado, final String ufDoXml) {
		if (e.getMessage() != null) {
			telemetria.SendTelemetriaException("imprimirDANFCe", className, e.getMessage(), "NFCE", ufDoXml);
			throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao",
					e.getMessage() + " (ERROR)");
		} else {
			telemetria.SendTelemetriaException("imprimirDANFCe", className, e.getCause().getMessage(), "NFCE",
					ufDoXml);
			throw new EspdNeverStopImpressaoException(e.getCause());
		}
	}

	/**
	 * Validation runs outside the try, so a malformed XML escapes as
	 * EspdNeverStopXmlRetornoInvalidoException and not as a print error. xmlDoc and qrCode must be
	 * assigned before dispatch, because every output method reads them.
	 */
	public final void imprimirDANFCe(String xml, String digestValue, String nProtEnvio, Date dtAutorizacao) {
		validarXmlAntesDeImprimir(xml);
		telemetria.SendTelemetriaPing(className + " - imprimirDANFCe", "NFCE", TspdUtils.getUFDoXml(xml), "");

		TspdImpressaoDTO dto = new TspdImpressaoDTO();

		try {
			dto.setXML(xml);
			dto.setXmlTratado(trataXmlDll(xml));
			dto.setDigestValue(digestValue);
			dto.setNProtEnvio(nProtEnvio);
			dto.setDtAutorizacao(dtAutorizacao);
			// The UF is read from the wrapped XML so that getUFDoXml sees the nfeProc root.
			dto.setUfXml(TspdUtils.getUFDoXml(dto.getXmlTratado()));

			xmlDoc = TspdUtils.loadXMLFromString(dto.getXmlTratado());
			qrCode = getQRCode(dto.getXmlTratado(), dto.getDigestValue());

			// Unix systems use the inherited report helpers; others use the native ESC/POS
			// library.
			if (TspdUtils.isUnixSystem()) {
				imprimirViaJasper(dto);
			} else {
				imprimirViaDll(dto);
			}
		} catch (Exception e) {
			trataException(e, dto.getXmlTratado(), dto.getUfXml());
		} catch (Error e) {
			trataError(e, dto.getXmlTratado(), dto.getUfXml());
		}
	}

	// Bloco responsável pelos prints

	private void printOnException(TspdImpressaoDTO dto, Exception e) {
		telemetria.SendTelemetriaException("imprimirEscPos", className, e.getMessage(), "NFCE",
				dto.getUfXml());
		TspdLog.log(className, Level.ERROR, "Não foi possível realizar a impressão via ESCPOS: " + e.getMessage());

		try {

			if (TspdConfigImpressao.getNomePapel().equals(TspdPaperName.PADRAO_58MM)) {
				throw new EspdNeverStopImpressaoException(
						"A impressão 58mm ainda não foi implementada no JasperReports", "TspdImpressao");
			}

			TspdLog.log(className, Level.INFO, "Alterando impressão para JasperReports");
			imprimirViaJasper(dto);
		} catch (Exception e1) {
			trataException(e1, dto.getXmlTratado(), dto.getUfXml());
		}
	}

	/**
	 * Starts the native library, prints either the canceled layout or the normal receipt with the
	 * configured copy count, and checks the return code. Any exception, including a missing
	 * library, goes to printOnException instead of the caller.
	 */
	private void imprimirEscPos(TspdImpressaoDTO dto) {
		telemetria.SendTelemetriaPing("Realizando impressão ESCPOS", "NFCE", dto.getUfXml(), "");
		TspdLog.log(className, Level.INFO, "Realizando impressão via DLL");

		// -99 is only the starting value; every path either overwrites it or throws before
		// checkResult reads it.
		int retorno = -99;
		try {

			if (!TspdUtils.dllEscPosExists()) {
				throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS,
						className);
			}

			TspdPosPrinterFunctions posFunctions = TspdPosPrinter.getInstance().getDllFunctions();

			TspdConfiguracaoESCPOS.IniciarDll();

			try {
				int QtdCopias = configRequisicaoImpressao.getQuantidadeCopias();

				// The canceled layout receives the XML, an empty second argument and the QR code.
				// Protocol, date, digest and URL are not passed to it.
				if (configRequisicaoImpressao.notaCancelada) {
					retorno = posFunctions.POS_Imprimir_CanceladaNFce(TspdPosUtils.toUTF8(dto.getXmlTratado()), "",
							TspdPosUtils.toUTF8(qrCode), true, QtdCopias);
				} else {
					retorno = posFunctions.POS_Imprimir(TspdPosUtils.toUTF8(dto.getXmlTratado()),
							TspdPosUtils.toUTF8(qrCode),
							TspdPosUtils.toUTF8(dto.getNProtEnvio()),
							TspdPosUtils.toUTF8(dto.getDtAutorizacaoFormatada()),
							TspdPosUtils.toUTF8(dto.getDigestValue()),
							TspdPosUtils.toUTF8(configRequisicaoImpressao.getUrlSefaz()),
							true,
							QtdCopias);
				}

				TspdPosUtils.checkResult(retorno);

				telemetria.SendTelemetriaPing("Realizando impressão ESCPOS", "NFCE", dto.getUfXml(),
						"Impressão realizada");
				telemetria.SendTelemetriaPing("Finalizando a Dll após a impressão", "NFCE", dto.getUfXml(), "");

				TspdLog.log(className, Level.INFO, "Impressão via DLL realizada com sucesso!");

			} finally {
				retorno = TspdConfiguracaoESCPOS.FinalizarDll();
				TspdPosUtils.checkResult(retorno);
			}

		} catch (Exception e) {
			printOnException(dto, e);
		}
	}

	/**
	 * Fallback for a failed native PDF export: logs, rebuilds the parameters and exports the PDF
	 * through the inherited exporter without printing. A failure there becomes an exception
	 * through trataException.
	 */
	private void exportOnException(TspdImpressaoDTO dto, Exception e) {
		telemetria.SendTelemetriaException("imprimirEscPos", className, e.getMessage(), "NFCE",
				dto.getUfXml());
		TspdLog.log(className, Level.ERROR, "Não foi possível realizar a impressão via ESCPOS: " + e.getMessage());

		try {
			TspdLog.log(className, Level.INFO, "Alterando impressão para JasperReports");
			Map<String, Object> params = getParams(dto.getNProtEnvio(), dto.getDtAutorizacao());
			params.put("dtAutorizacao", dto.getDtAutorizacao());
			exportar(dto.getNProtEnvio(), TspdUtils.getId(xpath, xmlDoc), configRequisicaoImpressao.getUrlSefaz(),
					params, false);
		} catch (Exception e1) {
			trataException(e1, dto.getXmlTratado(), dto.getUfXml());
		}
	}

	/**
	 * Needs dto.getCaminhoExportacao already set, which imprimirViaDll does before dispatch. It
	 * shares the start, check and finalize sequence of imprimirEscPos, and failures go to
	 * exportOnException.
	 */
	private void ExportarReportBuilderPDF(TspdImpressaoDTO dto) {
		telemetria.SendTelemetriaPing("Realizando exportação PDF utilizando ReportBuilder", "NFCE",
				dto.getUfXml(), "");
		TspdLog.log(className, Level.INFO, "Iniciando exportação do PDF via DLL.");

		int retorno = -99;
		try {

			if (!TspdUtils.dllEscPosExists()) {
				throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS,
						className);
			}

			TspdPosPrinterFunctions posFunctions = TspdPosPrinter.getInstance().getDllFunctions();

			TspdConfiguracaoESCPOS.IniciarDll();

			try {
				retorno = posFunctions.POS_ExportarPDF(TspdPosUtils.toUTF8(dto.getXmlTratado()),
						TspdPosUtils.toUTF8(qrCode),
						TspdPosUtils.toUTF8(dto.getCaminhoExportacao()), 
						TspdPosUtils.toUTF8(dto.getNProtEnvio()), 
						TspdPosUtils.toUTF8(dto.getDtAutorizacaoFormatada()),
						TspdPosUtils.toUTF8(dto.getDigestValue()), 
						TspdPosUtils.toUTF8(configRequisicaoImpressao.getUrlSefaz()));

						TspdPosUtils.checkResult(retorno);

						telemetria.SendTelemetriaPing("Exportando PDF utilizando ReportBuilder", "NFCE",
								TspdUtils.getUFDoXml(dto.getXmlTratado()), "Exportação realizada");
						telemetria.SendTelemetriaPing("Finalizando a Dll após a exportação utilizando ReportBuilder",
								"NFCE", TspdUtils.getUFDoXml(dto.getXmlTratado()), "");

						TspdLog.log(className, Level.INFO, "Exportação do PDF via DLL realizada com sucesso.");

			} finally {
				// Finalization runs on success and on failure, as in imprimirEscPos.
				retorno = TspdConfiguracaoESCPOS.FinalizarDll();
				TspdPosUtils.checkResult(retorno);
			}

		} catch (Exception e) {
			exportOnException(dto, e);
		}
	}

	/**
	 * Stores change and amount received on the instance for getParams to read, then runs the
	 * normal flow. Nothing in this class clears them, so they stay for later calls on the same
	 * object.
	 */
	public final void imprimirDANFCe(String xml, String digestValue, String nProtEnvio, Date dtAutorizacao,
			String valorTroco, String valorRecebido) {
		this.valorTroco = valorTroco;
		this.valorRecebido = valorRecebido;
		imprimirDANFCe(xml, digestValue, nProtEnvio, dtAutorizacao);
	}

	/**
	 * Builds one entry per payment node. Schema 4.00 notes nest tPag and vPag under pag/detPag, so
	 * those are used; other versions read pag directly. Each node must contain tPag and vPag
	 * elements.
	 */
	private List<TspdPagamentoImpressao> gerarListaPagamentos() throws XPathException {

		List<TspdPagamentoImpressao> pagamentoImpressao = new java.util.ArrayList<>();

		String versaoXml = "";
		if (xpath.evaluate("//infNFe/@versao", xmlDoc) != "") {
			versaoXml = xpath.evaluate("//infNFe/@versao", xmlDoc);
		}

		NodeList paymentGroup = (NodeList) xpath.evaluate("//pag", xmlDoc, XPathConstants.NODESET);
		if (versaoXml.equals("4.00")) {
			paymentGroup = (NodeList) xpath.evaluate("//pag/detPag", xmlDoc, XPathConstants.NODESET);
		}

		for (int cont = 0; cont < paymentGroup.getLength(); cont++) {
			Element detalhePagamento = (Element) paymentGroup.item(cont);

			TspdPagamentoImpressao tspdPagamento = new TspdPagamentoImpressao();

			String formaPagamento = detalhePagamento.getElementsByTagName("tPag").item(0).getTextContent();
			// The tPag code is translated through FORMADEPAGAMENTO, and a code that is not in the
			// map yields a null description.
			tspdPagamento.setFormaPagamento((String) TspdConstValues.FORMADEPAGAMENTO.get(formaPagamento));

			String valorPagamento = detalhePagamento.getElementsByTagName("vPag").item(0).getTextContent();
			if (valorPagamento != "") {
				double vPag = Double.parseDouble(valorPagamento);
				tspdPagamento.setValorPago(new DecimalFormat("#,##0.00").format(vPag));
			}
			pagamentoImpressao.add(tspdPagamento);
		}
		return pagamentoImpressao;
	}

}
