package br.zalbetix.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for case purely/simply using REGEX to find
 * substrings containing auxiliary tags (case insensitive).
 * It wraps the txt with NEWLINES to avoid issues with chars at start and/or end 
 *
 * - find() captura o conteúdo incluindo as tags de início e fim.
 * - findExcludeTag() captura apenas o conteúdo entre as tags.
 */
public class TspdSubstring {

private final Matcher withTag, withoutTag;
private Boolean findWithTag;

	public TspdSubstring (String aTxt, String aInicioTag, String aFinalTag) {
		final String txt = "\n" + aTxt + "\n";
		
		withTag = Pattern.compile(
				String.format("%s(.*?)%s", aInicioTag.trim(), aFinalTag.trim()),
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(txt);
				
		withoutTag = Pattern.compile(
			String.format("(?<=%s)(.*?)(?=%s)", aInicioTag.trim(), aFinalTag.trim()),
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(txt);
	}
	
	/**
	 * Replacing conveniently java's matcher find
	 */
	public final boolean find () {
		findWithTag = Boolean.TRUE;
		return withTag.find();
	}
	
	/**
	 * Included in the case of any other processing prior to get part between tags
	 */
	public final boolean findExcludeTag () {
		findWithTag = Boolean.FALSE;
		return withoutTag.find();
	}
	
	public final String getContent () {
		if (findWithTag) {
			return withTag.group().trim();
		} 
		
		return withoutTag.group().trim();
	}
}
