package br.zalbetix.converter;

import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdProperties;

/**
 * Classe responsável por converter TXT para XML para arquivos da versão 008g
 *
 */
public class TspdConverter008g extends TspdConverter008e{

	public TspdConverter008g() {
		setDicionario(new TspdDictionary(TspdVersaoEsquema.pl_008g));
	}
	
	@Override
	protected String convPartL1() {

		String cide = convertDataset(getItemAtual(), "CIDE",
				"qBCProd_LA08", "vAliqProd_LA09","vCIDE_LA10"); 
		
		String encerrante = convertDataset(getItemAtual(), "encerrante",
				"nBico_LA12", "nBomba_LA13", "nTanque_LA14", "vEncIni_LA15", "vEncFin_LA16");

		String comb = convertFieldParaXML(getItemAtual(),
				"cProdANP_LA02", "pMixGN_LA03", "CODIF_LA04", "qTemp_LA05",
				"UFCons_LA06")			
				+ cide
				+ encerrante;
		
		if (!comb.isEmpty()) {
			return String.format("<comb>%s</comb>", comb);
		}
		
		return "";
	}
	
	/**
	 * Realiza a conversão da parte YA, tag <b>pag</b>, atual.
	 * é uma parte repetitiva, serão criadas várias tags <b>pag</b>.
	 * 
	 * @return xml correspondente a tag <b>pag</b>.
	 * 
	 */
	protected String convPartYA(){
		
		
		Callback callback = new Callback() {		
			
			public String convertRecords(TspdProperties dataset) {
				
				String card = "";
				String tPag = dataset.getProperty("tPag_YA02");
				if(!(tPag.equals("01") || tPag.equals("02"))){
					card = convertDataset(dataset, "card", "tpIntegra_YA04a", "CNPJ_YA05", "tBand_YA06", "cAut_YA07");
				}
				
				String pag = convertFieldParaXML(dataset, "tPag_YA02", "vPag_YA03");
			
				if(!pag.isEmpty()){
					return String.format("<pag>%s%s</pag>", pag, card);
				}
				
				return "";
			}
		};

		return convertParte(getTx2(), "INCLUIRPARTE=YA", "SALVARPARTE=YA", callback);
	}
	
	/**
	 * Realiza a conversão da parte Y07, tag <b>dup</b>, atual.
	 * é uma parte repetitiva, serão criadas várias tags <b>dup</b>.
	 * 
	 * @return xml correspondente a tag <b>dup</b>.
	 * 
	 */
	protected String convDuplicata() {

		Callback callback = new Callback() {
			public String convertRecords(TspdProperties dataset) {
				return convertDataset(dataset, "dup", "nDup_Y08", "dVenc_Y09", "vDup_Y10");
			}
		};

		String dup = convertParte(getTx2(), "INCLUIRCOBRANCA", "SALVARCOBRANCA", callback);
		if(dup.isEmpty()) {
			dup = convertParte(getTx2(), "INCLUIRPARTE=DUP", "SALVARPARTE=DUP", callback);
		}
		return dup;
	}

	/**
	 * Realiza a conversão da <b>parte Y</b>
	 * 
	 * @return xml correspondente a tag <b>cobr</b>.
	 * 
	 */
	@Override
	protected String convPartY() {

		String cobr = convertDataset("fat", "nFat_Y03", "vOrig_Y04", "vDesc_Y05", "vLiq_Y06")
				+ convDuplicata();

		if (!cobr.isEmpty()) {
			cobr = String.format("<cobr>%s</cobr>", cobr);
		}
		
		cobr += convPartYA();

		return cobr;
	}
}
