package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.types.TspdConstMessages;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The Class TspdMessages.
 */
public abstract class TspdMessages {

	private static ResourceBundle messages;
	
	static {
		// tentamos instânciar objeto que lê arquivo de propriedades na pasta resources
		File f = new File(TspdConfiguracao.ROOTRESOURCES);
		URL[] cp;
		try {
			cp = new URL[] {f.toURI().toURL()};
			URLClassLoader urlcl = new URLClassLoader(cp);
			messages = ResourceBundle.getBundle("Messages", Locale.getDefault(), urlcl);
		} catch (MalformedURLException e) { e.printStackTrace(); }
	}
	
	/**
	 * Método público para ser usado para extrair texto de Messages.properties.
	 *
	 * @param key the key
	 * @return the string
	 */
	public static String get(TspdConstMessages key) {
		return messages.getString(key.toString());
	}
	
	/**
	 * Método público para ser usado para extrair texto + variável de Messages.properties.
	 *
	 * @param key the key
	 * @param params parâmetros (escape com {0},{1}, etc), ordenados por onde fora declarado os objetos.
	 * @return the string com o valor substituido no {i} da ordem correta
	 */
	public static String get(TspdConstMessages key, Object... params) {
		MessageFormat formatter = new MessageFormat(messages.getString(key.toString()));
		return formatter.format(params);
	}
	
	public static String get(String key, Object... params) {
		MessageFormat formatter = new MessageFormat(key);
		return formatter.format(params);
	}

}
