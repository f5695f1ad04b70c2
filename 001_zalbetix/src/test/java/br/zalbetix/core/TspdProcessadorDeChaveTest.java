package br.zalbetix.core;

import static org.junit.Assert.assertEquals;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.converter.TspdConverterFactory;
import br.zalbetix.persistence.Session;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chave de acesso da NFC-e (conversão TX2, dígito verificador, regeração) e numeração automática.
 * Usa resources/nfce_exemplo.tx2 (CNPJ 00000000000000, série 1, nNF 1, tpEmis 1).
 */
public class TspdProcessadorDeChaveTest {

	private static String tx2;
	private static String xml;

	@BeforeClass
	public static void converteExemplo() {
		tx2 = TspdUtils.readTextFile("resources/nfce_exemplo.tx2");
		xml = TspdConverterFactory.getConverter(TspdConfigEdoc.DEFAULT_VERSAOESQUEMA).converter(tx2).getXmlNota();
	}

	private static TspdProperties campos(String ajuste) {
		TspdProperties props = new TspdProperties();
		props.load(tx2 + "\n" + ajuste);
		return props;
	}

	@Test
	public void conversaoTx2GeraIdECdvDaChaveDosCampos() {
		String chave = TspdProcessadorDeChave.getChaveNFCe(xml);
		// cUF, AAMM, CNPJ, mod, série, nNF, tpEmis, cNF dos campos do TX2
		assertEquals("4324010000000000000065001000000001110203040", chave.substring(0, 43));
		assertEquals(TspdProcessadorDeChave.calculaChave(campos("")), chave);
		assertEquals(chave.substring(43), TspdUtils.getValueTag(xml, "cDV"));
	}

	@Test
	public void digitoVerificadorDeChaveConhecida() {
		TspdProperties props = new TspdProperties();
		props.load("cUF_B02=52\ndhEmi_B09=2006-04-10T10:00:00-03:00\nCNPJ_C02=33009911002506\nmod_B06=55\n"
				+ "serie_B07=12\nnNF_B08=780\ntpEmis_B22=0\ncNF_B03=26730161\n");
		assertEquals("52060433009911002506550120000007800267301615", TspdProcessadorDeChave.calculaChave(props));
	}

	@Test
	public void regerarChaveAposTrocaDoTpEmis() {
		String xmlCont = TspdProcessadorDeChave.regerarChaveXML(TspdUtils.setValueTag(xml, "tpEmis", "9"));
		String chave = TspdProcessadorDeChave.getChaveNFCe(xmlCont);
		assertEquals(TspdProcessadorDeChave.calculaChave(campos("tpEmis_B22=9")), chave);
		assertEquals('9', chave.charAt(34));
		assertEquals(chave.substring(43), TspdUtils.getValueTag(xmlCont, "cDV"));
	}

	@Test
	public void numeracaoAutomaticaAvancaEReaproveitaPrimeiro() {
		Session.swapForTest();
		String cnpj = TspdConfigEdoc.getCnpj();
		TspdConfigEdoc.setCnpj("00000000000000");
		try {
			numeracaoAutomatica();
		} finally {
			TspdConfigEdoc.setCnpj(cnpj);
		}
	}

	private void numeracaoAutomatica() {
		int primeiro = nNF(TspdNumeracaoAutomatica.atualizarXml(xml));
		String xmlSegundo = TspdNumeracaoAutomatica.atualizarXml(xml);
		assertEquals(primeiro + 1, nNF(xmlSegundo));
		assertEquals(TspdProcessadorDeChave.calculaChave(campos("nNF_B08=" + (primeiro + 1))),
				TspdProcessadorDeChave.getChaveNFCe(xmlSegundo));

		new TspdControladorNumeracaoReaproveitada().armazenaNumeroParaReutilizacao("00000000000000", "1", String.valueOf(primeiro));
		assertEquals(primeiro, nNF(TspdNumeracaoAutomatica.atualizarXml(xml)));
		assertEquals(primeiro + 2, nNF(TspdNumeracaoAutomatica.atualizarXml(xml)));
	}

	private static int nNF(String xmlNota) {
		return Integer.parseInt(TspdUtils.getValueTag(xmlNota, "nNF"));
	}
}
