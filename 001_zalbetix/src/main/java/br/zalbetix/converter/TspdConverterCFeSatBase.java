/*
 * Builds the CFe XML from TX2 input by joining fixed sections in a set order, each produced by a
 * convPart method from header fields or from the current item. Repeated blocks (payments, items,
 * observations per item) go through convertParte with begin and end markers and a Callback that
 * converts each record. The item callback stores the record with setItemAtual before calling the
 * per-item parts, and those parts all read it back through getItemAtual, so they only make sense
 * inside that callback. Tax groups are chosen from the item's CST or CSOSN value.
 */
package br.zalbetix.converter;

import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdProperties;

import com.google.common.collect.Sets;

import java.util.Properties;

public abstract class TspdConverterCFeSatBase extends TspdConverterBase {

	
	/**
	 * The order of the parts here fixes the element order in the output; convPartA opens CFe and
	 * infCFe and the trailing literal closes both, so any new section must go between them.
	 */
	@Override
	protected String convTagPrincipal() {
		return convPartA() +
				convPartB() +
				convPartC() +				
				convPartE() +		
				convPartG () +
				convPartItens() +
				convPartW() +
				convPartPagamentos() +
				convPartZ() +
				"</infCFe></CFe>";
	}

	/**
	 * Payment records lie between the INCLUIRPARTE=PAGAMENTO and SALVARPARTE=PAGAMENTO markers of
	 * the TX2, and each becomes an MP dataset with the code, value and cAdmC fields. The group is
	 * wrapped in pgto only when the records produced output; otherwise nothing is emitted.
	 */
	private String convPartPagamentos() {

		TspdConverterBase.Callback cb = new Callback() {

			@Override
			public String convertRecords(TspdProperties props) {
				return convertDataset(props, "MP", "cMP_WA03",
						"vMP_WA04", "cAdmC_WA05");

			}
		};

		String result = convertParte(getTx2(), "INCLUIRPARTE=PAGAMENTO",
				"SALVARPARTE=PAGAMENTO", cb);

		return result.isEmpty() ? "" : "<pgto>" + result + "</pgto>";
	}

	@Override
	protected void checkParamsObrigatorios(Properties props) {
		if (!props.containsKey("Formato")
				|| !props.getProperty("formato").toLowerCase().equals("tx2")) {
			throw new EspdNeverStopParametroNaoEncontradoException(
					TspdConstMessages.SEM_CAMPO_FORMATO, "TspdConverter");
		}
	}

	/**
	 * Additional info is optional: when infCpl_Z02 converts to an empty string, the infAdic
	 * element is left out entirely.
	 */
	protected final String convPartZ() {
		String cpl = convertFieldParaXML("infCpl_Z02");
		return cpl.isEmpty() ? "" : String.format("<infAdic>%s</infAdic>", cpl);
	}

	/**
	 * The total element is always written, even when empty. The discount and surcharge subtotals
	 * are wrapped in DescAcrEntr only when either one produced output, and the vCFeLei12741_W22
	 * value follows them.
	 */
	protected String convPartW() {
		String lei12741_W22 = convertFieldParaXML("vCFeLei12741_W22");
		String descontos_acrescimos = convertFieldParaXML("vDescSubtot_W20",
				"vAcresSubtot_W21");
		if (!descontos_acrescimos.isEmpty()) {
			descontos_acrescimos = "<DescAcrEntr>" + descontos_acrescimos
					+ "</DescAcrEntr>";
		}
		return String.format("<total>%s%s</total>", descontos_acrescimos,
				lei12741_W22);
	}

