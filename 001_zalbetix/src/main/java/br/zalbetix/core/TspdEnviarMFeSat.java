/*
 * Sends requests to an MFe integrator through files and turns its answers into delimited text
 * lines. Each operation picks a session number, loads an XML template from
 * resources/cfesat/Templates/CE and fills it with String.format. It then logs the request and
 * writes it as "<session>.xml" into the configured input directory. Next it polls the output
 * directory for a file whose content matches that session, logs that reply and moves the file into
 * the log directory. A tratar method checks the reply for emptiness, XML validity and an Erro
 * element before formatting it. processa dispatches on the map's "interface" entry;
 * processaCancelamento and processaStatusOperacional run fixed flows, and the only instance state
 * is the optional fixed session number.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.exceptions.EspdNeverStopMfeRespostaInvalidaIntegradorException;
import br.zalbetix.exceptions.EspdNeverStopMfeTimeoutException;
import br.zalbetix.exceptions.EspdNevertopCFeSatFilaIntegradorMfeException;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConverterReturn;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

/**
 * The only instance state is the test session number. Every flow blocks on Thread.sleep calls
 * while it polls for the integrator's answer, so a call can take several seconds.
 */
public class TspdEnviarMFeSat {

    /**
     * Tag passed to every log call and to the exceptions raised here. It holds the simple name of
     * TspdEnviarCFeSat, so log lines carry that name.
     */
    private static final String CLASSNAME = TspdEnviarCFeSat.class.getSimpleName();

    /**
     * While this is -1 (the constructor's value), every flow except processaStatusOperacional
     * draws a new number from TspdUtils.getNumeroSessao(). Any value of 0 or more is used instead
     * for every request, which fixes both the input file name and the session searched for in
     * replies.
     */
    private int numeroSesaoTeste;

    /**
     * Starts at -1 so sessions are generated rather than fixed.
     */
    public TspdEnviarMFeSat() {
        setNumeroSesaoTeste(-1);
    }

    private void log(TspdConstMessages logMessage) {
        TspdLog.log(CLASSNAME, Level.INFO, logMessage);
    }

    private void log(TspdConstMessages logMessage, Object... args) {
        TspdLog.log(CLASSNAME, Level.INFO, logMessage, args);
    }

    /**
     * Reads the document number and then deletes the key, so the map later handed to
     * executaConversaoCfe or to the template fillers no longer carries it. Returns "" when the key
     * is absent or maps to null.
     */
    private String getNumeroDocumentoMfe(TspdCaseInsensitiveHashMap infoMap) {
        String retorno = "";
        if (infoMap.get("numerodocumento") != null) {
            retorno = infoMap.get("numerodocumento");
            infoMap.remove("numerodocumento");
        }

        return retorno;
    }

    /**
     * Pops the "interface" entry that selects the operation in processa. A missing entry yields
     * "", which processa treats as a sale.
     */
    private String getMetodoInterfaceMfe(TspdCaseInsensitiveHashMap infoMap) {
        String retorno = "";
        if (infoMap.get("interface") != null) {
            retorno = infoMap.get("interface");
            infoMap.remove("interface");
        }

        return retorno;
    }

    /**
     * Makes an integrator message fit inside one field of the delimited output. It drops a single
     * trailing "|" and replaces every configured field delimiter with the literal
     * "&fieldDelimiter;". For example, with ";" as the delimiter, "erro;campo|" becomes
     * "erro&fieldDelimiter;campo".
     */
    private String trataMensagemRetornoMfe(String mensagemRetorno) {
        String mensagemRetornoTratada = mensagemRetorno;

        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        // The test reads the original text, but the cut is applied to the working copy. Only one
        // trailing pipe is removed, so "a||" becomes "a|".
        if (mensagemRetorno.endsWith("|")) {
            mensagemRetornoTratada = mensagemRetornoTratada.substring(0, mensagemRetorno.length() - 1);
        }

        // The replacement runs after the trim. If the configured delimiter is itself a pipe, the
        // remaining interior pipes are escaped as well.
        if (mensagemRetorno.indexOf(TspdConfigNeverStop.getDelimitadorCampo()) > -1) {
            mensagemRetornoTratada = mensagemRetornoTratada.replace(spdDelimiter, "&fieldDelimiter;");
        }

        return mensagemRetornoTratada;
    }

