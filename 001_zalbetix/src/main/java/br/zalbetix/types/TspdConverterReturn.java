/*
 * Carries the result of a conversion: the note XML and manager XML given at construction, plus an
 * integration id and a batch number that callers add later through setters.
 */
package br.zalbetix.types;

public class TspdConverterReturn {

    private String xmlNota;

    /**
     * Only the note XML can be replaced after construction; the manager XML has no setter.
     */
    private String xmlManager;

    private String idIntegracao;

    private String numLote;

    public TspdConverterReturn(String xmlNota, String xmlManager) {
        this.xmlNota = xmlNota;
        this.xmlManager = xmlManager;
    }

    public final String getXmlNota() {
        return xmlNota;
    }

    public final String getXmlManager() {
        return xmlManager;
    }

    public void setXmlNota(String xmlNota) {
        this.xmlNota = xmlNota;
    }

    public String getIdIntegracao() {
        return idIntegracao;
    }

    public void setIdIntegracao(String idIntegracao) {
        this.idIntegracao = idIntegracao;
    }

    public String getNumLote() {
        return numLote;
    }

    public void setNumLote(String numLote) {
        this.numLote = numLote;
    }
}
