/*
 * Turns the XML of a SAT electronic receipt (CF-e) into printed or exported output. imprimirCFeSat
 * parses the XML strings into the inherited xmlDoc and, when a cancellation XML is given,
 * xmlDocCancelado. It switches the Jasper report path to an 80mm layout for the length of the
 * call. It then dispatches on the print mode to exportar, exportarTxt or imprimirEscPos, each fed
 * a parameter map that getParams builds through XPath and the formatting helpers. imprimirEscPos
 * hands the raw XML to a native ESC/POS library and falls back to Jasper printing through imprimir
 * if anything on that path throws.
 */
package br.zalbetix.impressao;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.escpos.posprinter.TspdPosPrinter;
import br.zalbetix.escpos.posprinter.TspdPosPrinterFunctions;
import br.zalbetix.escpos.posprinter.TspdPosUtils;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosNaoLocalizadaException;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConstValues;
import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.MaskFormatter;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TspdImpressaoCFeSat extends TspdImpressaoBase {

    /**
     * Request configuration; imprimirCFeSat overwrites its Jasper path and restores the saved
     * value in a finally block.
     */
    private final TspdConfiguracaoRequisicaoImpressaoCFeSat configRequisicaoImpressao;
    /**
     * Tag passed to logging and telemetry calls.
     */
    private final String className = TspdImpressaoNFCe.class.getName();        
    /**
     * Single telemetry instance shared by all instances of this class.
     */
    private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();

    public TspdImpressaoCFeSat(TspdConfiguracaoRequisicaoImpressaoCFeSat configRequisicaoImpressao) {
        super(configRequisicaoImpressao);
        this.configRequisicaoImpressao = configRequisicaoImpressao;
    }

    /**
     * Requires xmlDoc (and xmlDocCancelado, if present) to be loaded first. Besides filling the
     * map with report keys, it assigns the inherited qrCode field, so each call also refreshes
     * that value.
     */
    private Map<String, Object> getParams() throws XPathException {

        Map<String, Object> parameterMap = new HashMap<String, Object>();

        // nota fiscal emitida
        parameterMap.put("razaoSocialEmit", xpath.evaluate("//emit/xNome", xmlDoc));
        parameterMap.put("nomeFantasiaEmit", xpath.evaluate("//emit/xFant", xmlDoc));
        // MaskFormatter inserts the literals into a digits-only value, e.g. "12345678000195"
        // becomes "12.345.678/0001-95".
        parameterMap.put("cnpjEmit", formatarCNPJ(xpath.evaluate("//emit/CNPJ", xmlDoc)));
        parameterMap.put("ieEmit", xpath.evaluate("//emit/IE", xmlDoc));
        parameterMap.put("imEmit", xpath.evaluate("//emit/IM", xmlDoc));
        parameterMap.put("enderecoEmit", formatarEndereco());
        parameterMap.put("tpAmb", xpath.evaluate("//ide/tpAmb", xmlDoc));

        //subtotais
        parameterMap.put("qtdItens", getQtdItens());
        // Money values keep the XML's digits and only swap the decimal point, e.g. "10.50" becomes
        // "10,50".
        parameterMap.put("valorTotalBrutoItem", trocaPontoParaVirgula(xpath.evaluate("//total//ICMSTot/vProd", xmlDoc)));
        parameterMap.put("valorTotalDescontoItem", trocaPontoParaVirgula(xpath.evaluate("//total//ICMSTot/vDesc", xmlDoc)));
        parameterMap.put("valorTotalOutroItem", trocaPontoParaVirgula(xpath.evaluate("//total//ICMSTot/vOutro", xmlDoc)));

        parameterMap.put("valorDescontoSubTotal", trocaPontoParaVirgula(xpath.evaluate("//total//DescAcrEntr/vDescSubtot", xmlDoc)));
        parameterMap.put("valorAcrescimoSubTotal", trocaPontoParaVirgula(xpath.evaluate("//total//DescAcrEntr/vAcresSubtot", xmlDoc)));

        // formatarVCFeLei replaces an empty or null value with a zero default before the comma
        // swap.
        parameterMap.put("valorCFeLeiTotal", trocaPontoParaVirgula(formatarVCFeLei(xpath.evaluate("//total/vCFeLei12741", xmlDoc))));

        parameterMap.put("valorTotal", trocaPontoParaVirgula(xpath.evaluate("//total/vCFe", xmlDoc)));

        // Net of vOutro against vDesc as a signed value, e.g. vOutro 1.00 and vDesc 3.50 give
        // "-2,50".
        parameterMap.put("valorTotalAcresDesc",
                trocaPontoParaVirgula(calcularValorAcrescimosDescontos(
                                xpath.evaluate("//total//ICMSTot/vOutro", xmlDoc),
                                xpath.evaluate("//total//ICMSTot/vDesc", xmlDoc))));

        parameterMap.put("numero", xpath.evaluate("//ide/nCFe", xmlDoc));
        parameterMap.put("numeroSerieSat", formatarNumeroSerie(xpath.evaluate("//ide/nserieSAT", xmlDoc)));
        parameterMap.put("numeroCaixa", xpath.evaluate("//ide/numeroCaixa", xmlDoc));

        parameterMap.put("complemento", getInfCpl());
        parameterMap.put("data", formatarDataHora(xpath.evaluate("//ide/dEmi", xmlDoc), xpath.evaluate("//ide/hEmi", xmlDoc)));
        // The key is the document Id with its first three characters dropped; the same cut is used
        // for chaveFormatada and inside gerarQRCode.
        parameterMap.put("chave", TspdUtils.getId(xpath, xmlDoc).substring(3));
        parameterMap.put("chaveFormatada", formataChave(TspdUtils.getId(xpath, xmlDoc).substring(3)));
        // pegando a forma de pagamento
        parameterMap.put("pagamentos", gerarListaPagamentos());

        parameterMap.put("listaObsFisco", gerarListaObsFisco());

        //Consumidor
        if (xpath.evaluate("//dest", xmlDoc) != "") {
            String consumidor = TspdUtils.getConsumidor(xpath, xmlDoc);
            if (consumidor.isEmpty() || consumidor == null) {
                parameterMap.put("cnpjConsumidor", "");
            } else if (consumidor.length() < 14) {
                parameterMap.put("cnpjConsumidor", formatarCPF(consumidor));

            } else {
                parameterMap.put("cnpjConsumidor", formatarCNPJ(consumidor));
            }
            parameterMap.put("nomeConsumidor", xpath.evaluate("//dest/xNome", xmlDoc));
        }

        //endereço de entrega 
        if (xpath.evaluate("//entrega", xmlDoc) != "") {
            parameterMap.put("enderecoConsumidor", formatarEnderecoConsumidor());
        }

        // Cancellation fields read the same paths from the cancellation XML, including its own QR
        // content.
        if (xmlDocCancelado != null) {
            parameterMap.put("numeroSerieSatCancelamento", formatarNumeroSerie(xpath.evaluate("//ide/nserieSAT", xmlDocCancelado)));
            parameterMap.put("dataCancelamento", formatarDataHora(xpath.evaluate("//ide/dEmi", xmlDocCancelado), xpath.evaluate("//ide/hEmi", xmlDocCancelado)));
            parameterMap.put("chaveCancelamento", TspdUtils.getId(xpath, xmlDocCancelado).substring(3));
            parameterMap.put("chaveFormatadaCancelamento", formataChave(TspdUtils.getId(xpath, xmlDocCancelado).substring(3)));
            parameterMap.put("qrCodeCancelamento", gerarQRCode(xmlDocCancelado,xpath));
            parameterMap.put("numeroCancelamento", xpath.evaluate("//ide/nCFe", xmlDocCancelado));
        }

        // The receipt's QR content goes into the inherited qrCode field rather than into the map.
        qrCode = gerarQRCode(xmlDoc,xpath);
        parameterMap.put("valorTroco", trocaPontoParaVirgula(xpath.evaluate("//pgto/vTroco", xmlDoc)));

        return parameterMap;
    }

    /**
     * One entry per obsFisco under infAdic, holding the xCampo attribute and the text of the first
     * xTexto child, both passed through handleSatLineDelimiter. Each obsFisco needs an xTexto
     * child, because item(0) is dereferenced directly.
     */
    private List<TspdObsFiscoSat> gerarListaObsFisco() throws XPathExpressionException {

        List<TspdObsFiscoSat> obsFisco = new ArrayList<>();

        NodeList nodes = (NodeList) xpath.evaluate("//infAdic//obsFisco", xmlDoc, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            TspdObsFiscoSat obs = new TspdObsFiscoSat();
            obs.setxCampo(handleSatLineDelimiter(xpath.evaluate("@xCampo", element)));
            obs.setxTexto(handleSatLineDelimiter(element.getElementsByTagName("xTexto").item(0).getTextContent()));
            obsFisco.add(obs);
        }

        return obsFisco;
    }

    /**
     * Builds a two-line delivery address: street and number, a CRLF, then complement, district and
     * city joined to the UF with a hyphen.
     */
    private String formatarEnderecoConsumidor() throws XPathException {

        return xpath.evaluate("//entrega/xLgr", xmlDoc) + ", "
                + xpath.evaluate("//entrega/nro", xmlDoc) + "\r\n"
                + xpath.evaluate("//entrega/xCpl", xmlDoc) + ", "
                + xpath.evaluate("//entrega/xBairro", xmlDoc) + ", "
                + xpath.evaluate("//entrega/xMun", xmlDoc) + "-" + xpath.evaluate("//entrega/UF", xmlDoc);
    }

    /**
     * Groups a serial number as 3.3.rest, e.g. "900004019" becomes "900.004.019". Input shorter
     * than 6 characters throws StringIndexOutOfBoundsException.
     */
    private String formatarNumeroSerie(String numeroSerie) {
        return numeroSerie.substring(0, 3) + "." + numeroSerie.substring(3, 6) + "." + numeroSerie.substring(6, numeroSerie.length());
    }

    /**
     * Only dots are replaced, so any digit grouping in the input would also turn into commas.
     */
    private String trocaPontoParaVirgula(String valor) {

        return valor.replace(".", ",");
    }

    /**
     * Each '#' in the mask accepts one digit. Because setValueContainsLiteralCharacters is false,
     * the value holds only the digits and the formatter inserts the literals. A value that does
     * not fit the mask raises ParseException, which is rethrown unchecked.
     */
    private static String format(String mascara, Object valor) {
        MaskFormatter formatter;
        try {
            formatter = new MaskFormatter(mascara);
            formatter.setValueContainsLiteralCharacters(false);
            return formatter.valueToString(valor);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Appends a space after every fourth character, so a length that is a multiple of 4 leaves a
     * trailing space, e.g. "12345678" becomes "1234 5678 ".
     */
    private String formataChave(String chave){
        String chaveFormatada = "";
        int i = 0;
        int j = 0;
        
        for(i=0;  i <= chave.length()-1; i++){
            chaveFormatada += chave.substring(i,i+1);
            j++;
            
            if(j==4){
                chaveFormatada += " ";
                j = 0;
            }
                
        }
        
        return chaveFormatada;
    }

    private String formatarCNPJ(String cnpj) throws XPathException {
        return format("##.###.###/####-##", cnpj);
    }

    private String formatarCPF(String cpf) throws XPathException {
        return format("###.###.###-##", cpf);
    }

    /**
     * Any other value is returned unchanged; its decimal point is converted later by the caller.
     */
    private String formatarVCFeLei(String valor) throws XPathException {
        if(valor=="" || valor==null)
            valor = "0,00";
        
        return valor;
    }
    
    
    /**
     * Expects an eight-character year-month-day string. It reorders it to day, month, year (chars
     * 6-8, 4-6, then 0-4) before applying the slash mask.
     */
    private String formatarData(String data) throws XPathException {
        data = data.substring(6, 8) + data.substring(4, 6) + data.substring(0, 4);
        return format("##/##/####", data);
    }
    
    /**
     * A six-digit time such as "143005" becomes "14:30:05".
     */
    private String formatarHora(String hora) throws XPathException {
        return format("##:##:##" , hora);
    }
    
    /**
     * Only XPathException is caught, which yields an empty result. The unchecked exception from
     * format still propagates.
     */
    private String formatarDataHora(String data, String hora){
        String dataHoraFormatada = "";
        try{
            dataHoraFormatada = formatarData(data) + " - " + formatarHora(hora);                    
        }catch(XPathException e){
            e.printStackTrace();
        }
        
        return dataHoraFormatada;
    }

    /**
     * Returns an empty string when either input is empty. Otherwise it returns the larger minus
     * the smaller at scale 2 with HALF_UP, prefixed "-" when the discount wins and "+" when other
     * charges win. Equal values give "0,00".
     */
    private String calcularValorAcrescimosDescontos(String valorOutro, String valorDesconto) {

        String resultado = "";

        if (!valorOutro.isEmpty() && !valorDesconto.isEmpty()) {

            BigDecimal valorDescontoDecimal = new BigDecimal(valorDesconto);
            BigDecimal valorOutroDecimal = new BigDecimal(valorOutro);

            if (valorDescontoDecimal.compareTo(valorOutroDecimal) > 0) {
                resultado = "-" + valorDescontoDecimal.subtract(valorOutroDecimal).setScale(2, RoundingMode.HALF_UP).toPlainString();
            } else if (valorDescontoDecimal.compareTo(valorOutroDecimal) < 0) {
                resultado = "+" + valorOutroDecimal.subtract(valorDescontoDecimal).setScale(2, RoundingMode.HALF_UP).toPlainString();
            } else {
                resultado = "0,00";
            }
            return resultado;
        }

        return resultado;
    }
    
    /**
     * Joins with '|' the key without its first three characters, dEmi directly followed by hEmi,
     * vCFe, the consumer document and assinaturaQRCODE. Any failure is wrapped in the module's
     * printing exception.
     */
    public static String gerarQRCode(Document doc, XPath xpath) {
        String qrCodeContent = "";

        try {
            qrCodeContent = TspdUtils.getId(xpath, doc).substring(3) + "|"
                    + xpath.evaluate("//ide/dEmi", doc)
                    + xpath.evaluate("//ide/hEmi", doc) + "|"
                    + xpath.evaluate("//total/vCFe", doc)
                    + "|" + TspdUtils.getConsumidor(xpath, doc) + "|"
                    + xpath.evaluate("//ide/assinaturaQRCODE", doc);
        } catch (Exception ex) {
            throw new EspdNeverStopImpressaoException(TspdConstMessages.ERRO_PROBLEMAAOGERAR_QRCODE, ex.getMessage());

        }

        return qrCodeContent;

    }
    
    /**
     * Number and complement are appended only when present, while district and city are always
     * appended, each preceded by ", ".
     */
    private String formatarEndereco() throws XPathException {
        String bairro = "";
        String municipio = "";
        String logradouro = "";
        String numero = "";
        String complemento = "";

        logradouro = xpath.evaluate("//enderEmit//xLgr", xmlDoc);
        numero = xpath.evaluate("//enderEmit//nro", xmlDoc);
        complemento = xpath.evaluate("//enderEmit//xCpl", xmlDoc);
        bairro = xpath.evaluate("//enderEmit//xBairro", xmlDoc);
        municipio = xpath.evaluate("//enderEmit//xMun", xmlDoc);

        String endereco = logradouro;

        if (numero != "") {
            endereco += ", " + numero;
        }

        if (complemento != "") {
            endereco += ", " + complemento;
        }

        endereco += ", " + bairro + ", " + municipio;

        return endereco;
    }
    
     /**
      * The chave argument is parsed as the CF-e XML itself, and xmlDocTemp as the optional
      * cancellation XML.
      */
     public final void imprimirCFeSat(String chave,  String xmlDocTemp, String fonteSat) {
        
        // Saved so the finally block can undo the 80mm override, whether printing succeeds or
        // fails.
        String diretorioJasper = configRequisicaoImpressao.getCaminhoArquivoJasper();
        
        try {
           //tamanho de impressão
            configRequisicaoImpressao.setCaminhoArquivoJasper(System.getProperty("user.dir") + "/resources/reports/cfesat_80mm.jasper");

            log(TspdConstMessages.LOG_TSPDIMPRESSAO_INICIANDO_IMPRESSAO);

            xmlDoc = TspdUtils.loadXMLFromString(chave);

            if (xmlDocTemp != null) {
                xmlDocCancelado = TspdUtils.loadXMLFromString(xmlDocTemp);
            }

            log(TspdConstMessages.LOG_TSPDIMPRESSAO_MODO_IMPRESSAO, configRequisicaoImpressao.getModoImpressao().toString());

            // In AMBOS mode getParams runs twice, once for the export and once for the ESC/POS
            // call.
            switch (configRequisicaoImpressao.getModoImpressao()) {
                case AMBOS:
                    exportar("", TspdUtils.getId(xpath, xmlDoc), "", getParams(), false);
                    imprimirEscPos("", chave, xmlDocTemp, "", getParams());
                    break;
                case PDF:
                    exportar("", TspdUtils.getId(xpath, xmlDoc), "", getParams(), false);
                    break;
                case IMPRESSORA:
                    imprimirEscPos("", chave, xmlDocTemp, "", getParams());
                    break;
                case TEXTO:
                    exportarTxt("", TspdUtils.getId(xpath, xmlDoc), "", getParams());
                    break;
                default:
                    throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO, "TspdImpressao");
            }

        } catch (Exception e) {

            // Errors with a message are wrapped with that message; errors without one are wrapped
            // by their cause.
            if (e.getMessage() != null) {
                throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao", e.getMessage());
            } else {
                throw new EspdNeverStopImpressaoException(e.getCause());
            }
        } finally {
            configRequisicaoImpressao.setCaminhoArquivoJasper(diretorioJasper);            
        }

    }
     
    /**
     * Maps the SAT schema version to the RTM template path used by the ESC/POS library. Versions
     * other than 0.6, 0.7 and 0.8 fall back to the 0.7 template.
     */
    private String getRelatorioRTM(String versao) {



        TspdVersaoEsquemaSat relatorio = TspdVersaoEsquemaSat.getVersao(versao);

        switch (relatorio) {

            case ve0006:
                // usar o RTM da versão 0.6
                return TspdConfiguracao.ROOTRESOURCES + "/reports/SAT/00.6/retrato.rtm";

            case ve0007:
                return TspdConfiguracao.ROOTRESOURCES + "/reports/SAT/00.7/retrato.rtm";
                
            case ve0008:
                return TspdConfiguracao.ROOTRESOURCES + "/reports/SAT/00.8/retrato.rtm";


            default: // Por padrão, usa a versão 0.7

                return TspdConfiguracao.ROOTRESOURCES + "/reports/SAT/00.7/retrato.rtm";
        }
    }
     
    /**
     * Here xmlDoc is the raw XML string, which shadows the parsed field, and it is what the native
     * call receives. Callers pass an empty qrCode.
     */
    private void imprimirEscPos(String qrCode, String xmlDoc, String xmlDocTemp,
            String diretorioJasper, Map<String, Object> parameterMap) {
        
                telemetria.SendTelemetriaPing("Realizando impressão ESCPOS",
                                            "CFESAT",
                                            TspdUtils.getUFDoXml(xmlDoc),
                                            "");
                
                TspdLog.log(className, Level.INFO, "Realizando impressão via DLL");

        int codigo = -99;

        try {
            // Checks that the ESC/POS library exists before loading it; the exception thrown here
            // also leads to the Jasper fallback below.
            if (!TspdUtils.dllEscPosExists()) {
                throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS, className);
            }
        
            TspdPosPrinterFunctions dllFunctions = TspdPosPrinter.getInstance().getDllFunctions();
            
            // Initialization must precede the template and print calls. FinalizarDll runs in the
            // inner finally, so the library is finalized even when printing throws.
            TspdConfiguracaoESCPOS.IniciarDll();
            try {
                                                                                        

                // The template is chosen from the SAT version read from the XML itself.
                TspdConfiguracaoESCPOS.SalvarCaminhoRTM(getRelatorioRTM(TspdUtils.getVersaoSat(xmlDoc)));
                
                int copias = this.configRequisicaoImpressao.getQuantidadeCopias();
                
                // Both XML strings are converted to UTF-8 before the call. The print count comes
                // from the request configuration, and the result code goes through checkResult.
                TspdPosUtils.checkResult(dllFunctions.POS_ImprimirCfeSat(TspdPosUtils.toUTF8(xmlDoc), TspdPosUtils.toUTF8(xmlDocTemp), "", false, copias));
                
                telemetria.SendTelemetriaPing("Realizando impressão pela dll",
                                            "CFESAT",
                                            TspdUtils.getUFDoXml(xmlDoc),
                                            "Impressão realizada");
                
                telemetria.SendTelemetriaPing("Finalizando a Dll após a impressão",
                                            "CFESAT",
                                            TspdUtils.getUFDoXml(xmlDoc),
                                            "");

                TspdLog.log(className, Level.INFO, "Impressão via DLL realizada com sucesso!.");
            } finally{
                
                // A failure result from finalization also reaches the outer catch and so triggers
                // the Jasper fallback.
                TspdPosUtils.checkResult(TspdConfiguracaoESCPOS.FinalizarDll());             
                
            }
            
        } catch (Exception e) {
            
            // Any failure in the ESC/POS path is reported to telemetry and logged, and printing
            // then retries through Jasper with the parameter map already built.
            telemetria.SendTelemetriaException("imprimirEscPos",
                                        className,
                                        e.getMessage(),
                                        "CFESTA",
                                        TspdUtils.getUFDoXml(xmlDoc));
            
            TspdLog.log(className, Level.ERROR, "Não foi possível realizar a impressão via ESCPOS: " + e.getMessage());
            
            try {
                TspdLog.log(className, Level.INFO, "Alterando impressão para JasperReports");
                imprimir(qrCode, "", parameterMap);
                
            } catch (Exception exc) {
                // If the fallback fails too, it is reported and rethrown the same way
                // imprimirCFeSat wraps errors.
                if (exc.getMessage() != null) {
                    
                    telemetria.SendTelemetriaException("imprimirCFeSat",
                                                    className, 
                                                    exc.getMessage(), 
                                                    "CFESAT", 
                                                    TspdUtils.getUFDoXml(xmlDoc));
                    
                    throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_ERRO_GERAL, "TspdImpressao", exc.getMessage());
                } else {
                    
                    telemetria.SendTelemetriaException("imprimirCFeSat",
                                                    className, 
                                                    exc.getMessage(), 
                                                    "CFESAT", 
                                                    TspdUtils.getUFDoXml(xmlDoc));
                    
                    throw new EspdNeverStopImpressaoException(exc.getCause());
                }
            }
        }
    }

    /**
     * One entry per MP under pgto. The cMP code is translated through FORMADEPAGAMENTO, while vMP
     * is kept as written in the XML, without the comma swap. Each MP needs both cMP and vMP
     * children.
     */
    private List<TspdPagamentoImpressao> gerarListaPagamentos() throws XPathException {

        List<TspdPagamentoImpressao> pagamentos = new ArrayList<>();

        NodeList nodes = (NodeList) xpath.evaluate("//pgto//MP", xmlDoc, XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            TspdPagamentoImpressao impressao = new TspdPagamentoImpressao();

            String forma = element.getElementsByTagName("cMP").item(0).getTextContent();
            impressao.setFormaPagamento((String) TspdConstValues.FORMADEPAGAMENTO.get(forma));
            impressao.setValorPago(element.getElementsByTagName("vMP").item(0).getTextContent());
            pagamentos.add(impressao);

        }

        return pagamentos;
    }
}
