/*
 * Builds the consumer-invoice QR code URL from a signed invoice XML string and its digest value.
 * gerarQRCode(String) chooses between a query-string format and the pipe-separated 2.0 format,
 * based on configuration and the schema version. Both paths parse the XML and read fields through
 * the shared static xpath. They build one string that embeds the secret token and a parallel one
 * that carries only the token id. The first is hashed with uppercase SHA-1, and the second plus
 * that hash are appended to the SEFAZ URL for the invoice's UF and environment, with checkCount
 * throwing before any URL is returned if a fixed-length field is off.
 */
package br.zalbetix.impressao;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Hex;
import org.apache.log4j.Level;
import org.w3c.dom.Document;

import static br.zalbetix.types.TspdConstMessages.*;
import static br.zalbetix.types.TspdVersaoEsquema.pl_009;
import static br.zalbetix.utils.TspdUtils.getAmbiente;
import static br.zalbetix.utils.TspdUtils.getConsumidor;
import static br.zalbetix.utils.TspdUtils.getDigestValue;
import static br.zalbetix.utils.TspdUtils.getId;
import static br.zalbetix.utils.TspdUtils.getUFDoXml;
import static br.zalbetix.utils.TspdUtils.loadXMLFromString;
import static br.zalbetix.utils.TspdUtils.sha1;

/**
 * Classe que cria QRCode para NFCe
 */
public class TspdQRCodeNFCe {

    protected final static XPath xpath = XPathFactory.newInstance().newXPath();
    private static final String className = TspdQRCodeNFCe.class.getName();

    /**
     * Both log helpers write at INFO level under this class name.
     */
    protected static void log(TspdConstMessages message) {
        TspdLog.log(className, Level.INFO, message);
    }

    protected static void log(TspdConstMessages message, Object... params) {
        TspdLog.log(className, Level.INFO, message, params);
    }

    /**
     * The 2.0 format is used only when the configuration flag is on and the configured schema
     * version is pl_009 or later by enum declaration order; otherwise the query-string format is
     * produced.
     */
    public static String gerarQRCode(String xml) throws Exception {
        String digestValue = getDigestValue(xml);
        if (TspdConfigImpressao.getUtilizarqrocode200() && (TspdConfigEdoc.getVersaoEsquema().ordinal() >= pl_009.ordinal()))
            return gerarQRCode200(xml, digestValue);
        else
            return gerarQRCode(xml, digestValue);

    }

    public static String gerarQRCode(String xml, String digestValue) throws Exception {
        log(LOG_TSPDIMPRESSAO_INICIANDO_QRCODE);

        Document document = loadXMLFromString(xml);

        String digestValueQRCode = digestValue;
        // Drops the first three characters of the Id value; the remainder must be the 44-character
        // access key, or checkCount below throws.
        String chNFe = getId(xpath, document).substring(3);
        String nVersao = "100";
        String tpAmb = xpath.evaluate("//ide/tpAmb", document);
        String consumidor = getConsumidor(xpath, document);
        String dhemi = Hex.encodeHexString(xpath.evaluate("//ide/dhEmi", document).getBytes());
        String vnf = xpath.evaluate("//total/ICMSTot/vNF", document);
        String vicms = xpath.evaluate("//total/ICMSTot/vICMS", document);

        // Hex encoding writes each byte as two hex digits, so a 28-character digest value becomes
        // the 56 characters that checkCount requires.
        String digVal = Hex.encodeHexString(digestValueQRCode.getBytes());
        String idTokenNFCe = TspdConfigImpressao.getIdTokenNFCe();
        String linkUrl;
        String hashUrl;

        // An empty configured token id falls back to "000001"; this format keeps the zero padding,
        // unlike gerarQRCode200.
        if (idTokenNFCe.equals("")) {
            idTokenNFCe = "000001";
        }

        // Identificador do token seguido do token, usado somente no calculo do hash
        String cIdToken;
        // In homologation (tpAmb 2) a missing configured token is replaced by one derived from the
        // issuer CNPJ; in any other environment the configured token is appended as is, even when
        // empty.
        if (tpAmb.equals("2")) {
            if (!TspdConfigImpressao.getTokenNFCe().equals(""))
                cIdToken = idTokenNFCe + TspdConfigImpressao.getTokenNFCe();
            else
                cIdToken = idTokenNFCe + gerarTokenHomologacao(document);
        } else {
            cIdToken = idTokenNFCe + TspdConfigImpressao.getTokenNFCe();
        }
        
        checkCount("digestValue", digVal, 56);
        checkCount("chNFe", chNFe, 44);
        checkCount("nVersao", nVersao, 3);
        checkCount("tpAmb", tpAmb, 1);
        

        // Without a consumer document the cDest parameter is left out of both strings. The two
        // strings differ only in the cIdToken value: id plus token in the hashed string, the bare
        // id in the visible URL, so the token never reaches the output.
        if ((consumidor == null) || (consumidor.isEmpty())) {
            
            log(LOG_TSPDIMPRESSAO_NAOEXISTE_DESTINATARIO);

            hashUrl = String.format("chNFe=%s&nVersao=%s&tpAmb=%s&dhEmi=%s&vNF=%s&vICMS=%s&digVal=%s&cIdToken=%s", chNFe, nVersao, tpAmb, dhemi, vnf, vicms, digVal, cIdToken);
            linkUrl = String.format("chNFe=%s&nVersao=%s&tpAmb=%s&dhEmi=%s&vNF=%s&vICMS=%s&digVal=%s&cIdToken=%s", chNFe, nVersao, tpAmb, dhemi, vnf, vicms, digVal, idTokenNFCe);
        } else {
            log(LOG_TSPDIMPRESSAO_EXISTE_DESTINATARIO);

            hashUrl = String.format("chNFe=%s&nVersao=%s&tpAmb=%s&cDest=%s&dhEmi=%s&vNF=%s&vICMS=%s&digVal=%s&cIdToken=%s", chNFe, nVersao, tpAmb, consumidor, dhemi, vnf, vicms, digVal, cIdToken);
            linkUrl = String.format("chNFe=%s&nVersao=%s&tpAmb=%s&cDest=%s&dhEmi=%s&vNF=%s&vICMS=%s&digVal=%s&cIdToken=%s", chNFe, nVersao, tpAmb, consumidor, dhemi, vnf, vicms, digVal, idTokenNFCe);
        }

        log(LOG_TSPDIMPRESSAO_URL, linkUrl);

        // The hash covers the token-bearing string, and its uppercase hex form must be 40
        // characters long before it is appended as cHashQRCode.
        String hashNfe = sha1(hashUrl).toUpperCase();
        
        log(LOG_TSPDIMPRESSAO_URL_SHA1, hashNfe);
        
        checkCount("cHashQRCode", hashNfe, 40);
        
        String uf = getUFDoXml(xml);
        String ambiente = getAmbiente(xml);

        // The final result is this URL, a '?', the visible parameters and the cHashQRCode
        // parameter.
        String linkUrlNfce = TspdConfigImpressao.getURLSefaz(uf, ambiente, true);
        
        return String.format("%s?%s&cHashQRCode=%s", linkUrlNfce, linkUrl, hashNfe);
    }

