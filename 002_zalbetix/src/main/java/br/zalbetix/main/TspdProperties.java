package br.zalbetix.main;

import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe de propriedades que garante que seja considerado a
 * caixa alta em todas as chamadas relacionadas a leitura e/ou escrita das
 * propriedades.
 *
 * Além disso, o método de leitura foi adaptado de forma que a chave seja
 * tratada como caixa alta.
 */
public class TspdProperties extends Properties {

    @Override
    public synchronized Object setProperty(String key, String value) {
        return super.setProperty(key.toUpperCase(), value);
    }
    @Override
    public String getProperty(String key){
        return super.getProperty(key.toUpperCase());
    }
    @Override
    public String getProperty(String key, String defaultValue){
        // The default is trimmed and returned both when the key is absent and when the stored
        // value is empty. A non-empty stored value comes back trimmed. A null default throws.
        String getProperty = super.getProperty(key.toUpperCase(), defaultValue.trim());
        if(getProperty.isEmpty())
            return defaultValue.trim();
        else
            return getProperty.trim();
    }

    /**
     * Like getProperty(key, default) but returns stored and default values untrimmed. The
     * absent-key path still yields the trimmed default.
     */
    public String getPropertyWithoutTrim(String key, String defaultValue){
        String getProperty = super.getProperty(key.toUpperCase(), defaultValue.trim());
        if(getProperty.isEmpty())
            return defaultValue;
        else
            return getProperty;
    }

    @Override
    public synchronized boolean containsKey(Object key) {
        // Non-String keys throw ClassCastException.
        return super.containsKey(((String)key).toUpperCase());
    }

    /**
     * Converte as chaves para caixa alta antes de carregar o conteúdo.
     * @param p conteúdo no formato chave=valor
     */
    public void load(String p){
        try {
            String upperContents = p;

            // Uppercases each line's text up to its first '=', so "filtro=situacao=x" loads as key
            // FILTRO with value situacao=x. Needed because Properties.load stores entries without
            // calling the overridden setProperty. Lines using ':' or whitespace as separator keep
            // their case.
            Pattern r = Pattern.compile("(?m)^([^=\\r\\n]*=)");
            Matcher m = r.matcher(upperContents);
            StringBuffer sb = new StringBuffer();

            while(m.find()){
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1).toUpperCase()));
            }
            m.appendTail(sb);
            upperContents = sb.toString();

            StringReader sr = new StringReader(upperContents);
            super.load(sr);
        } catch (Exception e) {
            // Only the message is kept; the original exception type and stack are dropped.
            throw new RuntimeException(e.getMessage());
        }
    }
}
