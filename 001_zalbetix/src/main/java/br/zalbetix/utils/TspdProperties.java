package br.zalbetix.utils;

import br.zalbetix.exceptions.EspdNeverStopErroAoCarregarTX2Exception;
import br.zalbetix.types.TspdConstMessages;

import java.io.StringReader;
import java.util.Properties;

import org.apache.log4j.Level;

/** 
 * Subclasse de Properties que deixa todas as chaves em grafia MAIÚSCULA,
 * independente do conteudo do arquivo padrão, protegendo assim contra 
 * possíveis problemas com a leitura.
 */
public class TspdProperties extends Properties {

	private String savedContent;

	public TspdProperties() {
	}

	/**
	 * Salva props em grafia maiúscula
	 */
	@Override
	public final synchronized Object setProperty(String aKey, String aValue) {
		return super.setProperty(aKey.toUpperCase(), aValue);
	}

	/**
	 * Recupera valor da propriedade, não null (pode ser empty)
	 */
	@Override
	public final String getProperty(String key) {
		String valor = super.getProperty(key.toUpperCase());
		if (valor == null) {
			valor = "";
		}
		return valor;
	}

	/**
	 * Recupera valor da propriedade, zero-trimmed, não null (pode ser empty)
	 */
	@Override
	public final String getProperty(String aKey, String aValorPadrao) {
		String valor = super.getProperty(aKey.toUpperCase(), aValorPadrao.trim());
		if (valor.isEmpty()) {
			return aValorPadrao.trim();
		}
		return valor.trim();
	}
	
	/**
	 * Recupera valor da propriedade, mas não retira os espaços possíveis.
	 * Usado no caso de salvar em memória os valores para usar como base em
	 * descompactação de arquivos.
	 */
	public final String getPropertyWithoutTrim(String aKey, String aValorPadrao) {
		String valor = super.getProperty(aKey.toUpperCase(), aValorPadrao.trim());
		if (valor.isEmpty()) {
			return aValorPadrao;
		}
		return valor;
	}

	/**
	 * Apenas os nomes das chaves são em grafia maiúscula, permitindo tratar o
	 * restante do conteúdo como case sensitive, se necessario
	 */
	@Override
	public final synchronized boolean containsKey(Object aNomePropriedade) {
		return super.containsKey(((String) aNomePropriedade).toUpperCase());
	}

	/**
	 * Carrega Properties, deixando todas as chaves em grafia maiúscula
	 */
	public final void load(String aConteudo) {
		// guarda conteúdo original em memória no caso de possíveis acessos fora dessa classe
		savedContent = aConteudo;

		try {
			String converte = changeCase(aConteudo);
			
			try {
				if(converte.contains("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA")) {
					String txt = converte.substring(converte.indexOf("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA"));
					String nomeImpressora = txt.substring(0, txt.indexOf("\n")).substring("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA=".length());
					String nomeNovo = nomeImpressora;

					if(nomeImpressora.contains("\\\\")) {
						String nomeNormalizado = nomeImpressora.replaceAll("\\\\", "/").replaceAll("////////", "/").replaceAll("//////", "/").replaceAll("////", "/").replaceAll("//", "/");
						nomeNovo = "\\\\\\\\" + nomeNormalizado.substring(1);
						nomeNovo = nomeNovo.replaceAll("/", "\\\\\\\\");
					}
					converte = converte.replace(nomeImpressora, nomeNovo);
				}
			} catch(Exception e) {
				TspdLog.log(TspdProperties.class.getSimpleName(), "Erro ao tratar nome da impressora: " + e.getMessage(), Level.INFO);
			}
			
			super.load(new StringReader(converte));
		} catch (Exception e) {
			throw new EspdNeverStopErroAoCarregarTX2Exception(TspdConstMessages.UTILS_ERRO_LOAD_TX2, TspdProperties.class.getSimpleName(), e.getMessage());
		}
	}

	/**
	 * Transforms any characters BEFORE equals ("=") from camel-case to upper-case.
	 * All others characters are not changed
	 */
	private String changeCase(String aText) {
		char c;
		char[] result;
		boolean changeCase = true;
		result = new char[aText.length()];
		for (int i = 0; i < aText.length(); i++) {
			c = aText.charAt(i);
			if ((c == '\n')) {
				changeCase = true;
				result[i] = c;
				continue;
			}
			if (c == '=') {
				changeCase = false;
				result[i] = c;
				continue;
			}
			result[i] = changeCase ? Character.toUpperCase(c) : c;
		}
		return new String(result);
	}

	/**
	 * Retorna o conteúdo original carregado por load(String). Usado para possíveis
	 * acessos fora dessa classe.
	 */
	public final synchronized String getOriginalContent() {
		return savedContent;
	}

}