    public static String gerarQRCode200(String xml, String digestValue) throws Exception {
            log(LOG_TSPDIMPRESSAO_INICIANDO_QRCODE);

            Document document = loadXMLFromString(xml);
            String digestValueQRCode = digestValue;
            String chNFe = getId(xpath, document).substring(3);
            log(LOG_TSPDIMPRESSAO_CHAVE_NOTA, chNFe);
            String tpEmis = xpath.evaluate("//ide/tpEmis", document);
            String nVersao = "2"; // para o QRCode 2.0 o nVersao é 2
            String tpAmb = xpath.evaluate("//ide/tpAmb", document);
            log(LOG_TSPDIMPRESSAO_AMBIENTE, tpAmb);

            String cpfConsumidor = getConsumidor(xpath, document);
            log(LOG_TSPDIMPRESSAO_CONSUMIDOR, cpfConsumidor);
            log(LOG_TSPDIMPRESSAO_DATA_EMISSAO, xpath.evaluate("//ide/dhEmi", document));
            String dEmiss = xpath.evaluate("//ide/dhEmi", document);
            String dhEmiss = Hex.encodeHexString(dEmiss.getBytes());
            log(LOG_TSPDIMPRESSAO_DATA_EMISSAO_HEXA, dhEmiss);
            String vnf = xpath.evaluate("//total/ICMSTot/vNF", document);
            log(LOG_TSPDIMPRESSAO_VALOR_TOTAL, vnf);
            String vICMS = xpath.evaluate("//total/ICMSTot/vICMS", document);
            log(LOG_TSPDIMPRESSAO_VALOR_TOTAL_ICMS, vICMS);
            log(LOG_TSPDIMPRESSAO_DIGESTVALUE, digestValueQRCode);
            String digVal = Hex.encodeHexString(digestValueQRCode.getBytes());
            log(LOG_TSPDIMPRESSAO_DIGESTVALUE_HEXA, digVal);
            // Strips leading zeros but keeps a lone last digit: "000001" becomes "1" and "000"
            // becomes "0", so only an empty setting reaches the "1" fallback below.
            String idTokenNFCe = TspdConfigImpressao.getIdTokenNFCe().replaceFirst("^0+(?!$)", "");
            log(LOG_TSPDIMPRESSAO_IDTOKEN, idTokenNFCe);

            String linkUrl = ""; // conteudo usado no calculo do hash, com o token
            String linkUrlHash = "";  // conteudo enviado na URL, somente com o identificador do token

            if (idTokenNFCe.equals("")) {
                idTokenNFCe = "1";
            }

            String cIdToken;
            if (tpAmb.equals("2")) {
                if (!TspdConfigImpressao.getTokenNFCe().equals(""))
                    cIdToken = idTokenNFCe + TspdConfigImpressao.getTokenNFCe();
                else
                    cIdToken = idTokenNFCe + gerarTokenHomologacao(document);
            } else {
                cIdToken = idTokenNFCe + TspdConfigImpressao.getTokenNFCe();
            }
            log(LOG_TSPDIMPRESSAO_CIDTOKEN, idTokenNFCe);

            /*
            digVal: 56 caracteres
            chNFe: 44 numeros
            nVersao: 1 digito
            tpAmb: 1 digito
            */
            log(LOG_TSPDIMPRESSAO_CONTAGEM_DIGESTVALUE);
            checkCount("digestValue", digVal, 56);
            log(LOG_TSPDIMPRESSAO_CONTAGEM_CHAVE);
            checkCount("chNFe", chNFe, 44);
            checkCount("nVersao", nVersao, 1);
            log(LOG_TSPDIMPRESSAO_CONTAGEM_AMBIENTE);
            checkCount("tpAmb", tpAmb, 1);

            // tpEmis 1: emissao normal; tpEmis 9: contingencia, com dia da emissao, valor e digVal
            if (tpEmis.equals("1")) {
                linkUrl = String.format("%s|%s|%s|%s", chNFe, nVersao, tpAmb, cIdToken);
                linkUrlHash = String.format("%s|%s|%s|%s", chNFe, nVersao, tpAmb, idTokenNFCe);
            } else if (tpEmis.equals("9")) {
                // substring(8, 10) takes characters 8 and 9, the day in a yyyy-MM-dd timestamp,
                // and throws if dhEmi is shorter than 10 characters; vNF is normalised to a
                // decimal point first.
                linkUrl = String.format("%s|%s|%s|%s|%s|%s|%s", chNFe, nVersao, tpAmb, dEmiss.substring(8, 10), getPontoDecimal(vnf), digVal, cIdToken);
                linkUrlHash = String.format("%s|%s|%s|%s|%s|%s|%s", chNFe, nVersao, tpAmb, dEmiss.substring(8, 10), getPontoDecimal(vnf), digVal, idTokenNFCe);

            }

            // For a tpEmis other than "1" or "9" both strings stay empty, so the hash is taken
            // over an empty string and the result holds only the SEFAZ URL, a pipe and that hash.
            String hashUrl = linkUrl;
            log(LOG_TSPDIMPRESSAO_URL, linkUrlHash);
            String hashNfe = sha1(hashUrl).toUpperCase();
            log(LOG_TSPDIMPRESSAO_URL_SHA1, hashNfe);
            log(LOG_TSPDIMPRESSAO_CONTAGEM_HASH);
            checkCount("cHashQRCode", hashNfe, 40);

            String uf = getUFDoXml(xml);
            String ambiente = getAmbiente(xml);
            String linkUrlNfce = TspdConfigImpressao.getURLSefaz(uf, ambiente, true);

            // In the 2.0 format all data travels in the single p parameter, giving URL, "?p=", the
            // pipe fields, "|" and the hash.
            linkUrlNfce = tratarUrlSefaz200(linkUrlNfce);

            return String.format("%s%s|%s", linkUrlNfce, linkUrlHash, hashNfe);
        }

