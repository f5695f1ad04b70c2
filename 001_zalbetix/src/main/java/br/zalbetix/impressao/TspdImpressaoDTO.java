package br.zalbetix.impressao;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <b>Funcionalidade:</b> Classe para encapsular as propriedades do Transfer Object (objeto de transferência) da NFe que deve ser impressa
 */
public class TspdImpressaoDTO {

    private String XML;
    private String XmlTratado;
    private String DigestValue;
    private String NProtEnvio;
    private Date DtAutorizacao;
    private String UfXml;  // Atributo para guardar a UF do XML

    /**
     * <b>Funcionalidade:</b> Incluído para controle do caminho de exportação.
     */
    private String caminhoExportacao;

    public String getXML() {
        return XML;
    }

    public void setXML(String XML) {
        this.XML = XML;
    }

    public String getDigestValue() {
        return DigestValue;
    }

    public void setDigestValue(String DigestValue) {
        this.DigestValue = DigestValue;
    }

    public String getNProtEnvio() {
        return NProtEnvio;
    }

    public void setNProtEnvio(String NProtEnvio) {
        this.NProtEnvio = NProtEnvio;
    }

    public Date getDtAutorizacao() {
        return DtAutorizacao;
    }

    public void setDtAutorizacao(Date DtAutorizacao) {
        this.DtAutorizacao = DtAutorizacao;
    }

    public String getXmlTratado() {
        return XmlTratado;
    }

    public void setXmlTratado(String XmlTratado) {
        this.XmlTratado = XmlTratado;
    }

    public String getUfXml() {
        return UfXml == null ? "" : UfXml;
    }

    public void setUfXml(String UfXml) {
        this.UfXml = UfXml;
    }

    public String getCaminhoExportacao() {
        return caminhoExportacao;
    }

    public void setCaminhoExportacao(String caminhoExportacao) {
        this.caminhoExportacao = caminhoExportacao;
    }

    /**
     * Retorna a data de autorização formatada no padrão "yyyy/MM/dd HH:mm:ss"
     */
    public String getDtAutorizacaoFormatada() {
        return DtAutorizacao != null ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(DtAutorizacao) : "";
    }
}