	/**
	 * Each TX2 item block between INCLUIRITEM and SALVARITEM becomes one det element numbered by
	 * nItem_H02. It holds prod, an imposto group and the fields of dataset v, in that order.
	 */
	protected final String convPartItens() {

		TspdConverterBase.Callback cb = new Callback() {
			@Override
			public String convertRecords(TspdProperties props) {
				StringBuilder sbXML = new StringBuilder();

				// This must come first, because every convPart called below reads the item through
				// getItemAtual and would otherwise see whatever item was set before.
				setItemAtual(props);
				sbXML.append("<det nItem=\"");
				sbXML.append(props.getProperty("nItem_H02"));
				sbXML.append("\">");
				sbXML.append(convPartI());
				// Tax groups are appended as M, ICMS, ISSQN, PIS, PISST, COFINS, COFINSST. A part
				// that produces nothing leaves no tag, so imposto holds only the groups the item
				// carries.
				sbXML.append("<imposto>");
				sbXML.append(convPartM());
				sbXML.append(convPartN());
				sbXML.append(convPartU());
				sbXML.append(convPartQ());
				sbXML.append(convPartR());
				sbXML.append(convPartS());
				sbXML.append(convPartT());
				sbXML.append("</imposto>");
				sbXML.append(convPartV());
				sbXML.append("</det>");

				return sbXML.toString();
			}
		};

		String result = convertParte(getTx2(), "INCLUIRITEM",
				"SALVARITEM", cb);
		return result;
	}

	protected String convPartM() {

		return convertFieldParaXML(getItemAtual(), "vItem12741_M02");
	}

	/**
	 * Converts every field the dictionary lists under dataset v straight from the current item,
	 * with no wrapper element.
	 */
	private String convPartV() {

		return convertFieldParaXML(getItemAtual(),
				getDicionario().listaCamposDoDataset("v"));
	}

	private String convPartU() {

		return convertDataset(getItemAtual(), "ISSQN",
				getDicionario().listaCamposDoDataset("u"));
	}

	private String convPartT() {
		return convertDataset(getItemAtual(), "COFINSST",
				getDicionario().listaCamposDoDataset("t"));
	}

	/**
	 * Picks the COFINS group from CST_S07. The CST sets are disjoint, so at most one branch
	 * assigns. For example, CST 03 yields COFINSQtde with qBCProd_S11 and vAliqProd_S12, and a CST
	 * in none of the sets leaves xml empty, so no COFINS element is written.
	 */
	private String convPartS() {
		String xml = "";
		String cst = getItemAtual().getProperty("CST_S07");
		if (cofinsEhTributadoAliquota(cst))
			xml = convertDataset(getItemAtual(), "COFINSAliq", "CST_S07",
					"VBC_S08", "PCOFINS_S09");
		if (cofinsEhTributadoQtde(cst))
			xml = convertDataset(getItemAtual(), "COFINSQtde", "CST_S07",
					"qBCProd_S11", "vAliqProd_S12");
		if (cofinsNaoEhTributado(cst))
			xml = convertDataset(getItemAtual(), "COFINSNT", "CST_S07");
		if (cofinsEhSN(cst))
			xml = convertDataset(getItemAtual(), "COFINSSN", "CST_S07");
		if (cofinsEhDeOutrasOperacoes(cst))
			xml = convertDataset(getItemAtual(), "COFINSOutr", "CST_S07",
					"VBC_S08", "PCOFINS_S09", "QBCPROD_S11", "VALIQPROD_S12");

		return xml.isEmpty() ? "" : String.format("<COFINS>%s</COFINS>", xml);
	}

	private boolean cofinsEhSN(String CST) {
		final String COFINSSN = "49";
		boolean result = CST.equals(COFINSSN);
		return result;
	}

	private boolean cofinsEhDeOutrasOperacoes(String CST) {
		final String COFINSOutrasOperacoes = "99";
		boolean result = CST.equals(COFINSOutrasOperacoes);
		return result;
	}

	/**
	 * These helpers compare exact two-digit strings, so a CST written as 4 instead of 04 matches
	 * none of the sets.
	 */
	private boolean cofinsNaoEhTributado(String CST) {
		final String[] COFINSNaoTributado = { "04", "06", "07", "08", "09" };
		boolean result = Sets.newHashSet(COFINSNaoTributado).contains(CST);
		return result;
	}

