/*
 * Holds date and contingency checks as shared static TspdRule instances whose executa reads tags
 * from an XML string and rejects by throwing EspdNeverStopRuleException with a constant message.
 * Returning normally means the rule accepted the document. Date rules compare calendar days
 * through TspdUtils.differenceBetweenDays first and compare milliseconds, with a 250000 ms
 * tolerance, only when that difference is 0.
 */
package br.zalbetix.rules;

import br.zalbetix.exceptions.EspdNeverStopRuleException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdUtils;

import java.util.Date;

public abstract class TspdRuleCreator {

	private static final String className = TspdRuleCreator.class.getSimpleName();
	
	public static TspdRule b09_10 = new TspdRule(true, "B09-10", "Rejeição: Data-Hora de Emissão posterior ao horário de recebimento", 703){
		protected void executa(String xml){
			Date dataAtual = new Date();
			Date dhEmi = TspdUtils.xmlDateToDate(TspdUtils.getValueTag(xml, "dhEmi"));
			
			// Same day: diff is now minus dhEmi, so an emission 300 s ahead gives -300000, below
			// -250000, and is rejected with 703, while 200 s ahead gives -200000 and passes.
			if(TspdUtils.differenceBetweenDays(dataAtual, dhEmi) == 0){
				Long diff = dataAtual.getTime() - dhEmi.getTime();
				if(diff < -250000)
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_703, className, "");
			}
			else if(TspdUtils.differenceBetweenDays(dataAtual, dhEmi) < 0){
				throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_703, className, "");
			}else{
				throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_704, className, "");
			}
		}
	};
	
	public static TspdRule b09_40 = new TspdRule(true, "B09-40", "Rejeição: NFC-e com Data-Hora de emissão atrasada", 704){
		protected void executa(String xml){
			Date dataAtual = new Date();
			Date dhEmi = TspdUtils.xmlDateToDate(TspdUtils.getValueTag(xml, "dhEmi"));
			
			if(TspdUtils.differenceBetweenDays(dataAtual, dhEmi) == 0){
				Long diff = dataAtual.getTime() - dhEmi.getTime();
				// Mirror of b09_10: an emission 300 s behind now gives 300000, above 250000, and
				// is rejected with 704; a positive day difference also gives 704, a negative one
				// 703.
				if(diff > 250000)
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_704, className, "");
			}
			else if(TspdUtils.differenceBetweenDays(dataAtual, dhEmi) > 0){
				throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_704, className, "");
			}else{
				throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_703, className, "");
			}
		}
	};
	
	public static TspdRule b28_20 = new TspdRule(true, "B28-20", "Rejeição: A Justificativa de entrada em contingência deve ser informada", 557){
		protected void executa(String xml){
			// Runs only when isEntradaContingencia is true; xJust and dhCont must both be
			// non-empty.
			if(TspdUtils.isEntradaContingencia(xml)){
				String xJust = TspdUtils.getValueTag(xml, "xJust");
				String dhCont = TspdUtils.getValueTag(xml, "dhCont");
				
				if(xJust.isEmpty() || dhCont.isEmpty())
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_557, className, "");
			}
		}
	};
	
	public static TspdRule b28_30 = new TspdRule(true, "B28-30", "Rejeição: Data de entrada em contingência posterior a data de recebimento", 558){
		protected void executa(String xml){
			if(TspdUtils.isEntradaContingencia(xml)){
				Date dataAtual = new Date();
				Date dhCont = TspdUtils.xmlDateToDate(TspdUtils.getValueTag(xml, "dhCont"));
				
				// Same tolerance logic as b09_10 on dhCont: more than 250000 ms ahead, or a
				// negative day difference, gives 558, a positive one 569.
				if(TspdUtils.differenceBetweenDays(dataAtual, dhCont) == 0){
					Long diff = dataAtual.getTime() - dhCont.getTime();		
					if(diff < -250000)
						throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_558, className, "");
				}
				else if(TspdUtils.differenceBetweenDays(dataAtual, dhCont) < 0){
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_558, className, "");
				}else{
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_569, className, "");
				}
			}
		}
	};
	
	public static TspdRule b28_40 = new TspdRule(true, "B28-40", "Rejeição: Data de entrada em contingência muito atrasada", 569){
		protected void executa(String xml){
			if(TspdUtils.isEntradaContingencia(xml)){
				Date dataAtual = new Date();
				Date dhCont = TspdUtils.xmlDateToDate(TspdUtils.getValueTag(xml, "dhCont"));
				
				// Mirror of b28_30 for a late dhCont: over 250000 ms behind, or a positive day
				// difference, gives 569; a negative one gives 558.
				if(TspdUtils.differenceBetweenDays(dataAtual, dhCont) == 0){
					Long diff = dataAtual.getTime() - dhCont.getTime();		
					if(diff > 250000)
						throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_569, className, "");
				}
				else if(TspdUtils.differenceBetweenDays(dataAtual, dhCont) > 0){
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_569, className, "");
				}else{
					throw new EspdNeverStopRuleException(TspdConstMessages.REJEICAO_558, className, "");
				}
			}
		}
	};
	
}
