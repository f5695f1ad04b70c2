/*
 * Converts TXT to XML for the 008a layout by overriding section builders of the 007a converter.
 * Each section method returns an XML fragment built from dictionary field names, often leaving out
 * its wrapper tag when the content is empty, and convTagPrincipal joins them in a fixed order.
 * Repeatable groups such as autXML, detExport and exportInd go through convertParte with a marker
 * pair and a Callback that renders each record set. Item builders read the current item from
 * getItemAtual, and getCamposICMS picks the ICMS field list by CST.
 */
package br.zalbetix.converter;

import br.zalbetix.exceptions.EspdNeverStopParametroInvalidoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdProperties;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008a 
 *
 */
public class TspdConverter008a extends TspdConverter007a {

	public TspdConverter008a() {
		// Java runs the 007a constructor first, so its dictionary is set and then replaced by this
		// one; field lists such as "i", "detExport" and "autXML" are read from it.
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008a));
	}
	
	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convTagPrincipal()
	 */
	@Override
	protected String convTagPrincipal() {
		// Section order here is the output order; autXML sits between part G and the items, and
		// only the closing infNFe tag is appended at this level.
		return convPartA()
			+ convPartB()
			+ convPartC()
			+ convPartD()
			+ convPartE()
			+ convPartF()
			+ convPartG()
			+ convAutXML()
			+ convPartItens()
			+ convPartW()
			+ convPartX()
			+ convPartY()
			+ convPartZ()
			+ "</infNFe>";
	}

	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convPartE()
	 */
	@Override
	protected final String convPartE() {
		
		String enderDest = convertFieldParaXML("xLgr_E06", "nro_E07", "xCpl_E08", 
				"xBairro_E09", "cMun_E10", "xMun_E11", "UF_E12", "CEP_E13",
				"cPais_E14", "xPais_E15", "fone_E16");
		if(!enderDest.isEmpty()) {
			enderDest = String.format("<enderDest>%s</enderDest>", enderDest);
		}
		
		String dest = convertFieldParaXML("CNPJ_E02", "CPF_E03", "idEstrangeiro_E03a", "xNome_E04");
		// With no identification text (whitespace counts as none) and no address, the whole dest
		// group is dropped, including indIEDest, IE and email.
		if(dest.trim().isEmpty() && enderDest.isEmpty()) {
			return  "";
		}
		
		// Otherwise the order is identification, enderDest, then the IE and contact fields, so
		// dest is emitted even when only the address is present.
		dest += enderDest +
				convertFieldParaXML("indIEDest_E16a", "IE_E17", "ISUF_E18", "IM_E18a", "email_E19");
		
		return String.format("<dest>%s</dest>", dest);
	}
	
	/**
	 * Realiza a conversão da <b>parte ZA</b>.
	 */
	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convExporta()
	 */
	@Override
	protected final String convExporta() {
		return convertDataset("exporta", "UFSaidaPais_ZA02", "xLocExporta_ZA03", "xLocDespacho_ZA04");
	}
	
	/**
	 * Realiza a conversão da <b>parte I</b>.
	 *
	 */
	@Override
	protected String convPartI() {
		// prod holds the dictionary's "i" fields for the current item, then import declarations,
		// export details, order and FCI fields, and the J, K, L and L1 groups; the prod wrapper is
		// always emitted.
		String prod = convertFieldParaXML(getItemAtual(), getDicionario().listaCamposDoDataset("i"))
				+ convPartDI()
				+ convDetExport()
				+ convertFieldParaXML(getItemAtual(), "xPed_I30", "nItemPed_I31", "nFCI_I70")
				+ convPartJ()
				+ convPartK()
				+ convPartL()
				+ convPartL1();
		
		return String.format("<prod>%s</prod>", prod);	
	}

	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convPartL1()
	 */
	@Override
	protected String convPartL1() {

		// CIDE is built first so it can be nested at the end of comb.
		String cide = convertDataset(getItemAtual(), "CIDE",
				"qBCProd_L106","vAliqProd_L107","vCIDE_L108"); 

		String comb = convertFieldParaXML(getItemAtual(),
				"cProdANP_L102", "pMixGN_L102a", "CODIF_L103", "qTemp_L104",
				"UFCons_L120")			
				+ cide;
		
		// comb is omitted only when both the fuel fields and CIDE yield nothing.
		if (!comb.isEmpty()) {
			return String.format("<comb>%s</comb>", comb);
		}
		
		return "";
	}
	
	/**
	 * Retorna a lista de campos de imposto de acordo com o CST.
	 *
	 * @param cst Código de Situação Tributária
	 * @return {@code String[]} contendo o nome dos campos
	 */
	@Override
	protected String[] getCamposICMS(String cst) {
		// A null cst throws NullPointerException from the string switch; each listed CST maps to
		// its own field list, e.g. "10" is the "00" list plus the ST fields N18 to N23.
		switch (cst) {
		case "00":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pICMS_N16", "vICMS_N17" };

		case "10":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pICMS_N16", "vICMS_N17", "modBCST_N18", "pMVAST_N19",
					"pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23" };

		case "20":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16", "vICMS_N17", "vICMSDeson_N27a", "motDesICMS_N28" };

		case "30":
			return new String[] { "orig_N11", "CST_N12", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vICMSDeson_N27a" , "motDesICMS_N28"};

		// CSTs 40, 41 and 50 share one list.
		case "40":
		case "41":
		case "50":
			return new String[] { "orig_N11", "CST_N12", "vICMS_N17", "vICMSDeson_N27a", "motDesICMS_N28" };

		case "51":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16", "vICMSOp_N16a", "pDif_N16b", "vICMSDif_N16c", "vICMS_N17" };

		case "60":
			return new String[] { "orig_N11", "CST_N12", "vBCSTRet_N26", "vICMSSTRet_N27" };

		case "70":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "pRedBC_N14", "vBC_N15", "pICMS_N16", "vICMS_N17", "modBCST_N18",
					"pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vICMSDeson_N27a", "motDesICMS_N28" };

		case "90":
			return new String[] { "orig_N11", "CST_N12", "modBC_N13", "vBC_N15", "pRedBC_N14", "pICMS_N16", "vICMS_N17", "modBCST_N18",
					"pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vICMSDeson_N27a", "motDesICMS_N28" };

		default:
			/* Seja o CST inválido ou um CSOSN... */
			throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.CAMPO_CST_N12_INVALIDO,
					"TspdConverter008a");

		}
	}
	
	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convPartW()
	 */
	@Override
	protected String convPartW() {

		// Compared with 007a, ICMSTot adds vICMSDeson_W04a and ISSQNtot adds the W22a to W22g
		// fields; ICMSTot is wrapped even when empty.
		return String.format("<total><ICMSTot>%s</ICMSTot>%s%s</total>",
				convertFieldParaXML("vBC_W03", "vICMS_W04", "vICMSDeson_W04a",
						"vBCST_W05", "vST_W06", "vProd_W07", "vFrete_W08",
						"vSeg_W09", "vDesc_W10", "vII_W11", "vIPI_W12",
						"vPIS_W13", "vCOFINS_W14", "vOutro_W15", "vNF_W16",
						"vTotTrib_W16a"),
				convertDataset("ISSQNtot", "vServ_W18", "vBC_W19", "vISS_W20",
						"vPIS_W21", "vCOFINS_W22", "dCompet_W22a", "vDeducao_W22b", 
						"vOutro_W22c", "vDescIncond_W22d", "vDescCond_W22e", "vISSRet_W22f", 
						"cRegTrib_W22g"),
				convertDataset("retTrib", "vRetPIS_W24", "vRetCOFINS_W25",
						"vRetCSLL_W26", "vBCIRRF_W27", "vIRRF_W28",
						"vBCRetPrev_W29", "vRetPrev_W30"));
	}

	/**
	 * Realiza a conversão da <b>tag detExport</b> da <b>parte I</b>.
	 */
	protected String convDetExport() {
		// The callback receives each record set from convertParte and emits detExport only when
		// its dictionary fields yield text, nesting exportInd inside it, so exportInd never
		// appears on its own.
		Callback callback = new Callback() {
			@Override
			public String convertRecords(TspdProperties records) {
				String detExport = convertFieldParaXML(records, getDicionario()
						.listaCamposDoDataset("detExport"));
				if (!detExport.isEmpty()) {
					return String.format("<detExport>%s%s</detExport>", detExport,
							convExportInd());
				}
				return "";
			}
		};

		// convertParte gets the tx2 source, this part's marker pair and the callback.
		return convertParte(getTx2(), "INCLUIRPARTE=DETEXPORT",
				"SALVARPARTE=DETEXPORT", callback);
	}
	
	/**
	 * Realiza a conversão da tag <b>exportInd</b> da tag <b>detExport</b>, da <b>parte I</b>.
	 * 
	 * @return xml correspondente ao tag <b>exportInd</b>.
	 */
	protected String convExportInd(){

		TspdConverterBase.Callback callback = new Callback(){

			@Override
			public String convertRecords(TspdProperties dataset) {
				
				return convertDataset(dataset, "exportInd", getDicionario().listaCamposDoDataset("exportInd"));
			}
		};

		return convertParte(getTx2(), "INCLUIRPARTE=EXPORTIND", "SALVARPARTE=EXPORTIND", callback);
	}
	
	/**
	 * Realiza a conversão do grupo de campos
	 * relacionado a tag <b>autXML</b>.
	 * 
	 * @return xml correspondente a tag <b>autXML</b>.
	 */
	protected String convAutXML() {

		Callback callback = new Callback() {

			@Override
			public String convertRecords(TspdProperties dataset) {
				
				return convertDataset(dataset, "autXML", getDicionario().listaCamposDoDataset("autXML"));
			}
		};

		// autXML follows the same convertParte pattern with its own marker pair.
		return convertParte(getTx2(), "INCLUIRPARTE=AUTXML", "SALVARPARTE=AUTXML", callback);
	}
}
