/*
 * Converts TXT to XML for the 007a layout on top of the NFC-e base converter, overriding only the
 * item tax part M and the totals part W.
 */
package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;

/**
 * Classe responsável por converter TXT para XML para arquivos da versao 007a 
 *
 */
public class TspdConverter007a extends TspdConverterNFCeBase {

	public TspdConverter007a() {
		// Selects the 007a dictionary; constructors of subclasses run after this one and replace
		// it with their own.
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_007a));
	}
	
	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFeBase#convPartM()
	 */
	@Override
	protected String convPartM() {

		// The current item's total tax field is emitted first, ahead of everything the inherited
		// part M builds.
		return convertFieldParaXML(getItemAtual(), "vTotTrib_M02")
				+
				super.convPartM();
	}
	
	/* (non-Javadoc)
	 * @see br.zalbetix.converter.TspdConverterNFCeBase#convPartW()
	 */
	@Override
	protected String convPartW() {
		// The ICMSTot wrapper is always emitted, even with no values, and here ends with
		// vTotTrib_W16a; ISSQNtot and retTrib are built as named datasets.
		return String.format("<total><ICMSTot>%s</ICMSTot>%s%s</total>",
				convertFieldParaXML("vBC_W03", "vICMS_W04", "vBCST_W05",
						"vST_W06", "vProd_W07", "vFrete_W08", "vSeg_W09",
						"vDesc_W10", "vII_W11", "vIPI_W12", "vPIS_W13",
						"vCOFINS_W14", "vOutro_W15", "vNF_W16", "vTotTrib_W16a"),
				convertDataset("ISSQNtot", "vServ_W18", "vBC_W19", "vISS_W20", "vPIS_W21", "vCOFINS_W22"),
				convertDataset("retTrib", "vRetPIS_W24", "vRetCOFINS_W25", "vRetCSLL_W26", "vBCIRRF_W27", "vIRRF_W28", "vBCRetPrev_W29", "vRetPrev_W30"));
	}
}