	private boolean cofinsEhTributadoQtde(String CST) {
		final String COFINSQtde = "03";
		boolean result = CST.equals(COFINSQtde);
		return result;
	}

	private boolean cofinsEhTributadoAliquota(String CST) {
		final String[] COFINSBaseAliquota = { "01", "02", "05" };
		boolean result = Sets.newHashSet(COFINSBaseAliquota).contains(CST);
		return result;
	}

	private String convPartR() {

		return convertDataset(getItemAtual(), "PISST",
				getDicionario().listaCamposDoDataset("r"));
	}

	/**
	 * Mirrors convPartS for PIS using CST_Q07. CST 01, 02 or 05 gives PISAliq with base and rate,
	 * 03 gives PISQtde, 04 and 06 to 09 give PISNT, 49 gives PISSN and 99 gives PISOutr. Any other
	 * value omits the PIS element.
	 */
	private String convPartQ() {
		String xml = "";
		String cst = getItemAtual().getProperty("CST_Q07");
		if (pisEhTributadoAliquota(cst))
			xml = convertDataset(getItemAtual(), "PISAliq", "CST_Q07",
					"vBC_Q08", "pPIS_Q09");
		if (pisEhTributadoQtde(cst))
			xml = convertDataset(getItemAtual(), "PISQtde", "CST_Q07",
					"qBCProd_Q11", "vAliqProd_Q12");
		if (pisNaoEhTributado(cst))
			xml = convertDataset(getItemAtual(), "PISNT", "CST_Q07");
		if (pisSN(cst))
			xml = convertDataset(getItemAtual(), "PISSN", "CST_Q07");
		if (pisEhDeOutrasOperacoes(cst))
			xml = convertDataset(getItemAtual(), "PISOutr", "CST_Q07",
					"vBC_Q08", "pPIS_Q09", "qBCProd_Q11", "vAliqProd_Q12");

		return xml.isEmpty() ? "" : String.format("<PIS>%s</PIS>", xml);
	}

	private boolean pisSN(String CST) {
		final String[] PISSN = { "49" };
		boolean result = Sets.newHashSet(PISSN).contains(CST);
		return result;
	}

	private boolean pisEhDeOutrasOperacoes(String CST) {
		final String[] PISOutrasOperacoes = { "99" };
		boolean result = Sets.newHashSet(PISOutrasOperacoes).contains(CST);
		return result;
	}

	private boolean pisNaoEhTributado(String CST) {
		final String[] PISNaoTributado = { "04", "06", "07", "08", "09" };
		boolean result = Sets.newHashSet(PISNaoTributado).contains(CST);
		return result;
	}

	private boolean pisEhTributadoQtde(String CST) {
		return CST.equals("03");
	}

	private boolean pisEhTributadoAliquota(String CST) {
		final String[] PISBaseAliquota = { "01", "02", "05" };
		boolean result = Sets.newHashSet(PISBaseAliquota).contains(CST);
		return result;
	}

