/*
 * Builds an NFe XML document for schema pl_009 from TX2 key/value data by overriding the parent
 * converter's per-group steps. convTagPrincipal concatenates the groups in a fixed order. Each
 * group reads either the whole-record properties (getTx2) or the current item (getItemAtual) and
 * wraps a non-empty result in its element, so empty groups drop out as "". convPartA must run
 * before convPartB, because it computes the access key and writes Id_A03 and cDV_B23 into the
 * shared tx2 properties that the ide group serializes. Repeating blocks such as traceability and
 * payments are cut out between INCLUIRPARTE/SALVARPARTE markers and passed to callbacks.
 */
package br.zalbetix.converter;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.core.TspdProcessadorDeChave;
import br.zalbetix.exceptions.EspdNeverStopParametroInvalidoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

public class TspdConverter009 extends TspdConverter008i1 {

	/**
	 * Every field lookup in convertFieldParaXML goes through this dictionary, so it has to be set
	 * before any conversion runs.
	 */
	public TspdConverter009() {
		super();
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_009));
	}

	@Override
	protected final String convPartB() {
		// Rewrites cNF_B03 in place through TspdUtils.crzo with length 8, so the ide group below
		// serializes the adjusted value rather than the raw input.
		getTx2().setProperty("cNF_B03", TspdUtils.crzo(getTx2().getProperty("cNF_B03"), 8));
		// The reference group from convRef sits between the two field runs, so the order of the
		// two lists decides where it lands inside ide.
		return String.format("<ide>%s%s%s</ide>",
				convertFieldParaXML("cUF_B02", "cNF_B03", "natOp_B04", "mod_B06", "serie_B07", "nNF_B08", "dhEmi_B09", "tpNF_B11", "idDest_B11a", "cMunFG_B12"),
				convRef(),
				convertFieldParaXML("tpImp_B21", "tpEmis_B22", "cDV_B23", "tpAmb_B24", "finNFe_B25", "indFinal_B25a", "indPres_B25b", "procEmi_B26", "verProc_B27", "dhCont_B28", "xJust_B29"));
	}

	@Override
	protected final String convPartI() {
		// The item's own fields come from the dictionary's field list for dataset "i", followed by
		// the subgroups in the order the schema expects them inside prod.
		String retorno = convertFieldParaXML(getItemAtual(), getDicionario().listaCamposDoDataset("i"))
				+ convPartDI()
				+ convDetExport()
				+ ConvPartI80()
				+ convPartJ()
				+ convPartK()
				+ convPartL()
				+ convPartL1();

		return String.format("<prod>%s</prod>", retorno);
	}

	/**
	 * Scans only the current item's content, so each I80 block in that item becomes one rastro
	 * element, and a block with no visible fields adds nothing.
	 */
	protected String ConvPartI80() {
		Callback callback = new Callback()
		{
			@Override
			public String convertRecords(TspdProperties item) {
				String retorno;
				retorno = convertFieldParaXML(item, getDicionario().listaCamposDoDataset("I80"));
				if(!retorno.isEmpty())
				{
					retorno = String.format("<rastro>%s</rastro>",
										    retorno);

				}
				return retorno;
			}
		};

		return convertParte(getItemAtual(), "INCLUIRPARTE=I80", "SALVARPARTE=I80", callback);
	}

	@Override
	protected final String convPartL1(){
		// CIDE and encerrante are built as separate subgroups that drop out when empty; comb is
		// emitted if any ANP field or either subgroup produced output.
		String CIDE = convertDataset(getItemAtual(), "CIDE", "qBCProd_LA08", "vAliqProd_LA09", "vCIDE_LA10");
		String encerrante= convertDataset(getItemAtual(), "encerrante"
				, "nBico_LA12", "nBomba_LA13", "nTanque_LA14", "vEncIni_LA15", "vEncFin_LA16");
		String tmp = convertFieldParaXML(getItemAtual(), "cProdANP_LA02", "descANP_LA03"
				,"pGLP_LA03a","pGNn_LA03b","pGNi_LA03c","vPart_LA03d"
				,"CODIF_LA04","qTemp_LA05", "UFCons_LA06")+CIDE+encerrante;
		if(!tmp.isEmpty()) {
			return String.format("<comb>%s</comb>", tmp);
		}
		return "";
	}

	@Override
	protected String convAutXML() {
		// Reads from the whole record (getTx2), not the current item, using the dictionary's field
		// list for autXML.
		return convertDataset("autXML", getDicionario().listaCamposDoDataset("autXML"));
	}

	@Override
	protected String convICMS() {
		String[] camposModificado = new String[0];
		String cso = getItemAtual().getProperty("CSOSN_N12a");

		// A present CSOSN selects the Simples Nacional path and the CST branches below are never
		// reached.
		if(!cso.isEmpty())
		{
			// A CSOSN not listed here leaves camposModificado empty, and convertDataset with no
			// fields returns "", so such an item gets no ICMS group at all.
			switch(cso)
			{
				case "101": camposModificado = new String[] {"orig_N11", "CSOSN_N12a", "pCredSN_N29", "vCredICMSSN_N30"}; break;
				case "102":
				case "103":
				case "300":
				case "400": camposModificado = new String[] {"orig_N11", "CSOSN_N12a"}; break;
				case "201": camposModificado = new String[] {"orig_N11", "CSOSN_N12a", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vBCFCPST_N23a", "pFCPST_N23b", "vFCPST_N23d", "pCredSN_N29", "vCredICMSSN_N30"}; break;
				case "202":
				case "203": camposModificado = new String[] {"orig_N11", "CSOSN_N12a", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vBCFCPST_N23a", "pFCPST_N23b", "vFCPST_N23d"}; break;
				case "500": camposModificado = new String[] {"orig_N11", "CSOSN_N12a", "vBCSTRet_N26" , "pST_N26a", "vICMSSTRet_N27", "vBCFCPSTRet_N27a", "pFCPSTRet_N27b", "vFCPSTRet_N27d", "pRedBCEfet_N34", "vBCEfet_N35", "pICMSEfet_N36", "vICMSEfet_N37"}; break;
				case "900": camposModificado = new String[] {"orig_N11", "CSOSN_N12a","modBC_N13", "vBC_N15", "pRedBC_N14", "pICMS_N16", "vICMS_N17", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20", "vBCST_N21", "pICMSST_N22", "vICMSST_N23", "vBCFCPST_N23a", "pFCPST_N23b", "vFCPST_N23d", "pCredSN_N29", "vCredICMSSN_N30"}; break;
			}
			
			return convertDataset(getItemAtual(), ICMSSN.get(cso), camposModificado);
		}

		// Partilha is tested before substitution, so when both hold, ICMSPart wins.
		if (icmsPartilha()) {
			return convertDataset(getItemAtual(), "ICMSPart", "orig_N11", "CST_N12", "modBC_N13", "vBC_N15",
					"pRedBC_N14", "pICMS_N16", "vICMS_N17", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20",
					"vBCST_N21", "pICMSST_N22", "vICMSST_N23", "pBCOp_N25", "UFST_N24");
		} else if (icmsSubstitutoTributario()) {
			return convertDataset(getItemAtual(), "ICMSST", "orig_N11", "CST_N12", "vBCSTRet_N26",
					"pST_N26a", "vICMSSTRet_N27", "vBCFCPSTRet_N27a", "pFCPSTRet_N27b", "vFCPSTRet_N27d",
					"vBCSTDest_N31", "vICMSSTDest_N32", "pRedBCEfet_N34", "vBCEfet_N35", "pICMSEfet_N36", "vICMSEfet_N37");
		} else {
			String cst = getItemAtual().getProperty("CST_N12");
			if (!cst.isEmpty()) {
				// getCamposICMS throws for an unrecognised CST, so a bad CST aborts the conversion
				// instead of silently omitting the group.
				return convertDataset(getItemAtual(), ICMS.get(cst), getCamposICMS(cst));
			} else {
				return "";
			}
		}
	}

	@Override
	protected String[] getCamposICMS(String cst) {
		// Maps a CST to the ordered fields of its ICMS group; for example "41" shares the
		// five-field list of "40" and "50". Any other code, including "", throws.
		switch (cst) {
		case "00": return new String[] {"orig_N11","CST_N12","modBC_N13","vBC_N15","pICMS_N16","vICMS_N17", "pFCP_N17b", "vFCP_N17c"};
		case "10": return new String[] {"orig_N11","CST_N12","modBC_N13","vBC_N15","pICMS_N16","vICMS_N17", "vBCFCP_N17a", "pFCP_N17b", "vFCP_N17c", "modBCST_N18","pMVAST_N19","pRedBCST_N20","vBCST_N21","pICMSST_N22","vICMSST_N23","vBCFCPST_N23a","pFCPST_N23b","vFCPST_N23d"};
		case "20": return new String[] {"orig_N11","CST_N12","modBC_N13","pRedBC_N14","vBC_N15","pICMS_N16","vICMS_N17", "vBCFCP_N17a", "pFCP_N17b", "vFCP_N17c", "vICMSDeson_N28a", "motDesICMS_N28"};
		case "30": return new String[] {"orig_N11","CST_N12","modBCST_N18","pMVAST_N19","pRedBCST_N20","vBCST_N21","pICMSST_N22","vICMSST_N23","vBCFCPST_N23a","pFCPST_N23b","vFCPST_N23d", "vICMSDeson_N28a", "motDesICMS_N28"};
		case "40":
		case "41":
		case "50": return new String[] {"orig_N11","CST_N12","vICMS_N17", "vICMSDeson_N28a", "motDesICMS_N28"};
		case "51": return new String[] {"orig_N11","CST_N12","modBC_N13","pRedBC_N14","vBC_N15","pICMS_N16","vICMSOp_N16a","pDif_N16b","vICMSDif_N16c","vICMS_N17", "vBCFCP_N17a", "pFCP_N17b", "vFCP_N17c"};
		case "60": return new String[] {"orig_N11","CST_N12","vBCSTRet_N26","pST_N26a","vICMSSTRet_N27", "vBCFCPST_N23a", "vBCFCPSTRet_N27a", "pFCPSTRet_N27b", "vFCPSTRet_N27d", "pRedBCEfet_N34", "vBCEfet_N35", "pICMSEfet_N36", "vICMSEfet_N37"};
		case "70": return new String[] {"orig_N11","CST_N12","modBC_N13","pRedBC_N14","vBC_N15","pICMS_N16","vICMS_N17", "vBCFCP_N17a", "pFCP_N17b", "vFCP_N17c", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20","vBCST_N21","pICMSST_N22","vICMSST_N23","vBCFCPST_N23a","pFCPST_N23b","vFCPST_N23d", "vICMSDeson_N28a", "motDesICMS_N28"};
		case "90": return new String[] {"orig_N11","CST_N12","modBC_N13","vBC_N15","pRedBC_N14","pICMS_N16","vICMS_N17", "vBCFCP_N17a", "pFCP_N17b", "vFCP_N17c", "modBCST_N18", "pMVAST_N19", "pRedBCST_N20","vBCST_N21","pICMSST_N22","vICMSST_N23","vBCFCPST_N23a","pFCPST_N23b","vFCPST_N23d", "vICMSDeson_N28a", "motDesICMS_N28"};
		default:
			throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.CAMPO_CST_N12_INVALIDO, "TspdConverter009");
	}	}

	@Override
	protected String convPartM() {
		// The ICMSUFDest group is read from getTx2() through the two-argument convertDataset, not
		// from the current item as the other per-item fields are.
		return convertFieldParaXML(getItemAtual(), "vTotTrib_M02") + convPartN() + convPartO() + convPartP() + convPartU() + convPartQ() + convPartR() + convPartS() + convPartT()
				+ convertDataset("ICMSUFDest"
										, "vBCUFDest_NA03"
										, "vBCFCPUFDest_NA04"
										, "pFCPUFDest_NA05"
										, "pICMSUFDest_NA07"
										, "pICMSInter_NA09"
										, "pICMSInterPart_NA11"
										, "vFCPUFDest_NA13"
										, "vICMSUFDest_NA15"
										, "vICMSUFRemet_NA17");
	}

	@Override
	protected String convPartW() {
		// ICMSTot is always emitted, even when empty, because the format wraps it unconditionally;
		// ISSQNtot and retTrib drop out when none of their fields produce output.
		String retorno = String.format("<total><ICMSTot>%s</ICMSTot>%s%s</total>",
				convertFieldParaXML("vBC_W03", "vICMS_W04", "vICMSDeson_W04a", "vFCPUFDest_W04c",
						"vICMSUFDest_W04e", "vICMSUFRemet_W04g", "vFCP_W04h", "vBCST_W05", "vST_W06",
						"vFCPST_W06a", "vFCPSTRet_W06b", "vProd_W07", "vFrete_W08", "vSeg_W09",
						"vDesc_W10", "vII_W11", "vIPI_W12", "vIPIDevol_W12a", "vPIS_W13", "vCOFINS_W14",
						"vOutro_W15", "vNF_W16", "vTotTrib_W16a"),
				convertDataset("ISSQNtot", "vServ_W18", "vBC_W19", "vISS_W20", "vPIS_W21",
						"vCOFINS_W22", "dCompet_W22a", "vDeducao_W22b", "vOutro_W22c",
						"vDescIncond_W22d", "vDescCond_W22e", "vISSRet_W22f", "cRegTrib_W22g"),
				convertDataset("retTrib", "vRetPIS_W24", "vRetCOFINS_W25", "vRetCSLL_W26",
						"vBCIRRF_W27", "vIRRF_W28", "vBCRetPrev_W29", "vRetPrev_W30"));

		return retorno;
	}

	@Override

	protected String convPartYA() {
		Callback callback = new Callback() {

			@Override
			public String convertRecords(TspdProperties properties) {
				String card = "";
				String tPag = properties.getProperty("tPag_YA02");

				// O grupo card só é gerado quando tPag for diferente de 01 e 02
				if (!(tPag.equals("01") || tPag.equals("02"))) {
					// Example: tPag "03" with CNPJ_YA05 set yields detPag followed by card; with
					// tPag "01" the card fields are ignored even if filled.
					card = convertDataset(properties, "card", "tpIntegra_YA04a", "CNPJ_YA05",
							"tBand_YA06", "cAut_YA07");
				}
				String dados = convertFieldParaXML(properties,
						"indPag_YA01b", "tPag_YA02", "vPag_YA03");

				// A block whose indPag, tPag and vPag produce nothing is dropped entirely, card
				// included.
				if (!dados.isEmpty()) {
					return String.format("<detPag>%s%s</detPag>", dados, card);
				}
				return "";
			}
		};

		// Searches the whole record for YA blocks, one detPag per block, in input order.
		return convertParte(getTx2(), "INCLUIRPARTE=YA", "SALVARPARTE=YA", callback);
	}

	@Override
	protected final String convTagPrincipal() {
		// The infNFe opening tag comes from convPartA and is closed here by hand; infNFeSupl from
		// convPartZX follows after it, outside infNFe.
		return convPartA() +
				convPartB() +
				convPartC() +
				convPartD() +
				convPartE() +
				convPartF() +
				convPartG() +
				convAutXML() +
				convPartItens() +
				convPartW() +
				convPartX() +
				convPartY() +
				convPartZ() +
				ConvPartZD() +
				"</infNFe>" +
				convPartZX();

	}

	protected final String ConvPartZD() {
		String retorno = convertFieldParaXML("CNPJ_ZD02", "xContato_ZD04", "email_ZD05", "fone_ZD06", "idCSRT_ZD08", "hashCSRT_ZD09");
		// Falls back to the configured technical contact only when no ZD field is present. The
		// fallback writes just the four contact tags and no CSRT fields.
		if (retorno.isEmpty() && TspdConfigNeverStop.isResponsavelTecnicoAtivo()) {
			retorno = String.format("<CNPJ>%s</CNPJ><xContato>%s</xContato><email>%s</email><fone>%s</fone>",
					TspdConfigNeverStop.getResponsavelTecnicoCnpj(), TspdConfigNeverStop.getResponsavelTecnicoContato(),
					TspdConfigNeverStop.getResponsavelTecnicoEmail(), TspdConfigNeverStop.getResponsavelTecnicoFone());
		}
		if (!retorno.isEmpty()) {
			retorno = String.format("<infRespTec>%s</infRespTec>", retorno);
		}

		return retorno;
	}

	protected final String convPartZX() {
		String retorno = convertDataset("ZX", "qrCode_ZX02", "urlChave_ZX03");
		if (!retorno.isEmpty()) {
			retorno = String.format("<infNFeSupl>%s</infNFeSupl>", retorno);
		}

		return retorno;
	}

	@Override
	protected final String convPartA() {
		/*
		 ID: Chave de acesso da NFe, precedida do literal
		 “NFe”.
		 */

		String Id_A03 = String.format("NFe%s", TspdProcessadorDeChave.calculaChave(getTx2()));

		// Stored back into tx2 so that convPartB, called next, serializes this check digit, and so
		// that the Id attribute below can be read like any other field.
		getTx2().setProperty("cDV_B23", getDvFromId(Id_A03));
		getTx2().setProperty("Id_A03", Id_A03);

		// Both fields are expected to be attribute nodes in the dictionary, which render as
		// name="value"; the spaces in the format separate them.
		return String.format("<infNFe %s %s>",
				convertFieldParaXML("Id_A03"),
				convertFieldParaXML("versao_A02"));
	}

	@Override
	protected String convPartY() {
		String retorno = convertDataset("fat", "nFat_Y03", "vOrig_Y04", "vDesc_Y05",
				"vLiq_Y06") + convDuplicata();

		if (!retorno.isEmpty()) {
			retorno = String.format("<cobr>%s</cobr>", retorno);
		}

		// The pag element is always emitted. Repeated YA blocks are preferred, the flat YA fields
		// are the fallback, and vTroco is appended after the detPag content.
		String vTroco_YA09 = convertFieldParaXML("vTroco_YA09");
		String tmp = convPartYA();

		if(tmp.isEmpty()) {
			tmp = convertePartePagamento();
		}
		if(!vTroco_YA09.isEmpty()) {
			tmp += vTroco_YA09;
		}

		return retorno.concat("<pag>" + tmp.trim() + "</pag>");
	}



	/**
	 * Unlike the YA callback, this always returns a detPag wrapper, even an empty one, and adds
	 * card whenever any card field is set, whatever the tPag value.
	 */
	private String convertePartePagamento() {
		String detPag = convertFieldParaXML("indPag_YA01b", "tPag_YA02", "vPag_YA03");
		String card = convertFieldParaXML( "tpIntegra_YA04a", "CNPJ_YA05", "tBand_YA06",
				"cAut_YA07");

		if(!card.isEmpty()) {
			String stringCard = "<card>" +
					card +
					"</card>";
			return "<detPag>" +
					detPag +
					stringCard +
					"</detPag>";
		}else {
			return "<detPag>" + detPag + "</detPag>";
		}



	}

	@Override
	protected final String convPartK(){
		// The med fields are read from getTx2(), not the current item, and med is omitted when
		// none is present.
		String tmp = convertFieldParaXML("cProdANVISA_K01a", "xMotivoIsencao_K01b", "vPMC_K06");
		if(!tmp.isEmpty()) {
			return String.format("<med>%s</med>", tmp);
		}
		return tmp;
	}
}
