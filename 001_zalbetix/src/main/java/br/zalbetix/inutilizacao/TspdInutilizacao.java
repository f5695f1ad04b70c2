/*
 * Turns a 44-character access key into the parameters for voiding a single invoice number, and
 * exposes them as a map. The constructor slices the key at fixed positions and sets the final
 * number equal to the initial one. toHashMap reads every field through the getters, so the numbers
 * come out without leading zeros.
 */
package br.zalbetix.inutilizacao;

import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

/**
 * Classe que representa os parametros para inutilizar uma nota.
 */
public class TspdInutilizacao{
    private String ano;
    private String serie;
    private String nfInicial;
    private String nfFinal;
    private String justificativa;
    private String modelo;
    private String cnpj;
    
    public TspdInutilizacao(String chave, String justificativa){
        // The key is sliced by position: ano is characters 2–3, CNPJ 6–19, modelo 20–21, serie
        // 22–24 and the invoice number 25–33. Any other length throws, and a null key fails with
        // NullPointerException on length().
        if(chave.length() == 44){
            TspdLog.log(this.getClass().getName(), Level.INFO,TspdConstMessages.LOG_INUTILIZAR_TRANSFORMANDO_CHAVE_EM_PARAMETROS, chave);
            
            this.ano = chave.substring(2, 4);
            this.serie = chave.substring(22, 25);
            this.nfInicial = chave.substring(25, 34);
            // A key names a single invoice, so the voided range starts and ends at the same
            // number.
            this.nfFinal = this.nfInicial;
            
            this.justificativa = justificativa;
            this.modelo = chave.substring(20,22);
            this.cnpj = chave.substring(6,20);
            
            TspdLog.log(this.getClass().getName(), Level.INFO,TspdConstMessages.LOG_INUTILIZAR_FINALIZANDO_TRANSFORMACAO_CHAVE_EM_PARAMETROS, chave);
        }else
            throw new EspdNeverStopCheckParamsException(TspdConstMessages.PARAMETRO_CHAVENOTA_44_CARACTERES, "TspdInutilizacao");
    }
    
    public final TspdCaseInsensitiveHashMap toHashMap(){
        TspdCaseInsensitiveHashMap map = new TspdCaseInsensitiveHashMap();
        
        map.put("ano", this.getAno());
        map.put("serie", this.getSerie());
        map.put("nfini", this.getNfInicial());
        map.put("nffin", this.getNfFinal());
        map.put("justificativa", this.getJustificativa());
        map.put("modelo",this.getModelo());
        map.put("cnpj",this.getCnpj());
        
        TspdLog.log(this.getClass().getName(), Level.INFO,TspdConstMessages.LOG_INUTILIZAR_CONVERTENDO_PARA_HASHMAP);
        return map;
    }

    /**
     * Getter do ano
     */
    public final String getAno() {
        return ano;
    }

    /**
     * Getter da serie
     */
    public final String getSerie() {
        return serie;
    }

    /**
     * Getter do nfInicial
     */
    public final String getNfInicial() {
        // Parsing removes the zero padding, so "000000123" becomes "123"; nine digits always fit
        // in an int, but non-digit characters throw NumberFormatException.
        return Integer.valueOf(nfInicial).toString();
    }

    /**
     * Getter do nfFinal
     */
    public final String getNfFinal() {
        return Integer.valueOf(nfFinal).toString();
    }

    /**
     * Getter da justificativa
     */
    public final String getJustificativa() {
        return justificativa;
    }

    /**
     * Getter do modelo
     */
    public final String getModelo() {
        return modelo;
    }

    /**
     * Getter do cnpj
     */
    public final String getCnpj() {
        return cnpj;
    }
    
    
}
