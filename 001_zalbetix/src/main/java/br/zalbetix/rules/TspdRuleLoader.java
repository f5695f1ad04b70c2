/*
 * Picks and runs the rules for a schema version. executaRegras logs, lets carregaRegras rebuild
 * the static regras list for that version, then runs each active rule in list order against the
 * XML, stopping at the first exception. Each version from pl_008a to pl_008f gets a list holding
 * only b28_20.
 */
package br.zalbetix.rules;

import br.zalbetix.exceptions.EspdNeverStopRuleException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;

public abstract class TspdRuleLoader {
	
	private static String className = TspdRuleLoader.class.getSimpleName();
	/**
	 * Shared by all calls; each known version replaces it with a fresh list, and it stays null
	 * until the first such load.
	 */
	private static TspdRuleList regras;
	
	private static void carregaRegrasPL008a(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008a);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegrasPL008b(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008b);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegrasPL008c(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008c);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegrasPL008d(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008d);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegrasPL008e(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008e);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegrasPL008f(){
		regras = new TspdRuleList(TspdVersaoEsquema.pl_008f);
		regras.getRegras().add(TspdRuleCreator.b28_20);
	}
	
	private static void carregaRegras(TspdVersaoEsquema versaoEsquema){
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CARREGANDO_REGRAS, versaoEsquema.toString());
		try{
			switch(versaoEsquema){
			case pl_008a:
				carregaRegrasPL008a();
				break;
			case pl_008b:
				carregaRegrasPL008b();
				break;
			case pl_008c:
				carregaRegrasPL008c();
				break;
			case pl_008d:
				carregaRegrasPL008d();
				break;
			case pl_008e:
				carregaRegrasPL008e();
				break;
			case pl_008f:
				carregaRegrasPL008f();
				break;
			// An unknown version only logs and leaves regras as it was, so executaRegras then runs
			// the list from an earlier call, or runs nothing if none was ever loaded.
			default:
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VERSAOESQUEMA_NAOPOSSUI_REGRAS, versaoEsquema.toString());
				break;
			}
		}catch(Exception e){
			throw new EspdNeverStopRuleException(TspdConstMessages.ERRO_REGRAS_CARREGARREGRAS, className, e.getMessage());
		}
	}
	
	private static void executaValidacoes(TspdRuleList regra, String xml){
		for(int index = 0; index < regra.getRegras().size(); index++){
			// Inactive rules are skipped before any logging.
			if(!regra.getRegras().get(index).isAtivo()) continue;
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_EXECUTANDO_REGRA, regra.getRegras().get(index).getNome());
			try{
				regra.getRegras().get(index).executa(xml);
			}
			catch(EspdNeverStopRuleException e){
				throw e;
			}
			catch(Exception e){
				throw new EspdNeverStopRuleException(TspdConstMessages.ERRO_REGRAS_EXECUTARVALIDACOES, className, e.getMessage());
			}
		}
	}
	
	public static void executaRegras(String xml, TspdVersaoEsquema versaoEsquema){
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_INICIANDO_REGRAS);
		carregaRegras(versaoEsquema);
		if(regras != null){
			executaValidacoes(regras, xml);
		}
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_FINALIZANDO_REGRAS);
	}
}