    /**
     * Flattens an XML fragment, the inner content of <Resposta>, into "tag=value|" pairs in
     * document order. For example, "<codigo>10</codigo><msg>ok</msg>" gives "codigo=10|msg=ok|".
     * Malformed XML surfaces as XMLStreamException to the caller.
     */
    private String carregaXmlResposta(String xmlResposta) throws FileNotFoundException, IOException, XMLStreamException {
        // Empty input is refused with the invalid-response exception, which is thrown without a
        // throws clause and is therefore unchecked. Nothing in this class catches it, so it
        // reaches whoever called processa.
        if (xmlResposta.isEmpty()) {
            throw new EspdNeverStopMfeRespostaInvalidaIntegradorException("Não foi possível localizar o tag <Resposta> no xml retornado pelo integrador", CLASSNAME);
        }
        // A fragment can hold several sibling elements, and that is not a well-formed document on
        // its own. The synthetic <root> wrapper gives the parser a single root; it adds no text of
        // its own to the output.
        String xml = "<root>" + xmlResposta + "</root>";
        String respostaFormatada = "";

        try (InputStream stream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))) {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // Coalescing makes the reader deliver each element's text as one CHARACTERS event. A
            // value split by entities or CDATA therefore still yields a single pair instead of
            // several.
            factory.setProperty(XMLInputFactory.IS_COALESCING, true);
            XMLStreamReader reader = factory.createXMLStreamReader(stream);
            String tagName = "";
            while (reader.hasNext()) {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        // Only the most recent start tag is remembered, so text that follows a
                        // closing tag is credited to the last element opened. QName.toString()
                        // gives "{namespace}local" for namespaced tags, so those keys carry the
                        // namespace.
                        tagName = reader.getName().toString();
                        break;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.SPACE:
                        String valorTag = reader.getText();
                        // Whitespace-only text between elements is dropped here. Non-blank values
                        // are kept exactly as read, without trimming.
                        if (!valorTag.trim().isEmpty()) {
                            respostaFormatada += tagName + "=" + valorTag + "|";
                        }
                        break;
                }
            }
        }

        return respostaFormatada;
    }

    /**
     * Builds the error line "<zero sequence><d><identifier><d><message>". The identifier comes
     * from Integrador/Identificador/Valor, and the message is the Integrador/Erro/Valor text
     * escaped by trataMensagemRetornoMfe. With ";" as delimiter, identifier 123456 and message
     * "falha", the line ends ";123456;falha".
     */
    private String formataRespostaErroMfe(String xmlRespostaErro) {
        String erroNumero = TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        if (erroNumero.trim() == "") {
            erroNumero = "000000";
        }

        String erroValor = trataMensagemRetornoMfe(TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Erro\"]//*[local-name()=\"Valor\"]/text()"
        ));

        // Fixed all-zero first field; error lines built here never carry a real sequence value.
        String sequencia = "000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        // The three fields are joined by the configured delimiter. The escaped message sits last,
        // so it cannot shift the position of the other fields.
        return String.format(
                "%s%s%s%s%s",
                sequencia, spdDelimiter,
                erroNumero, spdDelimiter,
                erroValor
        );
    }

    /**
     * Success line for enviarpagamento: the identifier, a fixed zero field, then the <Resposta>
     * content flattened by carregaXmlResposta. For example, identifier 123456 and
     * <Resposta><id>7</id></Resposta> give "123456<d><zeros><d>id=7|".
     */
    private String formataRespostaPagamentoSucessoMfe(String xmlRespostaSucesso) throws FileNotFoundException, IOException, XMLStreamException {
        String respostaIntegrador = carregaXmlResposta(TspdUtils.getValueTag(xmlRespostaSucesso, "Resposta"));
        String identificador = TspdUtils.getValueTagXPath(
                xmlRespostaSucesso,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        // All-zero value kept in the second field; no date or time is read from the reply.
        String dataHora = "00000000000000000000000000000000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        return String.format(
                "%s%s%s%s%s",
                identificador, spdDelimiter,
                dataHora, spdDelimiter,
                respostaIntegrador
        );
    }

    /**
     * Used when a sale reply lacks "Emitido com sucesso". Empty input means polling found no
     * matching file in five attempts and becomes a timeout error line, and non-XML input becomes
     * an invalid-response line. Any other input gets the same three-field shape as
     * formataRespostaErroMfe, with the message taken from Resposta/retorno.
     */
    private String formataRespostaEnviarDadosVendaDivergente(String xmlRespostaErro) {
        // NÃO ACHOU O RETORNO
        if (xmlRespostaErro.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(xmlRespostaErro)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido.",
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        // The message comes from Integrador/Resposta/retorno rather than from an Erro element, and
        // is escaped so it stays within the last field.
        String erroValor = trataMensagemRetornoMfe(TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Resposta\"]//*[local-name()=\"retorno\"]"
        ));

        // Adiciona o IntegradorResposta para melhor visualização
        String valorIntegrador = TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"IntegradorResposta\"]//*[local-name()=\"Valor\"]"
        );
        // When an IntegradorResposta/Valor is found, it is appended after a "|" and passed through
        // the same escaping, so the added text also stays inside the last field.
        if(valorIntegrador != ""){
            erroValor += trataMensagemRetornoMfe("|" + valorIntegrador);
        }   

        // The identifier uses the same XPath as in formataRespostaErroMfe, so both error shapes
        // carry the same second field.
        String erroNumero = TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        if (erroNumero.trim() == "") {
            erroNumero = "000000";
        }

        // Same fixed zero sequence and delimiter as the other error line, so consumers can parse
        // both formats alike.
        String sequencia = "000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        return String.format(
                "%s%s%s%s%s",
                sequencia, spdDelimiter,
                erroNumero, spdDelimiter,
                erroValor
        );
    }

    /**
     * Cancel replies without an Erro element return only the escaped Resposta/retorno text. No
     * identifier or zero fields are added.
     */
    private String formataRespostaCancelamentoMfe(String xmlRespostaErro) {
        String erroValor = trataMensagemRetornoMfe(TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Resposta\"]//*[local-name()=\"retorno\"]"
        ));

        return erroValor;
    }

    /**
     * Same extraction as for cancellation: the escaped Resposta/retorno text is the whole result
     * of a status-operational query.
     */
    private String formataRespostaStatusOperacionalMfe(String xmlRespostaErro) {
        String erroValor = trataMensagemRetornoMfe(TspdUtils.getValueTagXPath(
                xmlRespostaErro,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Resposta\"]//*[local-name()=\"retorno\"]"
        ));

        return erroValor;
    }

    /**
     * Same three-field layout as the payment success line, applied to enviarstatuspagamento
     * replies.
     */
    private String formataRespostaStatusPagamentoSucessoMfe(String xmlRespostaSucesso) throws FileNotFoundException, IOException, XMLStreamException {
        String respostaIntegrador = carregaXmlResposta(TspdUtils.getValueTag(xmlRespostaSucesso, "Resposta"));
        String identificador = TspdUtils.getValueTagXPath(
                xmlRespostaSucesso,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        String dataHora = "00000000000000000000000000000000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        return String.format(
                "%s%s%s%s%s",
                identificador, spdDelimiter,
                dataHora, spdDelimiter,
                respostaIntegrador
        );
    }

    /**
     * Same three-field layout, applied to verificarstatusvalidador replies.
     */
    private String formataRespostaVerificarStatusValidadorSucessoMfe(String xmlRespostaSucesso) throws FileNotFoundException, IOException, XMLStreamException {
        String respostaIntegrador = carregaXmlResposta(TspdUtils.getValueTag(xmlRespostaSucesso, "Resposta"));
        String identificador = TspdUtils.getValueTagXPath(
                xmlRespostaSucesso,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        String dataHora = "00000000000000000000000000000000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        return String.format(
                "%s%s%s%s%s",
                identificador, spdDelimiter,
                dataHora, spdDelimiter,
                respostaIntegrador
        );
    }

    /**
     * Same three-field layout, applied to respostafiscal replies.
     */
    private String formataRespostaRespostaFiscalMfe(String xmlRespostaSucesso) throws FileNotFoundException, IOException, XMLStreamException {
        String respostaIntegrador = carregaXmlResposta(TspdUtils.getValueTag(xmlRespostaSucesso, "Resposta"));
        String identificador = TspdUtils.getValueTagXPath(
                xmlRespostaSucesso,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
        );

        String dataHora = "00000000000000000000000000000000000000000000";
        String spdDelimiter = TspdConfigNeverStop.getDelimitadorCampo();

        return String.format(
                "%s%s%s%s%s",
                identificador, spdDelimiter,
                dataHora, spdDelimiter,
                respostaIntegrador
        );
    }

    /**
     * Classifies a reply as an error by comparing the XPath lookup for an Integrador/Erro element
     * with the "" literal. Every tratar method calls this only after its empty and XML-validity
     * checks.
     */
    private Boolean isRespostaMfeComErro(String xmlRespostaMfe) {
        return TspdUtils.getValueTagXPath(
                xmlRespostaMfe,
                "//*[local-name()=\"Integrador\"]//*[local-name()=\"Erro\"]"
        ) != "";
    }

    /**
     * Cancellation reply handling. Empty text (polling gave up) becomes a timeout line, and
     * invalid XML becomes an invalid-response line that embeds the raw text. A reply with an Erro
     * element becomes the three-field error line, and anything else becomes the escaped retorno
     * text.
     */
    private String tratarRespostaCancelamentoMfe(String respostaCancelamentoMfe) {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_CANCELAMENTO_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaCancelamentoMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaCancelamentoMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido: " + respostaCancelamentoMfe,
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        // The error check runs only after both guards, so formataRespostaErroMfe always receives
        // non-empty text that passed the XML validity check.
        if (isRespostaMfeComErro(respostaCancelamentoMfe)) {
            return formataRespostaErroMfe(respostaCancelamentoMfe);
        }

        return formataRespostaCancelamentoMfe(respostaCancelamentoMfe);
    }

    /**
     * Same decision chain as for cancellation, applied to status-operational replies.
     */
    private String tratarRespostaStatusOperacionalMfe(String respostaStatusOperacionalMfe) {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_STATUS_OPERACIONAL_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaStatusOperacionalMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaStatusOperacionalMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido: " + respostaStatusOperacionalMfe,
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        if (isRespostaMfeComErro(respostaStatusOperacionalMfe)) {
            return formataRespostaErroMfe(respostaStatusOperacionalMfe);
        }

        return formataRespostaStatusOperacionalMfe(respostaStatusOperacionalMfe);
    }

    /**
     * Payment reply handling, in the same order as the cancellation chain. Unlike that chain, it
     * can throw: the success branch parses the <Resposta> fragment with StAX and raises the
     * invalid-response exception when the fragment is empty.
     */
    private String tratarRespostaEnvioPagamentoMfe(String respostaEnviarPagamentoMfe) throws FileNotFoundException, IOException, XMLStreamException {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_ENVIOPAGAMENTO_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaEnviarPagamentoMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaEnviarPagamentoMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido.",
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        if (isRespostaMfeComErro(respostaEnviarPagamentoMfe)) {
            return formataRespostaErroMfe(respostaEnviarPagamentoMfe);
        }

        return formataRespostaPagamentoSucessoMfe(respostaEnviarPagamentoMfe);
    }

    /**
     * Reads twelve payment fields from the map, substituting "" for each absent one, and passes
     * them after the session number to String.format. The template's specifiers must take them in
     * exactly this order, from the session first to origemPagamento last.
     */
    private String preencheTemplateEnviarPagamentoMfe(String conteudo, TspdCaseInsensitiveHashMap dados, String numerodocumento, int numeroSessao) {
        String chaveAcessoValidador = dados.get("chaveAcessoValidador") != null
                ? dados.get("chaveAcessoValidador")
                : "";
        String chaveRequisicao = dados.get("chaveRequisicao") != null
                ? dados.get("chaveRequisicao")
                : "";
        String estabelecimento = dados.get("estabelecimento") != null
                ? dados.get("estabelecimento")
                : "";
        String serialPOS = dados.get("serialPOS") != null
                ? dados.get("serialPOS")
                : "";
        String cnpj = dados.get("cnpj") != null
                ? dados.get("cnpj")
                : "";
        String icmsBase = dados.get("icmsBase") != null
                ? dados.get("icmsBase")
                : "";
        String valorTotalVenda = dados.get("valorTotalVenda") != null
                ? dados.get("valorTotalVenda")
                : "";
        String habilitarMultiplosPagamentos = dados.get("habilitarMultiplosPagamentos") != null
                ? dados.get("habilitarMultiplosPagamentos")
                : "";
        String habilitarControleAntiFraude = dados.get("habilitarControleAntiFraude") != null
                ? dados.get("habilitarControleAntiFraude")
                : "";
        String codigoMoeda = dados.get("codigoMoeda") != null
                ? dados.get("codigoMoeda")
                : "";
        String emitirCupomNFCE = dados.get("emitirCupomNFCE") != null
                ? dados.get("emitirCupomNFCE")
                : "";
        String origemPagamento = dados.get("origemPagamento") != null
                ? dados.get("origemPagamento")
                : "";

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_ENVIOPAGAMENTO_MFE,
                Integer.toString(numeroSessao)
        );

        // String.format ignores surplus arguments but throws MissingFormatArgumentException when
        // the template has more specifiers than the 13 supplied. Any literal % in the template
        // must be written as %%.
        return String.format(
                conteudo, // Template
                Integer.toString(numeroSessao), // Número da sessão
                chaveAcessoValidador,
                chaveRequisicao,
                estabelecimento,
                serialPOS,
                cnpj,
                icmsBase,
                valorTotalVenda,
                habilitarMultiplosPagamentos,
                habilitarControleAntiFraude,
                codigoMoeda,
                emitirCupomNFCE,
                origemPagamento
        );
    }

    /**
     * Status-payment filler: twelve card and payment fields, each "" when absent, follow the
     * session number as format arguments in this fixed order.
     */
    private String preencheTemplateEnviarStatusPagamentoMfe(String conteudo, TspdCaseInsensitiveHashMap dados, String numerodocumento, int numeroSessao) {
        String chaveAcessoValidador = dados.get("chaveAcessoValidador") != null
                ? dados.get("chaveAcessoValidador")
                : "";
        String codigoAutorizacao = dados.get("codigoAutorizacao") != null
                ? dados.get("codigoAutorizacao")
                : "";
        String bin = dados.get("bin") != null
                ? dados.get("bin")
                : "";
        String donoCartao = dados.get("donoCartao") != null
                ? dados.get("donoCartao")
                : "";
        String dataExpiracao = dados.get("dataExpiracao") != null
                ? dados.get("dataExpiracao")
                : "";
        String instituicaoFinanceira = dados.get("instituicaoFinanceira") != null
                ? dados.get("instituicaoFinanceira")
                : "";
        String parcelas = dados.get("parcelas") != null
                ? dados.get("parcelas")
                : "";
        String codigoPagamento = dados.get("codigoPagamento") != null
                ? dados.get("codigoPagamento")
                : "";
        String valorPagamento = dados.get("valorPagamento") != null
                ? dados.get("valorPagamento")
                : "";
        String idFila = dados.get("idFila") != null
                ? dados.get("idFila")
                : "";
        String tipo = dados.get("tipo") != null
                ? dados.get("tipo")
                : "";
        String ultimosQuatroDigitos = dados.get("ultimosQuatroDigitos") != null
                ? dados.get("ultimosQuatroDigitos")
                : "";

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_ENVIOSTATUSPAGAMENTO_MFE,
                Integer.toString(numeroSessao)
        );

        // The argument order is the template contract: position 1 is the session and position 13
        // is ultimosQuatroDigitos.
        return String.format(
                conteudo, // Template
                Integer.toString(numeroSessao), // Número da sessão
                chaveAcessoValidador,
                codigoAutorizacao,
                bin,
                donoCartao,
                dataExpiracao,
                instituicaoFinanceira,
                parcelas,
                codigoPagamento,
                valorPagamento,
                idFila,
                tipo,
                ultimosQuatroDigitos
        );
    }

    /**
     * Fills the validator-status template with the session, the validator access key, the queue id
     * and the CNPJ, in that order. Missing keys are replaced by "", and the queue id is read with
     * the key "idfila".
     */
    private String preencheTemplateVerificarStatusValidadorMfe(String conteudo, TspdCaseInsensitiveHashMap dados, int numeroSessao) {
        String chaveAcessoValidador = dados.get("chaveAcessoValidador") != null
                ? dados.get("chaveAcessoValidador")
                : "";
        String idFila = dados.get("idfila") != null
                ? dados.get("idfila")
                : "";
        String cnpj = dados.get("cnpj") != null
                ? dados.get("cnpj")
                : "";

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_VERIFICAR_STATUS_VALIDADOR_MFE,
                Integer.toString(numeroSessao)
        );

        return String.format(
                conteudo, // Template
                Integer.toString(numeroSessao), // Número da sessão
                chaveAcessoValidador,
                idFila,
                cnpj
        );
    }

    /**
     * Public filler for the fiscal-response template. It passes the session, nine map values and
     * finally numerodocumento as the eleventh argument. In processa, the document number taken out
     * of the map reaches this parameter.
     */
    public String preencheTemplateRespostaFiscalMfe(String templateRespostaFiscalMfe, TspdCaseInsensitiveHashMap dados, String numerodocumento, int numeroSessao) {
        String chaveAcessoValidador = dados.get("chaveAcessoValidador") != null
                ? dados.get("chaveAcessoValidador")
                : "";
        String idFila = dados.get("idFila") != null
                ? dados.get("idFila")
                : "";
        String chaveAcesso = dados.get("chaveAcesso") != null
                ? dados.get("chaveAcesso")
                : "";
        String nsu = dados.get("nsu") != null
                ? dados.get("nsu")
                : "";
        String numeroAprovacao = dados.get("numeroAprovacao") != null
                ? dados.get("numeroAprovacao")
                : "";
        String bandeira = dados.get("bandeira") != null
                ? dados.get("bandeira")
                : "";
        String adquirente = dados.get("adquirente") != null
                ? dados.get("adquirente")
                : "";
        String cnpj = dados.get("cnpj") != null
                ? dados.get("cnpj")
                : "";
        // The fiscal print text marks its line breaks with "&spdDelimiter;". Each marker becomes
        // the platform line separator, so "L1&spdDelimiter;L2" turns into two lines on the host
        // system.
        String impressaoFiscal = dados.get("impressaoFiscal") != null
                ? dados.get("impressaoFiscal").replace("&spdDelimiter;", System.lineSeparator())
                : "";

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_RESPOSTAFISCAL_MFE,
                Integer.toString(numeroSessao)
        );

        return String.format(
                templateRespostaFiscalMfe, // Template
                Integer.toString(numeroSessao), // Número da sessão
                chaveAcessoValidador,
                idFila,
                chaveAcesso,
                nsu,
                numeroAprovacao,
                bandeira,
                adquirente,
                cnpj,
                impressaoFiscal,
                numerodocumento
        );
    }

    /**
     * Status-operational filler: the session number fills the first two arguments, followed by the
     * SAT activation code from configuration. The session comes from the caller, not from the test
     * field.
     */
    private String preencheTemplateStatusOperacionalMfe(String conteudo, int numeroSessao) {
        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_STATUS_OPERACIONAL_MFE,
                Integer.toString(numeroSessao)
        );

        return String.format(
                conteudo, // Template
                Integer.toString(numeroSessao), // Número da sessão
                Integer.toString(numeroSessao),
                TspdConfigSat.getCodigoAtivacaoSat()
        );
    }
    
    /**
     * Cancellation arguments: the session twice, the activation code, the "chavenota" map value
     * ("" if absent), then the cancellation XML built by TspdCancelarCFeSat.
     */
    private String preencheTemplateCancelamentoMfe(String conteudo, TspdCaseInsensitiveHashMap dados, int numeroSessao, String conteudoNfce) {
        String chaveNota = dados.get("chavenota") != null
                ? dados.get("chavenota")
                : "";

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_CANCELAMENTO_MFE,
                Integer.toString(numeroSessao)
        );

        return String.format(
                conteudo, // Template
                Integer.toString(numeroSessao), // Número da sessão
                Integer.toString(numeroSessao),
                TspdConfigSat.getCodigoAtivacaoSat(),
                chaveNota,
                conteudoNfce
        );
    }

    /**
     * Validator-status reply handling, in the same order as the payment chain; success replies go
     * through carregaXmlResposta and can throw from it.
     */
    private String tratarRespostaVerificarStatusValidadorMfe(String respostaVerificarStatusValidadorMfe) throws FileNotFoundException, IOException, XMLStreamException {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_VERIFICAR_STATUS_VALIDADOR_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaVerificarStatusValidadorMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaVerificarStatusValidadorMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido.",
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        if (isRespostaMfeComErro(respostaVerificarStatusValidadorMfe)) {
            return formataRespostaErroMfe(respostaVerificarStatusValidadorMfe);
        }

        return formataRespostaVerificarStatusValidadorSucessoMfe(respostaVerificarStatusValidadorMfe);
    }

    /**
     * Fiscal-response reply handling with the same guards, ending in the fiscal success layout.
     */
    private String tratarRespostaRespostaFiscalMfe(String respostaVerificarStatusValidadorMfe) throws FileNotFoundException, IOException, XMLStreamException {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_RESPOSTAFISCAL_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaVerificarStatusValidadorMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaVerificarStatusValidadorMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido.",
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        if (isRespostaMfeComErro(respostaVerificarStatusValidadorMfe)) {
            return formataRespostaErroMfe(respostaVerificarStatusValidadorMfe);
        }

        return formataRespostaRespostaFiscalMfe(respostaVerificarStatusValidadorMfe);
    }

    /**
     * Status-payment reply handling with the same guards; success replies use
     * formataRespostaStatusPagamentoSucessoMfe.
     */
    private String tratarRespostaEnvioStatusPagamentoMfe(String respostaEnviarPagamentoMfe) throws FileNotFoundException, IOException, XMLStreamException {
        log(TspdConstMessages.LOG_TRATANDO_RESPOSTA_ENVIOSTATUSPAGAMENTO_MFE);

        // NÃO ACHOU O RETORNO
        if (respostaEnviarPagamentoMfe.isEmpty()) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeTimeoutException(
                            "Não foi possível ler o arquivo de retorno após 5 tentativas.",
                            "EspdNeverStopMfeTimeoutException"
                    )
            );
        }

        // NÃO É UM XML
        if (!TspdUtils.isValidXml(respostaEnviarPagamentoMfe)) {
            return TspdExceptionOutputConverter.convert(
                    new EspdNeverStopMfeRespostaInvalidaIntegradorException(
                            "Não foi possível ler o arquivo de retorno pois não é um XML válido.",
                            "EspdNeverStopMfeRespostaInvalidaIntegradorException")
            );
        }

        if (isRespostaMfeComErro(respostaEnviarPagamentoMfe)) {
            return formataRespostaErroMfe(respostaEnviarPagamentoMfe);
        }

        return formataRespostaStatusPagamentoSucessoMfe(respostaEnviarPagamentoMfe);
    }

    /**
     * Templates resolve against the relative folder resources/cfesat/Templates/CE, so the
     * process's working directory decides where they are found. For example, "envio_mfe" loads
     * resources/cfesat/Templates/CE/envio_mfe.xml.
     */
    private String carregaTemplateMFe(String arquivoNome) {
        String caminho = "resources/cfesat/Templates/CE/" + arquivoNome + ".xml";
        return TspdUtils.readTextFile(caminho);
    }

    /**
     * Sale request filler: the session twice, the SAT activation code, the CFe XML, then the
     * document number.
     */
    private String preencheTemplateEnvioMfe(String conteudo, String conteudoNfce, String numerodocumento, int numeroSessao) {
        String numeroSessaoString = Integer.toString(numeroSessao);

        log(
                TspdConstMessages.LOG_PREENCHENDO_TEMPLATE_ENVIO_MFE,
                numeroSessaoString
        );

        // The CFe XML is passed as a format argument, not as part of the format string, so % signs
        // inside it are copied literally and not interpreted.
        return String.format(
                conteudo, // Template
                numeroSessaoString, // Número da sessão
                numeroSessaoString,
                TspdConfigSat.getCodigoAtivacaoSat(),
                conteudoNfce,
                numerodocumento
        );
    }

    /**
     * Writes one log file per request or reply under the SAT log directory, named from the current
     * date, the session and a type tag. Distinct tags keep the request and the reply of one
     * session apart.
     */
    private void salvarLogMfe(int sessao, String tipoLog, String conteudo) {
        String logDir = TspdConfigSat.getDiretorioLogSat();
        String data = TspdUtils.getCurrentDate();

        // Example: session 123456 with tag "env-mfe" gives
        // "<logDir>/<date>-123456-env-mfe-cfe.xml". A second write with the same date, session and
        // tag targets the same name.
        String nomeArquivo = String.format(
                "%s/%s-%s-%s-cfe.xml",
                logDir,
                data,
                String.valueOf(sessao),
                tipoLog
        );

        log(TspdConstMessages.LOG_SALVANDO_LOG_COMUNICACAO, nomeArquivo);

        TspdUtils.writeTextFile(nomeArquivo, conteudo);
    }

    /**
     * Queues a request by writing it as a file for the integrator to pick up. The name is only the
     * session number, so two requests with the same session would use the same file name.
     */
    private void adicionarArquivoFilaIntegradorMfe(String conteudo, int numeroSessao) {
        String dirEntrada = TspdConfigSat.getMfeDiretorioEntrada();
        // Example: input directory /mfe/in and session 123456 give /mfe/in/123456.xml.
        String nomeArquivo = Paths.get(dirEntrada, numeroSessao + ".xml").toString();

        log(TspdConstMessages.LOG_ADICIONANDO_ARQUIVO_MFE_FILA, nomeArquivo);

        try {
            TspdUtils.criarArquivo(conteudo, nomeArquivo);
        } catch (IOException e) {
            // The IOException is wrapped in the queue exception, which is thrown without a throws
            // clause and is therefore unchecked. It ends the flow before any polling starts.
            throw new EspdNevertopCFeSatFilaIntegradorMfeException(
                    TspdConstMessages.ERRO_MFE_ADICIONAR_FILA_INTEGRADOR_MFE,
                    CLASSNAME,
                    e.getMessage()
            );
        }
    }

    /**
     * Moves a reply file into the log directory by copying it in 1024-byte chunks and then
     * deleting the source. Any failure is only logged, so the caller still returns the content it
     * already read, and the source file may stay in the output directory.
     */
    private void moverArquivo(File arquivo, String destino) {
        log(TspdConstMessages.LOG_MOVENDO_RETORNO_MFE_LOG, destino);
        InputStream in = null;
        OutputStream out = null;
        try {
            // The copy keeps the original file name. FileOutputStream replaces an existing file of
            // that name in the destination.
            File newFile = new File(destino, arquivo.getName());
            in = new FileInputStream(arquivo);
            out = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();

            // Apagar arquivo original
            arquivo.delete();
            log(TspdConstMessages.LOG_MOVENDO_RETORNO_MFE_LOG_SUCESSO, newFile.getPath());
        } catch (Exception e) {
            // Caso ocorra um erro para mover o arquivo apenas registrar pois não afeta o fluxo de envio.
            log(TspdConstMessages.ERRO_MOVENDO_RETORNO_MFE_LOG, e.getMessage());
        }
    }

    /**
     * Decides whether a reply file belongs to the given session. A reply with an Integrador/Erro
     * element is accepted outright. A Resposta/retorno longer than six characters is accepted when
     * it lacks "Emitido com sucesso" and is otherwise matched on its first six characters; without
     * such a retorno, Identificador/Valor is compared. Exceptions yield false.
     */
    private Boolean isNumeroSessaoEntradaESaidaIguais(String conteudoRetornoMfe, int numeroSessaoEntrada) {
        log(TspdConstMessages.LOG_VERIFICANDO_NUMERO_SESSAO_MFE);

        String numeroSessaoSaida = "";
        Boolean retorno = false;
        try {
            if (TspdUtils.getValueTagXPath(
                        conteudoRetornoMfe,
                        "//*[local-name()=\"Integrador\"]//*[local-name()=\"Erro\"]"
                    ) != ""){
                // Error replies are taken as soon as the scan reaches them, without any session
                // comparison.
                return true;
            };

            String valorRetorno = TspdUtils.getValueTagXPath(
                    conteudoRetornoMfe,
                    "//*[local-name()=\"Integrador\"]//*[local-name()=\"Resposta\"]//*[local-name()=\"retorno\"]"
            );

            // Example: for retorno "123456|...Emitido com sucesso..." and session 123456, the
            // first six characters "123456" equal Integer.toString(123456), so the file matches.
            if (valorRetorno != "" && valorRetorno.length() > 6) {
                // Retorno diferente de "Emitido com sucesso" é aceito sem comparar a sessão
                if (valorRetorno.indexOf("Emitido com sucesso") == -1) {
                    return true;
                }
                // Both sides are trimmed before comparing, so " 12345" at the start of the retorno
                // matches session 12345.
                numeroSessaoSaida = valorRetorno.substring(0, 6);
                retorno = numeroSessaoSaida.trim().equals(Integer.toString(numeroSessaoEntrada).trim());
            } else {
                // For a short or missing retorno, the fallback searches for an Identificador/Valor
                // anywhere in the document, not only under Integrador.
                numeroSessaoSaida = TspdUtils.getValueTagXPath(
                        conteudoRetornoMfe,
                        "//*[local-name()=\"Identificador\"]//*[local-name()=\"Valor\"]"
                );

                retorno = numeroSessaoSaida.trim().equals(Integer.toString(numeroSessaoEntrada).trim());
            }
        } catch (Exception e) {
            // A parsing failure counts as no match, so a malformed file is skipped and the scan
            // moves on to the next one.
            retorno = false;
        }

        return retorno;
    }

    /**
     * Scans the plain files of the output directory in listFiles order and returns the content of
     * the first one whose session matches, after moving that file to the log directory. Returns ""
     * when none match. listFiles guarantees no order, so with several candidates the file picked
     * can vary.
     */
    private String pegarRetornoMFe(String diretorioEntradaRetorno, int numeroSessao) {
        TspdLog.log(CLASSNAME, Level.INFO, "Carregando retorno dos aquivos do integrador");
        File arquivoRetorno = new File(diretorioEntradaRetorno);

        // The filter leaves out subdirectories, so only regular files are read.
        File[] arquivosPastaIntegrador = arquivoRetorno.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });
        TspdLog.log(CLASSNAME, Level.INFO, "Total de arquivos localizados na pasta do integrador: " + String.valueOf(arquivosPastaIntegrador.length));
        TspdLog.log(CLASSNAME, Level.INFO, "Número de sessão: " + String.valueOf(numeroSessao));

        // Each candidate is read whole into memory before the session test.
        // FileUtils.readFileToString without a charset uses the platform default encoding.
        for (File arquivoRetornoMfe : arquivosPastaIntegrador) {
            try {
                // Lê conteúdo do arquivo
                String conteudoRetornoMfe = FileUtils.readFileToString(arquivoRetornoMfe);

                if (isNumeroSessaoEntradaESaidaIguais(conteudoRetornoMfe, numeroSessao)) {
                    TspdLog.log(CLASSNAME, Level.INFO, "Arquivo localizado na pasta do integrador: " + arquivoRetornoMfe.getName());
                    // Mover arquivo lido para log
                    moverArquivo(arquivoRetornoMfe, TspdConfigSat.getDiretorioLogSat());

                    // Retorna valor
                    return conteudoRetornoMfe;
                }
            } catch (IOException e) {
                // A read error on any one file ends the whole scan with "". lerRetornoMfe treats
                // that as nothing found and tries again on its next attempt.
                log(TspdConstMessages.ERRO_MFE_LER_ARQUIVO, e.getMessage());
                TspdLog.log(CLASSNAME, Level.INFO, "Arquivo com a sessão " + String.valueOf(numeroSessao) + " não localizado");
                return "";
            }
        }
        return "";
    }

    /**
     * Polls for the reply up to five times. Each attempt sleeps 2 s and then scans; if the attempt
     * throws, it logs the error, sleeps another 5 s and scans once more. With no matching file the
     * call returns "" after roughly 10 s, which the tratar methods report as a timeout.
     */
    private String lerRetornoMfe(String diretorioEntradaRetorno, int numeroSessao) {
        int tentativas = 0;
        String retornoStr = "";
        Boolean nSessaoCompativel = false;

        // Loop o arquivo de retorno devido consumo de tempo entre o sistema Neverstop
        // e o integrador.
        do {
            log(TspdConstMessages.LOG_LENDO_RETORNO_ENVIO_MFE, Integer.toString(tentativas + 1));
            try {
                // Espera de 2 segundos para o arquivo de retorno ser encontrado.
                Thread.sleep(2000);

                retornoStr = pegarRetornoMFe(diretorioEntradaRetorno, numeroSessao);

                // Verificar número sessão envio e saida
                if (!retornoStr.isEmpty()) {
                    // A non-empty result is the only sign that a matching file was found, and it
                    // ends the loop.
                    nSessaoCompativel = true;
                }
            } catch (Exception e) {
                // An exception from the sleep or the scan gets one extra, longer wait and a second
                // scan within the same attempt.
                log(TspdConstMessages.ERRO_MFE_LER_ARQUIVO, e.getMessage());

                try {
                    Thread.sleep(5000);

                    retornoStr = pegarRetornoMFe(diretorioEntradaRetorno, numeroSessao);

                    // Verificar número sessão envio e saida
                    if (!retornoStr.isEmpty()) {
                        nSessaoCompativel = true;
                    }
                } catch (Exception ex) {
                    log(TspdConstMessages.ERRO_MFE_LER_ARQUIVO, ex.getMessage());
                }
            }
            // The counter grows once per attempt even when the recovery scan ran, so five attempts
            // is the limit.
            ++tentativas;
        } while (retornoStr == "" && nSessaoCompativel == false && tentativas < 5);
        // Logged only on success; callers detect failure through the empty return value.
        if (nSessaoCompativel) {
            log(TspdConstMessages.LOG_NUMERO_SESSAO_COMPATIVEL_MFE);
        }

        return retornoStr;
    }

    /**
     * Sale flow: choose a session, fill envio_mfe with the CFe XML already built, log the request,
     * queue it, poll, log the reply, and return the raw reply XML for processa to judge. Queuing
     * must come before polling because the poll looks for the session carried by the queued file.
     */
    private String enviarDadosVendaCFeParaMonitoradorMFe(String conteudoNfce, String numerodocumento) {
        log(TspdConstMessages.LOG_INICIANDO_ENVIO_MFE);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("envio_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateEnvioMfe(template, conteudoNfce, numerodocumento, numeroSessao);

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "env-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-env-mfe", retornoStr);

        // Returns "" when polling found nothing; the reply log is still written with that empty
        // content.
        return retornoStr;
    }

    /**
     * Payment flow; processa passes the document number as its second argument. When configured,
     * accents are stripped from the filled request before logging and queuing, so the log shows
     * exactly what was queued.
     */
    private String enviarPagamentoIntegradorMFe(TspdCaseInsensitiveHashMap infoMap, String conteudoNfce) {
        log(TspdConstMessages.LOG_INICIANDO_ENVIOPAGAMENTO_MFE);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("enviarpagamento_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateEnviarPagamentoMfe(template, infoMap, conteudoNfce, numeroSessao);

        // Remove caracteres especiais?
        if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
            // Remove Acentos
            conteudo = TspdUtils.normalizarXml(conteudo);
        }

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "enviar-pag-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-enviar-pag-mfe", retornoStr);

        // Raw reply XML, or "" after five empty attempts; tratarRespostaEnvioPagamentoMfe
        // interprets it.
        return retornoStr;
    }

    /**
     * Status-payment flow: the same steps as the payment flow, with the enviarstatuspagamento_mfe
     * template and its own log tags.
     */
    private String enviarStatusPagamentoIntegradorMFe(TspdCaseInsensitiveHashMap infoMap, String conteudoNfce) {
        log(TspdConstMessages.LOG_INICIANDO_ENVIO_STATUS_PAGAMENTO_MFE);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("enviarstatuspagamento_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateEnviarStatusPagamentoMfe(template, infoMap, conteudoNfce, numeroSessao);

        // Remove caracteres especiais?
        if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
            // Remove Acentos
            conteudo = TspdUtils.normalizarXml(conteudo);
        }

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "enviar-status-pag-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-enviar-status-pag-mfe", retornoStr);

        return retornoStr;
    }

    /**
     * Validator-status flow with the verificarstatusvalidador_mfe template; its filler receives
     * only the map and the session.
     */
    private String verificarStatusValidadorIntegradorMFe(TspdCaseInsensitiveHashMap infoMap, String conteudoNfce) {
        log(TspdConstMessages.LOG_INICIANDO_VERIFICAR_STATUS_VALIDADOR_MFE);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("verificarstatusvalidador_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateVerificarStatusValidadorMfe(template, infoMap, numeroSessao);

        // Remove caracteres especiais?
        if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
            // Remove Acentos
            conteudo = TspdUtils.normalizarXml(conteudo);
        }

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "status-val-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-status-val-mfe", retornoStr);

        return retornoStr;
    }

    /**
     * Fiscal-response flow; its second argument becomes the last format argument of the
     * respostafiscal_mfe template.
     */
    private String respostaFiscalIntegradorMFe(TspdCaseInsensitiveHashMap infoMap, String conteudoNfce) {
        log(TspdConstMessages.LOG_INICIANDO_RESPOSTA_FISCAL_MFE);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("respostafiscal_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateRespostaFiscalMfe(template, infoMap, conteudoNfce, numeroSessao);

        // Remove caracteres especiais?
        if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
            // Remove Acentos
            conteudo = TspdUtils.normalizarXml(conteudo);
        }

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "resposta-fisc-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);
        
        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-resposta-fisc-mfe", retornoStr);

        return retornoStr;
    }

    /**
     * Public cancellation flow. It asks TspdCancelarCFeSat for the cancellation XML, wraps it in
     * cancelamento_mfe and runs the same log, queue and poll cycle. It returns the result of
     * tratarRespostaCancelamentoMfe, and applies no accent stripping.
     */
    public String processaCancelamento(TspdCaseInsensitiveHashMap infoMap, TspdCancelarCFeSat cancelarCFe) {
        log(TspdConstMessages.LOG_INICIANDO_CANCELAMENTO_MFE);

        // Gerar XML de cancelamento
        String conteudoNfce = cancelarCFe.montarXmlCancelamento(infoMap);

        // Gerar número da sessão
        int numeroSessao = this.getNumeroSesaoTeste() > -1
            ? this.getNumeroSesaoTeste()
            : TspdUtils.getNumeroSessao();

        // Criar conteúdo do envio
        String template = this.carregaTemplateMFe("cancelamento_mfe");

        // Parseio dados
        String conteudo = this.preencheTemplateCancelamentoMfe(template, infoMap, numeroSessao, conteudoNfce);

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "canc-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-canc-mfe", retornoStr);

        // Verificar e/ou formatar a resposta
        return tratarRespostaCancelamentoMfe(retornoStr);
    }

    /**
     * Public status-operational query that uses the caller's session for both the request file
     * name and the reply search. It returns the escaped retorno text, an error line, or an
     * exception line when the reply is empty or not XML.
     */
    public String processaStatusOperacional(int numeroSessao) {
        // Print no log
        log(TspdConstMessages.LOG_INICIANDO_STATUS_OPERACIONAL_MFE);

        // Carregar template consulta status operacional MFe
        String template = this.carregaTemplateMFe("consultaStatusOperacional_mfe");

        // Preencher template consulta status operacional MFe
        String conteudo = this.preencheTemplateStatusOperacionalMfe(template, numeroSessao);

        // Salva arquivo de log da requisição
        this.salvarLogMfe(numeroSessao, "env-statusoper-mfe", conteudo);

        // Adiciona arquivo no diretório de entrada do integrador
        this.adicionarArquivoFilaIntegradorMfe(conteudo, numeroSessao);

        // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
        String retornoStr = this.lerRetornoMfe(TspdConfigSat.getMfeDiretorioSaida(), numeroSessao);

        // Salva arquivo de log do retorno
        this.salvarLogMfe(numeroSessao, "ret-env-statusoper-mfe", retornoStr);

        // Verificar e/ou formatar a resposta
        return tratarRespostaStatusOperacionalMfe(retornoStr);
    }

    /**
     * Entry point: removes "interface" and "numerodocumento" from the map, then picks a flow by
     * the lower-cased interface value. Sale flows return enviarCFe.tratarRespostaRetorno output or
     * a divergence error line; the other flows return their tratar method's result. The checked
     * exceptions come from StAX parsing of success replies.
     */
    public String processa(TspdCaseInsensitiveHashMap infoMap, TspdEnviarCFeSat enviarCFe) throws FileNotFoundException, IOException, XMLStreamException {
        TspdConverterReturn retornoNotaEnviar = null;

        String xmlRetornoMfe = "";
        String conteudoNfce = "";

        // Removendo documento da nota do map
        String interfaceMfe = this.getMetodoInterfaceMfe(infoMap);
        // Both keys are removed before any flow reads the map, so executaConversaoCfe and the
        // template fillers see only the remaining entries.
        String numerodocumento = this.getNumeroDocumentoMfe(infoMap);

        // Matching is case-insensitive, so "EnviarPagamento" selects the payment flow.
        switch (interfaceMfe.toLowerCase()) {
            case "enviardadosvenda":
            // An empty interface is also treated as a sale, so maps without the key still run as
            // sales.
            case "":
                // Gerar conteúdo do cupom
                retornoNotaEnviar = enviarCFe.executaConversaoCfe(infoMap);
                
                // Pega o conteúdo do XML
                conteudoNfce = retornoNotaEnviar.getXmlNota();

                // Remove caracteres especiais?
                if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
                    // Remove Acentos
                    conteudoNfce = TspdUtils.normalizarXml(conteudoNfce);
                }

                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.enviarDadosVendaCFeParaMonitoradorMFe(conteudoNfce, numerodocumento);

                // A sale reply without "Emitido com sucesso", including an empty one after a
                // timeout, is formatted here and never reaches tratarRespostaRetorno.
                if (isRespostaMfeDivergente(xmlRetornoMfe)) {
                    return this.formataRespostaEnviarDadosVendaDivergente(xmlRetornoMfe);
                }

                // Only successful sales are handed back to TspdEnviarCFeSat, together with the
                // sent XML and the integration id from the conversion.
                return enviarCFe.tratarRespostaRetorno(
                    conteudoNfce, xmlRetornoMfe,
                    retornoNotaEnviar.getIdIntegracao(), retornoNotaEnviar.getXmlManager()
                );

            // Payment flows skip the CFe conversion; the remaining map entries fill the template
            // directly.
            case "enviarpagamento":
                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.enviarPagamentoIntegradorMFe(infoMap, numerodocumento);

                // trata a resposta e entrega o retorno formatado.
                return this.tratarRespostaEnvioPagamentoMfe(xmlRetornoMfe);

            // Validator-status query; the reply is flattened into the three-field success layout
            // or turned into an error line.
            case "verificarstatusvalidador":
                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.verificarStatusValidadorIntegradorMFe(infoMap, numerodocumento);

                // trata a resposta e entrega o retorno formatado.
                return this.tratarRespostaVerificarStatusValidadorMfe(xmlRetornoMfe);

            // Fiscal response; the document number removed from the map ends up inside the request
            // template.
            case "respostafiscal":
                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.respostaFiscalIntegradorMFe(infoMap, numerodocumento);

                // trata a resposta e entrega o retorno formatado.
                return this.tratarRespostaRespostaFiscalMfe(xmlRetornoMfe);

            // Status-payment report; handled like payment, with its own template and log tags.
            case "enviarstatuspagamento":
                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.enviarStatusPagamentoIntegradorMFe(infoMap, numerodocumento);

                // trata a resposta e entrega o retorno formatado.
                return this.tratarRespostaEnvioStatusPagamentoMfe(xmlRetornoMfe);

            // Any unrecognised interface value also runs the sale flow, with the same conversion,
            // optional accent stripping and divergence check.
            default:
                // Gerar conteúdo do cupom
                retornoNotaEnviar = enviarCFe.executaConversaoCfe(infoMap);

                // Pega o conteúdo do XML
                conteudoNfce = retornoNotaEnviar.getXmlNota();
                
                // Remove caracteres especiais?
                if (TspdConfigSat.isRemoveCaracteresEspeciais()) {
                    // Remove Acentos
                    conteudoNfce = TspdUtils.normalizarXml(conteudoNfce);
                }

                // Pega o retorno do integrador e entrega em forma de xmlRespostaSessao.
                xmlRetornoMfe = this.enviarDadosVendaCFeParaMonitoradorMFe(conteudoNfce, numerodocumento);

                // Same divergence guard as in the named sale case: a missing success phrase
                // returns an error line immediately.
                if (isRespostaMfeDivergente(xmlRetornoMfe)) {
                    return this.formataRespostaEnviarDadosVendaDivergente(xmlRetornoMfe);
                }

                return enviarCFe.tratarRespostaRetorno(
                    conteudoNfce, xmlRetornoMfe,
                    retornoNotaEnviar.getIdIntegracao(), conteudoNfce
                );
        }
    }

    /**
     * A reply counts as divergent when the success phrase appears nowhere in the text, so an empty
     * string is divergent.
     */
    private boolean isRespostaMfeDivergente(String xmlRetornoMfe) {
        return xmlRetornoMfe.indexOf("Emitido com sucesso") == -1;
    }

    public int getNumeroSesaoTeste(){
        return this.numeroSesaoTeste;
    }

    /**
     * Set a value of 0 or more before calling a flow to force that session in the request file
     * name and the reply search; -1 restores generated numbers.
     */
    public void setNumeroSesaoTeste(int numeroSesaoTeste){
        this.numeroSesaoTeste = numeroSesaoTeste;
    }
}
