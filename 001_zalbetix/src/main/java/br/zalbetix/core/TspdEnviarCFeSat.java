/*
 * Takes a CF-e sale request as a case-insensitive key/value map, turns it into the XML the SAT
 * device expects, sends it and turns the device's pipe-separated reply into the text returned to
 * the caller. The request either goes whole to the MFe sender, or is turned from TX2 into XML, or
 * has its XML pulled out of the content. It is then checked for CNPJ, size and duplicate
 * integration id, optionally validated against the schema, sent through the shared SAT
 * communication object and answered. An authorized reply is stored in the database, may be
 * printed, and its decoded XML is kept as a backup copy.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdComunicacaoSAT;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.converter.TspdConverter;
import br.zalbetix.converter.TspdConverterSATFactory;
import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.exceptions.EspdNeverStopNotaJaCadastradaException;
import br.zalbetix.exceptions.EspdNeverStopParseException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.exceptions.EspdNeverStopValidacaoEsquemaException;
import br.zalbetix.io.TspdBackupArquivoEnvio;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConverterReturn;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;
import br.zalbetix.validacao.TspdTipoDocumento;
import br.zalbetix.validacao.TspdValidar;

import java.io.UnsupportedEncodingException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.xml.security.utils.Base64;

public class TspdEnviarCFeSat implements TspdAtividade {

    private final static String CLASSNAME = TspdEnviarCFeSat.class.getSimpleName();
    /**
     * One shared communication object from getInstance; every send in this class goes through it.
     */
    private TspdComunicacaoSAT sat = TspdComunicacaoSAT.getInstance();
    /**
     * Upper limit in bytes for the UTF-8 encoding of the final XML, checked in verificaTamanhoXml
     * before anything is stored or sent.
     */
    private static final Integer XML_LIMIT_SIZE = 1536000;

    private void log(TspdConstMessages messageCode){
        TspdLog.log(CLASSNAME, Level.INFO, messageCode);
    }
    
    private void log(String message){
        TspdLog.log(CLASSNAME, Level.INFO, message);
    }

    private void log(TspdConstMessages messageCode, Object... args){
        TspdLog.log(CLASSNAME, Level.INFO, messageCode, args);
    }

    /**
     * Order matters here: the XML must be converted before its CNPJ, size and idIntegracao can be
     * read, and the send copy is written only after all three checks pass, so a rejected request
     * leaves no file behind. Any failed check throws and stops the chain.
     */
    public TspdConverterReturn executaConversaoCfe(TspdCaseInsensitiveHashMap entrada) throws UnsupportedEncodingException {
        TspdConverterReturn xmlConvertido = tratarEntrada(entrada, new TspdProperties());
        TspdUtils.verificaCnpjEntrada(xmlConvertido);
        verificaTamanhoXml(xmlConvertido);
        verificaSeJaExisteCfeDuplicadas(xmlConvertido);
        salvarLogEnvio(xmlConvertido.getXmlNota());
        return xmlConvertido;
    }

    /**
     * Looks for the layout version in three places and returns the first it finds, else "0.07".
     * For XML input it scans whitespace-separated tokens of any value holding a closing CFe tag,
     * so the token versaoDadosEnt="0.08" splits on "=" and loses its quotes to give 0.08. Next
     * comes the key versaoDadosEnt_A03. Last, for TX2 text, a line such as versaoDadosEnt_A03=0.08
     * gives 0.08. Any exception during the search is logged and the default is used.
     */
    private String versaoSat(TspdCaseInsensitiveHashMap entradaString) {
        TspdLog.log(CLASSNAME, Level.INFO, "Carregando a versao do SAT");
        final String versaoPadrao = "0.07";
        String versao = versaoPadrao;
        try {
            if (entradaString.get("formato").equalsIgnoreCase("xml")) {
                for (Map.Entry<String, String> entry : entradaString.entrySet()) {
                    String value = entry.getValue();
                    if (value.toUpperCase().contains("</CFE>")) {                    
                        for (String line : value.split("\\s+")) {
                            if (line.equalsIgnoreCase("versaoDadosEnt") || line.contains("versaoDadosEnt")) {
                                return line.split("=")[1].replace("\"", "");
                            }
                        }
                    }
                }
            }

            if (entradaString.containsKey("versaoDadosEnt_A03")) {
                return entradaString.get("versaoDadosEnt_A03");
            }

            for(Map.Entry<String, String> entry : entradaString.entrySet()){
                String value = entry.getValue();
                if(value.contains("versaoDadosEnt"))
                    for (String line : Arrays.asList(value.split("\\r?\\n"))) {
                        if (line.equalsIgnoreCase("versaoDadosEnt") || line.contains("versaoDadosEnt")) {
                            return line.split("=")[1];
                        }
                    }
            }

            return versao;
        } catch (Exception ex) {
            TspdLog.log(CLASSNAME, Level.ERROR, "Não foi possivel carregar a versão do SAT no tx2/sat. Será usado a versão padrão");
        }
        return versao;
    }

    @Override
    public String processa(TspdCaseInsensitiveHashMap entrada) {
        try {
            TspdValidaLicencaCFeSat.verificaLicencaValida();

            TspdConverterReturn xmlConvertido=null;

            String retorno = "";
            // With MFe active the whole request goes to the MFe sender, which gets this instance,
            // and none of the SAT steps below run.
            if(TspdConfigSat.isMfeAtivo())
            	return mfe.processa(entrada, this);

            String versaoSat = versaoSat(entrada);
            TspdLog.log(CLASSNAME, Level.INFO, "Versão do SAT encontrada: " + versaoSat);
            // The schema version is set in shared configuration before conversion, because
            // converterTx2ParaXml picks its converter from that setting.
            TspdConfigSat.setVersaoEsquemaSat(TspdVersaoEsquemaSat.getVersao(versaoSat));

            xmlConvertido = executaConversaoCfe(entrada);
            // Validation runs on the final XML, after escaping and the duplicate check. A
            // non-blank error text stops the send.
            if(TspdConfigSat.isValidarEsquema()) {
                String erro = TspdValidar.validar(xmlConvertido.getXmlNota(),TspdTipoDocumento.SAT);
                if (!erro.trim().isEmpty()) {
                    TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ERRO_VALIDACAO_ESQUEMA, erro);
                    throw new EspdNeverStopValidacaoEsquemaException(TspdConstMessages.ERRO_VALIDACAO_ESQUEMA, CLASSNAME, System.getProperty("line.separator") + erro);
                }
            }

            retorno = enviarCFeParaSat(xmlConvertido.getXmlNota());

            // The XML, integration id and Manager block all come from the same conversion result,
            // so the stored record matches what was sent.
            return tratarRespostaRetorno(xmlConvertido.getXmlNota(), retorno, xmlConvertido.getIdIntegracao(), xmlConvertido.getXmlManager());
        } catch (Exception ex) {
            TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ENVIARSAT_ERRO_ENVIO, ex.getMessage());
            return TspdExceptionOutputConverter.convert(ex);
        }
    }



    /**
     * Writes a copy of the sent XML only when the configuration asks for it. The file gets a
     * "Formato=XML" header line and a name built from the current date and time plus "-env.xml",
     * with colons turned into hyphens for file systems that reject them. A backup object is
     * started over the CFeSat folder and its Zip subfolder. Any failure is only logged, so saving
     * the copy never blocks a send.
     */
    private void salvarLogEnvio(String nota) {
        try {
            if(TspdConfigNeverStop.getSalvarArquivosEnvio()) {
                TspdUtils.forceDirectory(TspdConfigNeverStop.getDiretorioArquivosEnvio() + "/CFeSat");
                TspdUtils.forceDirectory(TspdConfigNeverStop.getDiretorioArquivosEnvio() + "/CFeSat/Zip");
                TspdBackupArquivoEnvio tba = new TspdBackupArquivoEnvio();
                tba.setProduto("CFeSat");
                tba.setPathOrigem(String.format("%s/CFeSat", TspdConfigNeverStop.getDiretorioArquivosEnvio()));
                tba.setPathDestino(String.format("%s/CFeSat/Zip", TspdConfigNeverStop.getDiretorioArquivosEnvio()));
                tba.start();
                String subFolder = Paths.get(TspdConfigNeverStop.getDiretorioArquivosEnvio(), "CFeSat", TspdUtils.getCurrentDate()).toString();
                String signFileName = TspdUtils.getCurrentDateTimeSemFuso() + "-env.xml";
                String signFileContent = String.format("Formato=XML\n%s", nota);
                log(TspdConstMessages.LOG_SALVANDO_ARQUIVO, signFileName.replace(":","-"));
                TspdUtils.saveToFile(signFileContent, subFolder, signFileName.replace(":","-"));
                log(TspdConstMessages.LOG_ARQUIVO_SALVO, signFileName.replace(":","-"));
            }
        } catch(Exception e) {
            log(TspdConstMessages.ERRO_SALVAR_ARQUIVO_EXCEPTION, e.getMessage());
        }
    }

    /**
     * The duplicate check is skipped when no integration id was given, since an empty id cannot be
     * matched.
     */
    private void verificaSeJaExisteCfeDuplicadas(TspdConverterReturn xmlConvertido) {
        if(!xmlConvertido.getIdIntegracao().isEmpty()) {
            log(TspdConstMessages.ENVIARNFCE_VERIFICANDO_DUPLICIDADES,xmlConvertido.getIdIntegracao());
            verificaDuplicidadeIdIntegracao(xmlConvertido);
        }
    }

    /**
     * A duplicate is the same integration id for the same issuer CNPJ; the same id under another
     * CNPJ is allowed. The configuration flag can turn the check off.
     */
    private void verificaDuplicidadeIdIntegracao(TspdConverterReturn nota) {
        if(!TspdConfigSat.isPermitirDuplicidadeIdIntegracao()) {
            String idIntegracao = nota.getIdIntegracao();
            String cnpjEmitente = getCNPJEmitente(nota);
            List<TspdCFeSat> notasDuplicadas = getNotasDuplicadasidIntegracao(idIntegracao, cnpjEmitente);

            if (notasDuplicadas.size() > 0) {
                throw new EspdNeverStopNotaJaCadastradaException(TspdConstMessages.PERSISTENCIA_NOTA_IDINTEGRACAO_EXISTENTE, CLASSNAME, idIntegracao, cnpjEmitente);
            }
        }
    }

    /**
     * Reads inside its own begin/commit. On any error it rolls back and rethrows as a persistence
     * exception, so a failed lookup stops the send instead of being taken as "no duplicate".
     */
    private List<TspdCFeSat> getNotasDuplicadasidIntegracao(String idIntegracao, String cnpj) {
        try {
            Session.begin();
            // single quotes are doubled so the values stay inside the query literals
            List<TspdCFeSat> cfes = Session.list(String.format("FROM TspdCFeSat where cnpjcontribuinte = '%s' and idintegracao = '%s' ",
                    String.valueOf(cnpj).replace("'", "''"), String.valueOf(idIntegracao).replace("'", "''")), 1);
            Session.commit();
            return cfes;
        } catch (Exception ex) {
            Session.rollback();
            throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNCFE_ERRO_CONSULTA_DUPLICADAS, CLASSNAME, ex.getMessage());
        }
    }

    /**
     * Reads the CNPJ inside the emit element of the converted XML, not the one from the SAT reply.
     */
    private String getCNPJEmitente(TspdConverterReturn nota) {
        return TspdUtils.getValueTag(TspdUtils.getValueTag(nota.getXmlNota(), "emit"), "CNPJ");
    }

    /**
     * When special-character removal is enabled the XML is normalized first, and ampersand
     * escaping always runs afterwards.
     */
    private TspdConverterReturn tratarEntrada(TspdCaseInsensitiveHashMap entrada, TspdProperties properties) {
        TspdConverterReturn xmlConvertido = getEntradaConvertida(entrada, properties);
        String xml = TspdConfigSat.isRemoveCaracteresEspeciais() ? TspdUtils.normalizarXml(xmlConvertido.getXmlNota()) : xmlConvertido.getXmlNota();
        xmlConvertido.setXmlNota(tratarCaracteresEspeciais(xml));
        return xmlConvertido;
    }

    /**
     * A value under "arquivo" wins over the original content and is removed from the map. Without
     * it the map's original unparsed text is used.
     */
    private TspdConverterReturn getEntradaConvertida(TspdCaseInsensitiveHashMap entrada, TspdProperties prop) {
        String conteudo;
        if (entrada.get("arquivo") != null) {
            prop.load(entrada.get("arquivo"));
            conteudo = entrada.remove("arquivo"); 
        } else {
            prop.load(entrada.getConteudoOriginal());
            conteudo = entrada.getConteudoOriginal(); 
        }
        return transformarEntrada(conteudo);
    }

    /**
     * The content is read as properties to get Formato and IdIntegracao. An id over 8 characters,
     * such as "123456789", is rejected even before the format is checked. A missing Formato throws
     * the format error.
     */
    private TspdConverterReturn transformarEntrada(String conteudo) {
        TspdProperties pr = new TspdProperties();
        pr.load(conteudo);
        String format = pr.getProperty("Formato");

        log(TspdConstMessages.LOG_ENVIARSAT_VERIFICANDO_FORMATO_ENTRADA);
        log(TspdConstMessages.LOG_ENVIARSAT_FORMATO, format);

        String idIntegracao = pr.getProperty("IdIntegracao");
        if (idIntegracao.length() > 8)
            throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARSAT_ERRO_IDINTEGRACAOMAIORQUEOITO, "TspdEnviarCFeSat");

        if (format != null){
            TspdConverterReturn tcr =  converterEntradaTratada(conteudo, format);
            tcr.setIdIntegracao(idIntegracao);
            return tcr;
        }

        throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARSAT_ERRO_FORMATO, "TspdEnviarCFeSat");
    }

    /**
     * Only "tx2", in any case, goes to the converter. Every other format value is treated as XML
     * and compacted first.
     */
    private TspdConverterReturn converterEntradaTratada(String conteudo, String formato) {
        return formato.toLowerCase().equals("tx2") ? converterTx2ParaXml(conteudo)
                : obterConteudoXml(TspdUtils.compresXml(conteudo));
    }

    /**
     * The converter is built for the schema version set earlier in processa, so the same TX2 can
     * give different XML under different versions.
     */
    private TspdConverterReturn converterTx2ParaXml(String conteudoInput) {
        TspdConverter converter = TspdConverterSATFactory.newConverter(TspdConfigSat.getVersaoEsquemaSat());
        log(TspdConstMessages.LOG_ENVIARSAT_INICIANDO_CONVERSAO_TX2);
        TspdConverterReturn ret = converter.converter(conteudoInput);
        String xml = ret.getXmlNota();
        if (!TspdUtils.getValueTag(xml, "CFe").isEmpty()) ret.setXmlNota(xml);
        log(TspdConstMessages.LOG_ENVIARSAT_FINALIZANDO_CONVERSAO_TX2);
        return ret;
    }

    /**
     * Takes the first line that starts with "<" and ends with ">". Because "." does not cross
     * newlines, the XML has to sit on one line, and the match can keep the newline before or after
     * it. With no such line the content is rejected.
     */
    private TspdConverterReturn obterConteudoXml(String conteudo) {
        Matcher match = Pattern.compile("(^|\\n)\\<.*?\\>($|\\n)", Pattern.MULTILINE).matcher(conteudo);
        if (match.find()) {
            log(TspdConstMessages.LOG_ENVIARSAT_RETORNANDO_XML);
            return tratarXML(match.group());
        }
        throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARSAT_ERRO_CONTEUDO_ARQUIVO, "TspdEnviarCFeSat");
    }

    /**
     * A Manager block, matched without case and only within one line, is cut out of the XML so it
     * is not sent to SAT. It is returned apart and later read for the printer code and stored with
     * the record. Without the block the Manager part is null.
     */
    private TspdConverterReturn tratarXML(String xml) {
        xml = TspdUtils.removePrefixXml(xml);
        Pattern pattern = Pattern.compile("<Manager>.*?<\\/Manager>", Pattern.CASE_INSENSITIVE);
        Matcher match = pattern.matcher(xml);
        if (match.find()) {
            String xmlStr = xml.replace(match.group(), "");
            return new TspdConverterReturn(xmlStr, match.group());
        }
        return new TspdConverterReturn(xml, null);
    }
    
    /**
     * First undoes existing "&amp;" so it is not escaped twice, then escapes every "&" not
     * starting "&lt;" or "&quot;". "A&amp;B & &lt;" becomes "A&B & &lt;" and then "A&amp;B &amp;
     * &lt;".
     */
    private String tratarCaracteresEspeciais(String xml) {
        return xml.replace("&amp;", "&").replaceAll("&(?!lt;|quot;)", "&amp;");
    }

    /**
     * The XML is logged in full before the call, and a new session number is taken for each send.
     */
    private String enviarCFeParaSat(String xml) {
        log(TspdConstMessages.LOG_INICIANDO_COMUNICACAO_DLL, xml);
        return sat.EnviarDadosVenda(TspdUtils.getNumeroSessao(), xml);
    }

    /**
     * String.split drops trailing empty fields, so a reply ending in empty fields has fewer than
     * 12 parts and is handled as a rejection. A reply with no pipe is a parse error.
     */
    public String tratarRespostaRetorno(String conteudo, String retorno, String idIntegracao, String manager) {
        String[] arrRetorno = retorno.split("\\|");
        if (arrRetorno.length < 2)
            throw new EspdNeverStopParseException(TspdConstMessages.ERRO_SAT_PARSEARRETORNOENVIO, CLASSNAME, retorno);

        // a 12-field response carries the authorized CF-e; anything else is a rejection
        if (arrRetorno.length == 12) {
            String codImpressora = TspdUtils.getValueTag(manager, "Impressora");
            return tratarRespostaEnvioAutorizado(conteudo, arrRetorno, idIntegracao, codImpressora, manager);
        }
        return formataRespostaRejeicao(arrRetorno);
    }

    /**
     * Persistence comes first and throws on failure, so printing, the backup copy and the success
     * response happen only for a CF-e that was stored. A null Manager is stored as an empty
     * string.
     */
    private String tratarRespostaEnvioAutorizado(String conteudo, String[] retorno, String idIntegracao, String codImpressora, String manager){
        if(manager != null) salvarDadosEnvio(conteudo, retorno, idIntegracao, manager);
        else salvarDadosEnvio(conteudo, retorno, idIntegracao, "");
        enviarImpressao(retorno, codImpressora);
        salvarCopiaDeSeguranca(retorno[6]);
        return formataResposta(retorno);
    }
    
    /**
     * Field 6 of the reply holds the authorized XML in Base64. It is decoded as UTF-8 and saved
     * under a folder for the current date as "AD" plus the CF-e key plus ".xml". Errors are only
     * logged, because the sale is already stored.
     */
    private void salvarCopiaDeSeguranca(String data) {
        try {
            TspdUtils.forceDirectory("resources/copiaseguranca");
            TspdUtils.forceDirectory("resources/copiaseguranca/Zip");
            String xmlCFe = new String(Base64.decode(data), "UTF-8");
            TspdBackupArquivoEnvio tba = new TspdBackupArquivoEnvio();
            tba.setPathOrigem("resources/copiaseguranca");
            tba.setPathDestino("resources/copiaseguranca/Zip");
            tba.start();
            String subFolder = Paths.get("resources/copiaseguranca", TspdUtils.getCurrentDate()).toString();
            TspdUtils.saveToFile(xmlCFe, subFolder, String.format("AD%s.xml", TspdProcessadorDeChave.getChaveCFe(xmlCFe)));
        } catch (Exception ex) {
            log(TspdConstMessages.ERRO_SALVAR_COPIA_SEGURANCA, ex.getMessage());
        }

    }

    /**
     * Builds fifteen zeros, key, status and reason joined by the configured delimiter. With
     * delimiter "|" and field 8 "CFe3519", the result is "000000000000000|3519|06000|reason". A
     * missing field throws a parse error carrying the whole reply.
     */
    public String formataResposta(String[] arrRetorno) {
        try {
            String cStat = arrRetorno[1];
            String xMotivo = arrRetorno[3];
            String tzero = "000000000000000";
            String chave = arrRetorno[8].replace("CFe", "");
            String delimiter = TspdConfigNeverStop.getDelimitadorCampo();
            return String.format("%s%s%s%s%s%s%s", tzero, delimiter, chave, delimiter, cStat, delimiter, xMotivo);
        } catch (Exception e) {
            throw new EspdNeverStopParseException(TspdConstMessages.ERRO_SAT_PARSEARRETORNOENVIO, CLASSNAME, trataRetorno(arrRetorno));
        }
    }

    /**
     * Like formataResposta but without the key, since a rejection carries none. Being static, it
     * can be called without an instance.
     */
    public static String formataRespostaRejeicao(String[] arrRetorno) {
        try {
            String cStat = arrRetorno[1];
            String xMotivo = arrRetorno[3];
            String tzero = "000000000000000";
            String delimiter = TspdConfigNeverStop.getDelimitadorCampo();
            return String.format("%s%s%s%s%s", tzero, delimiter, cStat, delimiter, xMotivo);
        } catch (Exception e) {
            throw new EspdNeverStopParseException(TspdConstMessages.ERRO_SAT_PARSEARRETORNOENVIO, CLASSNAME, trataRetorno(arrRetorno));
        }
    }

    /**
     * Rejoins the reply for error messages, putting a pipe after every field, so ["a","b"] becomes
     * "a|b|".
     */
    private static String trataRetorno(String[] arrRetorno) {
        String retorno = "";
        for(String retornoArray:arrRetorno){
            retorno += retornoArray + '|';
        }
        return retorno;
    }

    /**
     * Counts UTF-8 bytes, not characters, so accented text counts for more than its length.
     */
    private void verificaTamanhoXml(TspdConverterReturn xml) throws UnsupportedEncodingException {
        int xmlLength = xml.getXmlNota().getBytes("UTF-8").length;
        if (xmlLength > XML_LIMIT_SIZE) {
            throw new EspdNeverStopCheckParamsException(TspdConstMessages.ENVIARSAT_ERRO_TAMANHO_XML_ULTRAPASSOU_LIMITE, CLASSNAME);
        }
    }

    /**
     * The session begins outside the try, but everything after it rolls back on failure. The
     * stored data comes from the authorized XML the device returned, not from the sent XML. Only
     * the status, reason and QR code signature are taken straight from reply fields 1, 3 and 11.
     */
    private void salvarDadosEnvio(String conteudo, String[] retorno, String idIntegracao, String TagManager) {
        Session.begin();
        try {
            TspdCFeSat cfe = new TspdCFeSat();
            String dataAD = retorno[6];
            String xmlAD = new String(Base64.decode(dataAD), "UTF-8");
            String chaveCFe = TspdProcessadorDeChave.getChaveCFe(xmlAD);
            String ambiente = TspdUtils.getValueTag(xmlAD, "tpAmb");
            String cNF = TspdUtils.getValueTag(xmlAD, "cNF");
            String cnpjContribuinte = TspdUtils.getValueTagFilho(xmlAD, "emit", "CNPJ");
            
            String cnpjDestinatario = TspdUtils.getValueTagFilho(xmlAD, "dest", "CNPJ");
            // A recipient without a CNPJ falls back to the CPF, so this one column holds either.
            if(cnpjDestinatario.isEmpty()){
                cnpjDestinatario = TspdUtils.getValueTagFilho(xmlAD, "dest", "CPF");
            }
            
            String cnpjSoftwareHouse = TspdUtils.getValueTagFilho(xmlAD, "ide", "CNPJ");
            String digestValue = TspdUtils.getValueTag(xmlAD, "DigestValue");
            String dEmi = TspdUtils.getValueTag(xmlAD, "dEmi");
            String hEmi = TspdUtils.getValueTag(xmlAD, "hEmi");
            String nCFe = TspdUtils.getValueTag(xmlAD, "nCFe");
            String destinatario = TspdUtils.getValueTagFilho(xmlAD, "dest", "xNome");
            String caixa = TspdUtils.getValueTag(xmlAD, "numeroCaixa");
            cfe.setIdintegracao(idIntegracao);
            cfe.setChave(chaveCFe);
            cfe.setAmbiente(ambiente);
            cfe.setCnf(cNF);
            cfe.setCnpjcontribuinte(cnpjContribuinte);
            cfe.setCnpjdestinatario(cnpjDestinatario);
            cfe.setCnpjsoftwarehouse(cnpjSoftwareHouse);
            cfe.setCstat(retorno[1]);
            cfe.setDigestvalue(digestValue);
            cfe.setDtemissao(TspdUtils.demiCFeToDate(dEmi));
            cfe.setHemi(TspdUtils.hemiCFeToDate(hEmi));
            cfe.setNcfe(nCFe);
            cfe.setNomedestinatario(destinatario);
            cfe.setNumerocaixa(caixa);
            // Only authorized replies reach this method, so the status is set to authorized
            // without checking.
            cfe.setSituacao(TspdSituacao.AUTORIZADA);
            cfe.setXmlad(xmlAD.toCharArray());
            cfe.setXmlenvio(conteudo.toCharArray());
            cfe.setAssinaturaqrcode(retorno[11]);
            cfe.setXmotivo(retorno[3]);
            cfe.setXmlTagManager(TagManager.toCharArray());
            Session.save(cfe);
            Session.commit();
        } catch (Exception ex) {
            Session.rollback();
            throw new EspdNeverStopPersistenceException(TspdConstMessages.ERRO_SAT_SALVAR_DADOSAUTORIZADO, ex.getClass().getName(), ex.getMessage());
        }
    }

    /**
     * Printing is tried only for status "06000". Any other status in a 12-field reply is stored
     * but not printed.
     */
    private void enviarImpressao(String[] retorno, String codImpressora) {
        String cStat = retorno[1];
        if (cStat.contentEquals("06000"))
            imprimirCFe(retorno[8].replace("CFe", ""),codImpressora);
    }

    /**
     * Printing goes through the NFC-e print activity, with the key under "ChaveNota" and the
     * printer code taken from the Manager block. Its reply and any exception are only logged, so a
     * print failure never changes the send result.
     */
    public final void imprimirCFe(String chave, String codImpressora) {
        log("Impressão automatica: "+TspdConfigImpressao.isImpressaoAutomatica());
        if (TspdConfigImpressao.isImpressaoAutomatica()) {
            try {
                log(TspdConstMessages.LOG_ENVIARSAT_PREPARANDO_IMPRESSAO, chave);
                TspdImprimirNFCe tci = new TspdImprimirNFCe();
                TspdCaseInsensitiveHashMap entrada = new TspdCaseInsensitiveHashMap();
                entrada.put("ChaveNota", chave);
                entrada.put("Impressora", codImpressora);
                String retorno = tci.processa(entrada);
                log(TspdConstMessages.LOG_ENVIARSAT_RESPOSTA_IMPRESSAO, retorno);
            } catch (Exception e) {
                TspdLog.log("Tspd", Level.INFO, TspdConstMessages.LOG_ENVIARSAT_ERRO_IMPRESSAO, chave, e.getMessage());
            }
        }
    }
    /**
     * MFe sender used by processa when MFe is active; it is created with each instance of this
     * class.
     */
    private TspdEnviarMFeSat mfe = new TspdEnviarMFeSat();
}