	/**
	 * Returns the inner ICMS group without its wrapper. A CSOSN_N10 of 900 returns ICMSSN900 with
	 * pICMS_N08, and 102, 300, 400 or 500 returns ICMSSN102 without it; returning here skips the
	 * CST check. For example, CSOSN 400 gives ICMSSN102 with Orig_N06 and CSOSN_N10.
	 */
	private String convICMS() {

		String xml = "";
		String CSOSN = getItemAtual().getProperty("CSOSN_N10");

		// An unknown CSOSN falls back to the CST check below
		if (!CSOSN.isEmpty()) {
			switch (getItemAtual().getProperty("CSOSN_N10")) {
			case "900":
				return convertDataset(getItemAtual(), "ICMSSN900", "Orig_N06",
						"CSOSN_N10", "pICMS_N08");
			case "500":
			case "400":
			case "300":
			case "102":
				return convertDataset(getItemAtual(), "ICMSSN102", "Orig_N06",
						"CSOSN_N10");
			}
		}

		String CST = getItemAtual().getProperty("CST_N07");

		// CST 00, 20 and 90 share ICMS00 with a rate field, while 40, 41, 50 and 60 share ICMS40
		// without one. Any other CST, or an empty one, leaves xml empty, and convPartN then writes
		// no ICMS element.
		if (!CST.isEmpty()) {
			switch (CST) {
			case "90":
			case "20":
			case "00":
				xml = convertDataset(getItemAtual(), "ICMS00", "Orig_N06",
						"CST_N07", "pICMS_N08");
				break;
			case "60":
			case "50":
			case "41":
			case "40":
				xml = convertDataset(getItemAtual(), "ICMS40", "Orig_N06",
						"CST_N07");
				break;
			}

		}
		return xml;
	}

	private String convPartN() {
		String xml = convICMS();
		return xml.isEmpty() ? "" : String.format("<ICMS>%s</ICMS>", xml);
	}

	/**
	 * The prod element is always written; it holds the fields of dataset i followed by any
	 * obsFiscoDet entries for the item.
	 */
	protected final String convPartI() {
		StringBuilder sbXml = new StringBuilder();
		String xML_I = convertFieldParaXML(getItemAtual(), getDicionario()
				.listaCamposDoDataset("i"));
		sbXml.append("<prod>");
		sbXml.append(xML_I);
		sbXml.append(convPartObsFiscoDest());
		sbXml.append("</prod>");
		return sbXml.toString();
	}

	/**
	 * Observation records are read from the current item, not the whole TX2, between the
	 * OBSFISCODET markers. A record whose two fields both convert to empty produces nothing.
	 * Otherwise the converted xCampoDet_I18 goes inside the opening obsFiscoDet tag and
	 * xTextoDet_I19 becomes its content.
	 */
	protected final String convPartObsFiscoDest() {

		TspdConverterBase.Callback cb = new Callback() {
			@Override
			public String convertRecords(TspdProperties props) {

				String campo = "<obsFiscoDet %s>%s</obsFiscoDet>";
				if (convertFieldParaXML(props, "xCampoDet_I18", "xTextoDet_I19")
						.isEmpty())
					return "";

				return String.format(campo,
						convertFieldParaXML(props, "xCampoDet_I18"),
						convertFieldParaXML(props, "xTextoDet_I19"));
			}
		};

		String result = convertParte(getItemAtual(),
				"INCLUIRPARTE=OBSFISCODET",
				"SALVARPARTE=OBSFISCODET", cb);
		return result;
	}

	/**
	 * The delivery section uses the entrega dataset with every field the dictionary lists under g.
	 */
	protected final String convPartG() {
		return convertDataset("entrega",
				getDicionario().listaCamposDoDataset("g"));
	}

	/**
	 * The dest element is always written, and it stays empty when none of the three fields produce
	 * output.
	 */
	protected String convPartE() {
		String campo = "<dest>%s</dest>";
		return String.format(campo,
				convertFieldParaXML("CNPJ_E02", "CPF_E03", "xNome_E04"));
	}

	protected final String convPartC() {
		String campo = "<emit>%s</emit>";
		return String.format(
				campo,
				convertFieldParaXML("CNPJ_C02", "IE_C12", "IM_C13",
						"cRegTribISSQN_C15", "indRatISSQN_C16"));
	}

	protected final String convPartB() {
		return String.format("<ide>%s</ide>",
				convertFieldParaXML("CNPJ_B11", "signAC_B12", "numeroCaixa_B14"));
	}

	/**
	 * The converted version field is placed inside the opening infCFe tag; the closing tags come
	 * from convTagPrincipal.
	 */
	protected final String convPartA() {
		return String.format("<CFe><infCFe %s>",
				convertFieldParaXML("versaoDadosEnt_A03"));
	}

}
