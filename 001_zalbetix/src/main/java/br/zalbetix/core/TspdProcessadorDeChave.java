package br.zalbetix.core;

import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Monta e lê a chave de acesso (44 dígitos) das notas:
 * cUF(2) AAMM(4) CNPJ(14) mod(2) série(3) nNF(9) tpEmis(1) cNF(8) cDV(1).
 */
public final class TspdProcessadorDeChave {

	private static final Pattern ID_NFE = Pattern.compile("Id=\"NFe(\\d*)\"");
	private static final Pattern ID_CFE = Pattern.compile("Id=\"CFe(\\d*)\"");

	private TspdProcessadorDeChave() {
	}

	/**
	 * Calcula a chave a partir dos campos do TX2 (sem o prefixo "NFe").
	 */
	public static String calculaChave(TspdProperties tx2) {
		String cnpj = tx2.getProperty("CNPJ_C02");
		if (cnpj.isEmpty()) {
			cnpj = tx2.getProperty("CPF_C02a");
		}
		return montaChave(tx2.getProperty("cUF_B02"), tx2.getProperty("dhEmi_B09"), cnpj,
				tx2.getProperty("mod_B06"), tx2.getProperty("serie_B07"), tx2.getProperty("nNF_B08"),
				tx2.getProperty("tpEmis_B22"), tx2.getProperty("cNF_B03"));
	}

	/**
	 * Retorna a chave do atributo Id da infNFe, sem o prefixo "NFe".
	 */
	public static String getChaveNFCe(String xmlNota) {
		Matcher matcher = ID_NFE.matcher(xmlNota);
		return matcher.find() ? matcher.group(1) : "";
	}

	/**
	 * Retorna a chave do atributo Id da infCFe, sem o prefixo "CFe".
	 */
	public static String getChaveCFe(String xmlCFe) {
		Matcher matcher = ID_CFE.matcher(xmlCFe);
		return matcher.find() ? matcher.group(1) : "";
	}

	/**
	 * Recalcula a chave a partir das tags do XML e atualiza o Id da infNFe e a tag cDV.
	 */
	public static String regerarChaveXML(String xmlNota) {
		String emit = TspdUtils.getValueTag(xmlNota, "emit");
		String cnpj = TspdUtils.getValueTag(emit, "CNPJ");
		if (cnpj.isEmpty()) {
			cnpj = TspdUtils.getValueTag(emit, "CPF");
		}
		String chave = montaChave(TspdUtils.getValueTag(xmlNota, "cUF"), TspdUtils.getValueTag(xmlNota, "dhEmi"), cnpj, TspdUtils.getValueTag(xmlNota, "mod"), TspdUtils.getValueTag(xmlNota, "serie"), TspdUtils.getValueTag(xmlNota, "nNF"),
				TspdUtils.getValueTag(xmlNota, "tpEmis"), TspdUtils.getValueTag(xmlNota, "cNF"));

		String xml = ID_NFE.matcher(xmlNota).replaceFirst("Id=\"NFe" + chave + "\"");
		return TspdUtils.setValueTag(xml, "cDV", chave.substring(chave.length() - 1));
	}

	/**
	 * Dígito verificador módulo 11 (pesos 2 a 9 da direita para a esquerda).
	 */
	private static String calculaDigitoVerificador(String chave43) {
		int soma = 0;
		int peso = 2;
		for (int i = chave43.length() - 1; i >= 0; i--) {
			soma += Character.getNumericValue(chave43.charAt(i)) * peso;
			peso = (peso == 9) ? 2 : peso + 1;
		}
		int resto = soma % 11;
		return String.valueOf((resto == 0 || resto == 1) ? 0 : 11 - resto);
	}

	private static String montaChave(String cUF, String dhEmi, String cnpj, String mod, String serie,
			String nNF, String tpEmis, String cNF) {
		String aamm = dhEmi.length() >= 7 ? dhEmi.substring(2, 4) + dhEmi.substring(5, 7) : dhEmi;
		String chave = cUF + aamm + StringUtils.leftPad(cnpj, 14, '0') + mod + TspdUtils.crzo(serie, 3)
				+ TspdUtils.crzo(nNF, 9) + tpEmis + TspdUtils.crzo(cNF, 8);
		return chave + calculaDigitoVerificador(chave);
	}
}