    // Converte valor com virgula decimal para ponto decimal.
    private static Object getPontoDecimal(String value) {
        // Only values containing a comma are changed: "1.234,56" loses its thousands dot and
        // becomes "1234.56", while "1234.56" passes through unchanged.
        if (value.contains(",")){
            value = value.replace(".", "");
            value = value.replace(",", ".");
        }
        return value;
    }

    // Acrescenta o parametro p a URL da SEFAZ.
    private static String tratarUrlSefaz200(String linkUrlNfce) {
        // Without a '?' the parameter is appended; otherwise every '?' in the URL is replaced by
        // "?p=", so the existing query start becomes the p parameter.
        if (!linkUrlNfce.contains("?")) {
            return linkUrlNfce + "?p=";
        } else {
            return linkUrlNfce.replace("?", "?p=");
        }
    }

    private static String gerarTokenHomologacao(Document docNfeRead) throws XPathException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        String ano = sdf.format(new Date());
        String cnpj = xpath.evaluate("//emit/CNPJ", docNfeRead);

        // The token is the first eight CNPJ characters, the current four-digit year from the
        // system clock and "0001"; a CNPJ shorter than eight characters throws
        // StringIndexOutOfBoundsException.
        return cnpj.substring(0, 8) + ano + "0001";
    }
    
    protected static void checkCount(String campo, String valor, int tamanho){    	
    	// The length must match exactly; a mismatch throws EspdNeverStopCheckParamsException
    	// naming the field and the expected size, which aborts QR code generation.
    	if(valor.length() != tamanho)
    		throw new EspdNeverStopCheckParamsException(IMPRESSAO_ERRO_CAMPO_QRCODE, "TspdImpressao", campo, tamanho);    	
    }
}
