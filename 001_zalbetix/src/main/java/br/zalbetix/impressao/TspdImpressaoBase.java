/*
 * Fills JasperReports reports from the fiscal document XML held in xmlDoc and turns them into a
 * PDF file, a text file or printer jobs. Callers first set xmlDoc and qrCode, then call exportar,
 * exportarTxt or imprimir. Each of these calls preencherRelatorio, which writes the shared
 * parameters into the caller's map and picks the logo handling and data source by whether the
 * configuration object is the SAT one. Printing resolves a PrintService by name through
 * getPrinterIndex and hands a Book to a PrinterJob, whose pages MyPrintable draws one at a time.
 * The export methods store the written file path in caminhoImpressao.
 */
package br.zalbetix.impressao;

import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.constantes.TspdCaminhoRTM;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUtils;

import java.awt.Graphics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSizeName;
import javax.xml.bind.JAXBException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;
import net.sf.jasperreports.engine.export.JRTextExporter;
import net.sf.jasperreports.engine.export.JRTextExporterParameter;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TspdImpressaoBase {

	// XPath e XMLDom
	protected static final XPath xpath = XPathFactory.newInstance().newXPath();	
	/**
	 * Main document read by getInfCpl, getQtdItens, gerarListaDeItens and both fill branches; it
	 * must be set before any of them runs.
	 */
	protected Document xmlDoc;
	protected Document xmlDoc_;
	/**
	 * Only reached through its getter and setter in the code here.
	 */
	protected Document xmlDocCancelado;
	
	// Configuracao
	private final String className = TspdImpressaoBase.class.getName();
	/**
	 * Read afresh on every call, so changes to its values between calls affect the next fill,
	 * export or print.
	 */
	protected final TspdConfiguracaoRequisicaoImpressaoBase configRequisicaoImpressao;
	
	// Propriedades
	protected String qrCode;	
	/**
	 * Stays null until an export finishes writing its file; it is set only after the export call
	 * returns without throwing.
	 */
	protected String caminhoImpressao;
	protected String valorTroco;
	protected String valorRecebido;
	
	// Report de impressao
	JasperPrint _print;

	// Telemetria
	private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();
	
	/**
	 * Logs at INFO under this class's name, the same tag used for the error logs below.
	 */
	protected void log(TspdConstMessages cm) {
		TspdLog.log(className, Level.INFO, cm);
	}
	
	protected void log(TspdConstMessages cm, Object ... args) {
		TspdLog.log(className, Level.INFO, cm, args);
	}
	
	public TspdImpressaoBase(TspdConfiguracaoRequisicaoImpressaoBase config) {
		this.configRequisicaoImpressao = config;
	}
	
	/**
	 * Reads infCpl as a string and turns each pipe into a line break, e.g. "Obs A|Obs B" becomes
	 * "Obs A\nObs B". For SAT it then also replaces the configured SAT delimiter.
	 */
	protected String getInfCpl() throws XPathExpressionException{		
		String inf = (String) xpath.evaluate("//infAdic/infCpl", xmlDoc);
		if(inf != null) {
			// Formata os dados para que o ENTER seja com "\n"
			inf = inf.replaceAll("\\|", "\n"); 
		}		
		return handleSatLineDelimiter(inf);
	}

	/**
	 * Counts det elements anywhere in the document, not only under a fixed parent path.
	 */
	protected Integer getQtdItens() throws XPathExpressionException{
		return ((NodeList) xpath.evaluate("//det", xmlDoc, XPathConstants.NODESET)).getLength();	
	}
	
	/**
	 * An explicit file name wins outright, and nomeBase and extensao are then ignored. Otherwise
	 * the path is directory + "/" + nomeBase + extensao, e.g. "/saida", "123" and ".pdf" give
	 * "/saida/123.pdf". With neither set it throws before touching the disk. getNomeArquivo must
	 * not return null because isEmpty is called on it.
	 */
	protected String preparaArquivoExportacao(String nomeBase, String extensao){
		String nomeArquivo = configRequisicaoImpressao.getNomeArquivo();
		File arquivo;
		
		if(!nomeArquivo.isEmpty()) {
			// Caso nome tenha sido informado, nao sera usado DiretorioImpressao
			arquivo = new File(configRequisicaoImpressao.getNomeArquivo());
		}
		else {
			// Caso nenhum dos parametros a seguir tenha sido informado manda erro e finaliza
			if(configRequisicaoImpressao.getDiretorioImpressao().isEmpty()) {
				TspdLog.log(className, Level.ERROR, TspdConstMessages.LOG_TSPDIMPRESSAO_DIRETORIOEXPORTACAO_NAO_INFORMADO);
				throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_DIRETORIO_EXPORTACAO, "TspdImpressao");
			}

			nomeArquivo = configRequisicaoImpressao.getDiretorioImpressao() + "/" + nomeBase + extensao;
			arquivo = new File(nomeArquivo);
		}
				
		// Prepara Pathname (Checa existencia e cria pasta)
		File dirPath = arquivo.getAbsoluteFile().getParentFile();
		if(!dirPath.exists()){ // Se nao existir cria o diretorio
			dirPath.mkdirs();
		}
		
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_NOME_ARQUIVO_EXPORTACAO, nomeArquivo);
		
		return nomeArquivo;
	}
	
	/**
	 * Writes its keys straight into the caller's map, so the map is changed after the call and
	 * each later call overwrites the same keys. copia is the 0-based copy number shown to the
	 * template, and cancelada is passed through as notaCancelada.
	 */
	protected JasperPrint preencherRelatorio(String urlConsulta, String protocolo, Boolean cancelada, int copia, Map<String, Object> params) throws JRException, JAXBException, NoSuchAlgorithmException, XPathException {
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_PREENCHERRELATORIO);
		
		JasperPrint relatorio;		
		
		params.put("protocolo", protocolo);
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_PROTOCOLO, protocolo);

		// QrCode
		params.put("qrcode", qrCode);			
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_QRCODE_GERADO, params.get("qrcode"));
			
		// Url de Consulta
		params.put("linkConsulta", urlConsulta);
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_URL_CONSULTA_QRCODE, urlConsulta);

		// Exibir detalhes dos Itens
		params.put("exibirDetalhamento", configRequisicaoImpressao.getExibirDetalhes());  // Pode-se utilizar esta propriedade (na Classe TspdConfiguracaoRequisicaoImpressaoBase) no modelo para decidir se os detalhes serao ou nao exibidos 
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_EXIBIRDETALHES, params.get("exibirDetalhamento"));
		
		// Nota Cancelada
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_NOTACANCELADA, cancelada);
		params.put("notaCancelada", cancelada);
		
		// Numero da Copia
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_NUMEROCOPIA, copia);
		params.put("numeroCopia", copia);
		
		// QrCode lateral
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_QRCODELATERAL, TspdConfigImpressao.getAtivarQRCodeLateral());
		params.put("qrcodeLateral", TspdConfigImpressao.getAtivarQRCodeLateral());
				
		// Logo Marca
		FileInputStream imgLogoEmitente = null;		
				
		// Fill report		
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_REALIZANDO_FILLREPORT);
		
		// Ignora total de paginas
		params.put("IS_IGNORE_PAGINATION", TspdConfigImpressao.getIgnorarPaginacao());
		
		// Demais Impressos
		if(!isSatImpressao()){

			// The default logo path has its backslashes turned into the platform separator.
			// quoteReplacement is needed because on Windows the separator is itself a backslash,
			// which would otherwise be read as an escape in the replacement text.
			String pathLogo = TspdCaminhoRTM.caminhoLogoPadrao.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator));
			pathLogo = Paths.get(pathLogo).toString();

			// Logotipo
			if (!configRequisicaoImpressao.getLogotipoEmitente().trim().isEmpty()) {
				pathLogo = configRequisicaoImpressao.getLogotipoEmitente();
			}

			if (TspdUtils.fileExists(pathLogo)) {
				try {
					imgLogoEmitente = new FileInputStream(new File(pathLogo));
				} catch (FileNotFoundException e) {
					TspdLog.log(className, Level.ERROR, e.getMessage());
					imgLogoEmitente = null;
				}
			}

			log(TspdConstMessages.LOG_TSPDIMPRESSAO_LOGOTIPOEMITENTE, pathLogo);
			
			params.put("logotipoEmitente", imgLogoEmitente);
			// XML_DATA_DOCUMENT is the JasperReports parameter that lets XPath queries inside the
			// template and its subreports run against this same document.
			params.put("XML_DATA_DOCUMENT", xmlDoc);

			// One data-source row per det element under nfeProc/NFe/infNFe. A document without
			// that root yields no rows.
			JRXmlDataSource data = new JRXmlDataSource(xmlDoc, "/nfeProc/NFe/infNFe/det");
			if (configRequisicaoImpressao.getExibirDetalhes()) {
				relatorio = JasperFillManager.fillReport(configRequisicaoImpressao.getCaminhoArquivoJasper(), params, data);
			} else {
				// JREmptyDataSource built this way supplies a single empty record, so bands still
				// print once without item rows.
				relatorio = JasperFillManager.fillReport(configRequisicaoImpressao.getCaminhoArquivoJasper(), params, new JREmptyDataSource());
			}
		}
		// SAT
		else{
			// SAT branch: unlike the other branch, the path is not normalised through Paths, the
			// configured logo is used only if the file exists, and the template receives a File
			// rather than a stream.
			String pathLogo = TspdCaminhoRTM.caminhoLogoPadrao.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator));

			// Logotipo
			if (TspdUtils.fileExists(configRequisicaoImpressao.getLogotipoEmitente())) {
				pathLogo = configRequisicaoImpressao.getLogotipoEmitente();
			}
			
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_LOGOTIPOEMITENTE, pathLogo);
			
			params.put("logotipoEmitente", new File(pathLogo));	
						
			// Verifica se deve criar um datasource vazio, senao preenche-o com os itens do Cfe
			if (configRequisicaoImpressao.getExibirDetalhes()) {
				// Item rows come from the TspdItemImpressao beans built from the det elements
				// rather than from an XML data source.
				relatorio = JasperFillManager.fillReport(configRequisicaoImpressao.getCaminhoArquivoJasper(), params, new JRBeanCollectionDataSource(gerarListaDeItens()));
			} else {
				relatorio = JasperFillManager.fillReport(configRequisicaoImpressao.getCaminhoArquivoJasper(), params, new JREmptyDataSource());
			}
		}

		log(TspdConstMessages.LOG_TSPDIMPRESSAO_FINALIZANDO_FILLREPORT);
		
		return relatorio;
	}
	
	/**
	 * Writes the PDF as copy 0 and records its path before the optional print. When
	 * imprimirLayoutRetrato is true the PDF file itself goes to the configured printer name, not
	 * through imprimir.
	 */
	protected void exportar(String protocolo, String codigoCpfCnpj, String urlConsulta, Map<String, Object> parametros, Boolean imprimirLayoutRetrato) throws Exception {
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "PDF");
		
		String caminho = preparaArquivoExportacao(codigoCpfCnpj, ".pdf");

		// Under JUnit, pagination is always ignored, so test output is a single page whatever the
		// configuration says.
		if (TspdUtils.isJUnitTest())
			parametros.put("IS_IGNORE_PAGINATION", true);

		JasperExportManager.exportReportToPdfFile(preencherRelatorio(urlConsulta, protocolo, configRequisicaoImpressao.getNotaCancelada(), 0, parametros), caminho);
		
		caminhoImpressao = caminho;
		
		if(imprimirLayoutRetrato) {
			TspdImprimePDF.imprime(caminhoImpressao, configRequisicaoImpressao.getNomeImpressora());
		}
	}

	/**
	 * The margin check runs before preparaArquivoExportacao, so an invalid top margin fails before
	 * any directory is created.
	 */
	protected void exportarTxt(String protocolo, String codigoCpfCnpj, String urlConsulta, Map<String, Object> parametros) throws JRException, NoSuchAlgorithmException, XPathException, JRException, JAXBException {
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_EXPORTACAO, "TXT");

		checkParamsExportarTxt();

		// Preenchendo o relatorio
		String caminho = preparaArquivoExportacao(codigoCpfCnpj, ".txt");
		JasperPrint relatorio = preencherRelatorio(urlConsulta, protocolo, configRequisicaoImpressao.getNotaCancelada(), 0, parametros);

		// Exportando como TXT
		JRTextExporter textoExport = new JRTextExporter();
		textoExport.setParameter(JRExporterParameter.JASPER_PRINT, relatorio);
		textoExport.setParameter(JRExporterParameter.OUTPUT_FILE_NAME, caminho);
		
		// Page size is in text cells: colunasTxt characters wide and 80 rows high per page, with
		// nothing written between pages.
		textoExport.setParameter(JRTextExporterParameter.PAGE_WIDTH, configRequisicaoImpressao.getColunasTxt());
		textoExport.setParameter(JRTextExporterParameter.PAGE_HEIGHT, 80);
		textoExport.setParameter(JRTextExporterParameter.BETWEEN_PAGES_TEXT, "");
		
		// Non-positive margins leave the exporter's default offsets unchanged.
		if (configRequisicaoImpressao.getMargemTopo() > 0) {
			textoExport.setParameter(JRTextExporterParameter.OFFSET_Y, configRequisicaoImpressao.getMargemTopo());
		}
		
		if (configRequisicaoImpressao.getMargemEsquerda() > 0) {
			textoExport.setParameter(JRTextExporterParameter.OFFSET_X, configRequisicaoImpressao.getMargemEsquerda());
		}

		textoExport.exportReport();

		File arquivoTxtExportado = new File(caminho);
		// Guards the read-back below, which needs the exported file on disk.
		if (!arquivoTxtExportado.exists()) {
			throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao", "Não exportou o arquivo TXT");
		}

		// Conteudo do TXT original
		String conteudoTxt = TspdUtils.readTextFile(caminho);

		// Gerando o conteudo final, com o conteudo do TXT, o QRCode e quebras de linha ao final
		conteudoTxt = removeLinhaBrancoFinalTexto(conteudoTxt);
		// E.g. body "A\r\nB\r\n" and qrCode "X" give "A\r\nB\r\n" + three CRLFs +
		// "<urlqrcode>X</urlqrcode>" + four CRLFs.
		String conteudoFinal = conteudoTxt + "\r\n\r\n\r\n" + "<urlqrcode>" + qrCode + "</urlqrcode>" + "\r\n\r\n\r\n\r\n";

		// Atualizando o conteudo do arquivo exportado
		TspdUtils.writeTextFile(caminho, conteudoFinal);

		caminhoImpressao = caminho;
	}
	
	/**
	 * Splits on "\n", drops trailing lines that are blank after trim, then rejoins every line with
	 * "\r\n", the last one included. The loop stops at index 1, so the first line is kept even
	 * when blank. E.g. "A\n\n  \n" splits to ["A", "", "  "] (split already drops trailing empty
	 * strings), loses the last two and returns "A\r\n". A line holding only "\r" counts as blank.
	 */
	public String removeLinhaBrancoFinalTexto(String text) {
		String[] rows = text.split("\n");
		List<String> lines = (List<String>) Arrays.asList(rows);
		ArrayList<String> result = new ArrayList<>(lines.size());
		result.addAll(lines);

		for (int i = result.size() - 1; i > 0; i--) {
			if(!result.get(i).trim().isEmpty())
				break;
			result.remove(i);
		}

		Iterator it = result.iterator();
		String returnedText = "";
		while(it.hasNext()) {
			returnedText += it.next() + "\r\n";
		}

		return returnedText;
	}
	
	/**
	 * 80 matches the PAGE_HEIGHT rows given to the text exporter, so a top offset can never exceed
	 * one page.
	 */
	private void checkParamsExportarTxt() {
		if (configRequisicaoImpressao.getMargemTopo() > 80) {
			throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao", "Margem topo não pode ser maior que 80 para exportação em texto");
		}
	}
	
	/**
	 * Parses the text as a double and formats it with the given pattern. Separators follow the
	 * default locale, e.g. "1234.5" with "#,##0.00" gives "1.234,50" under pt-BR. Non-numeric text
	 * throws NumberFormatException.
	 */
	private String formatDecimal(String dec, String format){
		String formatedDec = "";
		
		if(dec != ""){
			Double decDouble = Double.parseDouble(dec);			
			formatedDec = new DecimalFormat(format).format(decDouble);
		}
		
		return formatedDec;
	}
	
	/**
	 * Builds one bean per det element for the SAT data source, wrapped in a telemetry ping with
	 * the item count and a timing call. numeroitem is the 1-based position in document order, not
	 * a value read from the XML. cProd, xProd, qCom, uCom, vProd, vUnCom and the imposto element
	 * are read without checks, so an item missing any of them ends in a NullPointerException.
	 */
	private List<TspdItemImpressao> gerarListaDeItens() throws XPathException{
		List<TspdItemImpressao> itens = new ArrayList<TspdItemImpressao>();
		
		NodeList nodesList = (NodeList) xpath.evaluate("//det", xmlDoc, XPathConstants.NODESET);
				
		TspdTime tm = new TspdTime();

		telemetria.SendTelemetriaPing(className + " - gerarListaDeItens", isSatImpressao() ? "SAT" : "NFCE", "", "Qtde itens: " + nodesList.getLength());
		
		for(int i=0; i<nodesList.getLength(); i++){
			Element node = (Element) nodesList.item(i);			
			TspdItemImpressao item = new TspdItemImpressao();
			Element prod = (Element) node.getElementsByTagName("prod").item(0);
			Element imposto = (Element) node.getElementsByTagName("imposto").item(0);
			
			// Popula os dados do Item
			item.setNumeroitem(String.valueOf(i + 1));
			item.setCodigo(prod.getElementsByTagName("cProd").item(0).getTextContent());
			item.setDescricao(handleSatLineDelimiter(prod.getElementsByTagName("xProd").item(0).getTextContent()));
			item.setQtde(formatDecimal(prod.getElementsByTagName("qCom").item(0).getTextContent(), "#,##0.000"));
			item.setUn(prod.getElementsByTagName("uCom").item(0).getTextContent());
			item.setVltotal(formatDecimal(prod.getElementsByTagName("vProd").item(0).getTextContent(), "#,##0.00"));
			item.setVlunit(formatDecimal(prod.getElementsByTagName("vUnCom").item(0).getTextContent(), "#,##0.00"));			
			
			// Campos facultativos
			if(node.getElementsByTagName("infAdProd").getLength() > 0){
				item.setInfadprod(handleSatLineDelimiter(node.getElementsByTagName("infAdProd").item(0).getTextContent()));
			}
			
			// When both tags exist, vItem12741 is set second and so replaces vTotTrib.
			if(imposto.getElementsByTagName("vTotTrib").getLength() > 0){
				item.setVltributacao(imposto.getElementsByTagName("vTotTrib").item(0).getTextContent());
			}
			
			if(imposto.getElementsByTagName("vItem12741").getLength() > 0){
				item.setVltributacao(imposto.getElementsByTagName("vItem12741").item(0).getTextContent());
			}
			
			if(prod.getElementsByTagName("vDesc").getLength() > 0){
				item.setVldesc(prod.getElementsByTagName("vDesc").item(0).getTextContent());
			}
			
			// vOutro is the only optional value reformatted here, using "#0.00" without grouping;
			// the other optional values keep their raw XML text.
			if(prod.getElementsByTagName("vOutro").getLength() > 0){
				String vlOutro = prod.getElementsByTagName("vOutro").item(0).getTextContent();
				if (vlOutro != "") {
					Double vlOutroDouble = Double.parseDouble(vlOutro);
					item.setVloutro(new DecimalFormat("#0.00").format(vlOutroDouble));
				}

			}
			
			if(prod.getElementsByTagName("vRatDesc").getLength() > 0){
				item.setVlratdesc(prod.getElementsByTagName("vRatDesc").item(0).getTextContent());
			}
			
			if(prod.getElementsByTagName("vRatAcr").getLength() > 0){
				item.setVlratacres(prod.getElementsByTagName("vRatAcr").item(0).getTextContent());
			}
			
			// An ISSQN block must contain both vDeducISSQN and vBC, because each is read without a
			// length check.
			if(imposto.getElementsByTagName("ISSQN").getLength() > 0){
				Element ISSQN = (Element) imposto.getElementsByTagName("ISSQN").item(0);
				item.setVldesducissqn(ISSQN.getElementsByTagName("vDeducISSQN").item(0).getTextContent());
				item.setVlbcissqn(ISSQN.getElementsByTagName("vBC").item(0).getTextContent());
			}
			
			// Adiciona item na lista
			itens.add(item);
		}

		telemetria.SendTelemetriaTiming(className + " - gerarListaDeItens", tm.getTimeElapsed(), tm.startTime(), isSatImpressao() ? "SAT" : "NFCE");
		
		return itens;
	}

	/**
	 * Picks a printer in order: name match from getPrinterIndex, then the system default, then the
	 * first service found; with no services at all it throws. It then refills the report once per
	 * copy and sends each fill as its own job.
	 */
	protected void imprimir(String protocolo, String urlConsulta, Map<String, Object> parametros) throws PrinterException, JRException, JRException, JAXBException, NoSuchAlgorithmException, XPathException{		
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_IMPRESSAO_IMPRESSORA);
		
		// Divide entre as impressoras encontradas e a impressora desejada
		PrintService[] impressoras = PrintServiceLookup.lookupPrintServices(null, null);
		log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_BUSCA_IMPRESSORA, configRequisicaoImpressao.getNomeImpressora());
		
		int indexImpressora = this.getPrinterIndex(impressoras, configRequisicaoImpressao.getNomeImpressora());			
		
		if (indexImpressora == -1){			
			// Lista a impressora padrao
			if(PrintServiceLookup.lookupDefaultPrintService() != null){
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_IMPRESSORA_NAOENCONTRADA);				
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_CONFIGURANDO_IMPRESSORA_PADRAO);
				
				// Looks the default printer up again by its own name, so the same matching rules
				// as for the configured name apply.
				indexImpressora = this.getPrinterIndex(impressoras, PrintServiceLookup.lookupDefaultPrintService().getName());
			}
			// Lista a primeira impressora encontrada
			else if(impressoras.length > 0) {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_IMPRESSORA_NAOENCONTRADA);				
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_SELECIONAR_PRIMEIRA_IMPRESSORA);
				
				indexImpressora = 0;
			}
			else{
				TspdLog.log(className, Level.ERROR, TspdConstMessages.LOG_TSPDIMPRESSAO_NENHUMA_IMPRESSORA_ENCONTRADA);
				throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_IMPRESSORA, "TspdImpressao");
			}
		}
		
		// Obtendo configuracoes para impressao		
		PrintRequestAttributeSet attributeSet = new HashPrintRequestAttributeSet();
		
		// Caso a classe seja de impressao do SAT
		if (isSatImpressao()) {
			
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_CONFIGURANDO_PAPEL, configRequisicaoImpressao.getNomePapel().toString());
			
			// Both branches add ISO C6 media with a 210 x 297 mm printable area, so the SAT paper
			// type gives the same attributes.
			switch (configRequisicaoImpressao.getTipoPapelSat()) {
			
			case _80MM:
				attributeSet.add(MediaSizeName.ISO_C6);
				attributeSet.add(new MediaPrintableArea(0, 0, 210, 297, MediaPrintableArea.MM));
				break;
			default:
				// Utiliza como tamanho de papel o ISO_C6	
				attributeSet.add(MediaSizeName.ISO_C6);
				attributeSet.add(new MediaPrintableArea(0, 0, 210, 297, MediaPrintableArea.MM));
				break;
			}
		}
		// Caso contrario, sera para as demais notas fiscais
		else {
			
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_CONFIGURANDO_PAPEL, configRequisicaoImpressao.getNomePapel().toString());
			
			// Only A4 gets A4 media; every other paper name falls back to C6 with the same 210 x
			// 297 mm area.
			switch (configRequisicaoImpressao.getNomePapel()) {
			case A4:
				attributeSet.add(MediaSizeName.ISO_A4);
				attributeSet.add(new MediaPrintableArea(0, 0, 210, 297, MediaPrintableArea.MM));
				break;
			default:
				// Utiliza como tamanho de papel o ISO_C6	
				attributeSet.add(MediaSizeName.ISO_C6);
				attributeSet.add(new MediaPrintableArea(0, 0, 210, 297, MediaPrintableArea.MM));
			}
		}
		attributeSet.add(new Copies(1));

		// Realiza impressao copia a copia
		JasperPrint print = null;
		
		// A quantity of zero prints nothing. The copy index i is passed to the fill so the
		// template can show which copy it is.
		for(int i = 0; i < configRequisicaoImpressao.getQuantidadeCopias(); i++){
			
			print = preencherRelatorio(urlConsulta, protocolo, configRequisicaoImpressao.getNotaCancelada(), i, parametros);		
		
			// Configura as margens
			if (configRequisicaoImpressao.getMargemTopo() > 0) {
				print.setTopMargin(configRequisicaoImpressao.getMargemTopo());
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_MARGEM_TOPO_CONFIGURADA, configRequisicaoImpressao.getMargemTopo());
			}
			
			if (configRequisicaoImpressao.getMargemEsquerda() > 0) {
				print.setLeftMargin(configRequisicaoImpressao.getMargemEsquerda());		
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_MARGEM_ESQUERDA_CONFIGURADA, configRequisicaoImpressao.getMargemEsquerda());
			}		

			imprimeDanfe(print, impressoras[indexImpressora]);
		}
	}
	
	/**
	 * Sizes the Paper from the report's page size in points with a zero-offset imageable area, and
	 * sends every page through one PageFormat in a Book. A print failure is logged and rethrown to
	 * the caller.
	 */
	private void imprimeDanfe(JasperPrint jasperPrint, PrintService pPrintService) throws PrinterException, JRException {		
		// Enviando para a impressora
		TspdLog.log(className, Level.INFO, "Enviando impressão para o JasperReports utilizando o método imprimeDanfe");
		
		// Obtendo configurações da Impressora
	    PrinterJob printJob = PrinterJob.getPrinterJob();
		printJob.setPrintService(pPrintService);
		
		// Obtendo valores default de paginação
	    PageFormat pageFormat = printJob.defaultPage();
	    Paper paper = pageFormat.getPaper();
	    printJob.setJobName("ManagerNeverstop - " + jasperPrint.getName());

	    // Setando as configurações do Paper de acordo com a Orientação necessária
	    switch (jasperPrint.getOrientationValue()) {
	    case LANDSCAPE:
	    	pageFormat.setOrientation(PageFormat.LANDSCAPE);
	    	// For landscape the Paper is given height as width, because PageFormat rotates the
	    	// paper back when LANDSCAPE is set.
	    	paper.setSize(jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
	    	paper.setImageableArea(0, 0, jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
	    	break;
	    case PORTRAIT:
	    default:
	    	pageFormat.setOrientation(PageFormat.PORTRAIT);
			paper.setSize(jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
			paper.setImageableArea(0, 0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
	    	break;
	    }

	    pageFormat.setPaper(paper);

	    Printable myPrintable = new MyPrintable(jasperPrint, configRequisicaoImpressao);
	    Book book = new Book();
	    // The page count comes from the filled report, which matches the bounds MyPrintable
	    // checks.
	    book.append(myPrintable, pageFormat, jasperPrint.getPages().size());
	    printJob.setPageable(book);	    

	    try {
	    	printJob.print();
			TspdLog.log(className, Level.INFO, "Finalizando impressão para o JasperReports utilizando o método imprimeDanfe");
	    } catch (Exception e) {
	    	TspdLog.log(this.getClass().getSimpleName(), Level.ERROR, "Não foi possível realizar a impressão: " + e.getMessage());
	    	throw e;
	    }
	}
	
	/**
	 * Draws one report page per call by exporting only that page index into the printer's
	 * Graphics. A JRException is only logged and the page is still reported as existing, so the
	 * job is not aborted.
	 */
	static class MyPrintable implements Printable {
	    private JasperPrint jasperPrint;
	    private TspdConfiguracaoRequisicaoImpressaoBase configRequisicaoImpressao;
	  
	    public MyPrintable(JasperPrint jasperPrint, TspdConfiguracaoRequisicaoImpressaoBase config) {
	    	this.jasperPrint = jasperPrint;
	    	this.configRequisicaoImpressao = config;
	    }

	    @Override
	    public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
	    	// Anything outside the report's pages ends the job, as the Printable contract expects.
	    	if (pageIndex < 0 || pageIndex >= jasperPrint.getPages().size()) {
	    		return Printable.NO_SUCH_PAGE;
	        }
	        
	        try {
	        	DefaultJasperReportsContext defaultJasperReportsContext = DefaultJasperReportsContext.getInstance();
	            JRGraphics2DExporter exporter = new JRGraphics2DExporter(defaultJasperReportsContext);
	            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
	            exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, g);
	            exporter.setParameter(JRExporterParameter.PAGE_INDEX, pageIndex);
	            
	            // Margins become exporter offsets here as well, in addition to the margins set on
	            // the JasperPrint in imprimir.
	            if (configRequisicaoImpressao.getMargemEsquerda() > 0) {
					exporter.setParameter(JRTextExporterParameter.OFFSET_X, configRequisicaoImpressao.getMargemEsquerda());
				}
				
				if (configRequisicaoImpressao.getMargemTopo() > 0) {
					exporter.setParameter(JRTextExporterParameter.OFFSET_Y, configRequisicaoImpressao.getMargemTopo());
				}
	            
	            exporter.exportReport();
	        } catch (JRException e) {
	        	TspdLog.log(this.getClass().getSimpleName(), Level.ERROR, e.getMessage());
	        }

	        return Printable.PAGE_EXISTS;
	    }
	}
	
	/**
	 * SAT mode is chosen by a substring of the runtime class name of the configuration object, not
	 * by a field or flag.
	 */
	private boolean isSatImpressao(){
		return configRequisicaoImpressao.getClass().getName().contains("TspdConfiguracaoRequisicaoImpressaoCFeSat");
	}
	
	/**
	 * Matches case-insensitively by substring. Exactly one match is returned even if not exact;
	 * with several, the first whose name equals the search text, ignoring case, wins in index
	 * order, else -1. E.g. "EPSON TM-T20" and "EPSON TM-T20 (2)" searched with "epson tm-t20"
	 * return index 0, while searching "epson" alone returns -1. An empty name matches every
	 * service.
	 */
	protected int getPrinterIndex(PrintService[] printService, String nomeImpressora) {
		LinkedHashMap<Integer, String> printerIndex = new LinkedHashMap<Integer, String>();

		// Adiciona todas as impressoras correspondentes em uma lista
		for (int i = 0; i < printService.length; i++) {
			if (printService[i].getName().toUpperCase().indexOf(nomeImpressora.toUpperCase()) > -1) {
				printerIndex.put(i, printService[i].getName().toUpperCase());
			}
		}

		// Verifica se ha apenas uma impressora correspondente
		if (printerIndex.size() == 1) {
			Object[] temp = printerIndex.keySet().toArray();	
			log(TspdConstMessages.LOG_TSPDIMPRESSAO_IMPRESSORA_ENCONTRADA);
			return ((Integer) temp[0]).intValue();
		}

		// Verifica se ha uma impressora correspondente com nome exato, caso encontre
		// retorna o index corresponde
		for (Map.Entry<Integer, String> e : printerIndex.entrySet()) {
			if (((String) e.getValue()).equals(nomeImpressora.toUpperCase())) {
				log(TspdConstMessages.LOG_TSPDIMPRESSAO_IMPRESSORA_ENCONTRADA);
				return ((Integer) e.getKey()).intValue();
			}
		}

		// Nao encontrou impressora
		return -1;
	}	

	public String getCaminhoImpressao() {
		return caminhoImpressao;
	}
	
	public Document getXmlDoc() {
		return xmlDoc;
	}

	public void setXmlDoc(Document xmlDoc) {
		this.xmlDoc = xmlDoc;
	}
	
	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}
	
	public String getValorTroco() {
		return valorTroco;
	}

	public void setValorTroco(String valorTroco) {
		this.valorTroco = valorTroco;
	}

	/**
	 * The XPath object is static, so every instance of this class shares the same one.
	 */
	public XPath getXpath() {
		return xpath;
	}

	public TspdConfiguracaoRequisicaoImpressaoBase getConfigRequisicaoImpressao() {
		return configRequisicaoImpressao;
	}

	public void setCaminhoImpressao(String caminhoImpressao) {
		this.caminhoImpressao = caminhoImpressao;
	}

	public Document getXmlDocCancelado() {
		return xmlDocCancelado;
	}
	
	public void setXmlDocCancelado(Document xmlDocCancelado) {
		this.xmlDocCancelado = xmlDocCancelado;
	}
	
	public String getValorRecebido() {
		return valorRecebido;
	}

	public void setValorRecebido(String valorRecebido) {
		this.valorRecebido = valorRecebido;
	}		
	
	/*
	* InfCpl e InfAdProd
	* Na impressao do SAT, substitui o delimitador de linha configurado por "\n"
	*/
	protected String handleSatLineDelimiter(String text){
		// Uses String.replace, so the configured delimiter is taken literally, not as a regex. In
		// SAT mode a null text throws; otherwise text is returned unchanged.
		if(isSatImpressao()){
			return text.replace(TspdConfigSat.getLineDelimiter(), "\n");
		}
		return text;
	}
}
