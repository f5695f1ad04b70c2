/*
 * Pairs a schema version with the ordered, mutable list of rules to run for it; the list starts
 * empty and getRegras returns the live list, which TspdRuleLoader appends to.
 */
package br.zalbetix.rules;

import br.zalbetix.types.TspdVersaoEsquema;

import java.util.ArrayList;
import java.util.List;

public class TspdRuleList {

	private List<TspdRule> regras = new ArrayList<TspdRule>();
	private TspdVersaoEsquema versaoEsquema;
	
	public TspdRuleList(TspdVersaoEsquema versaoEsquema){
		this.versaoEsquema = versaoEsquema;
	}
	
	public List<TspdRule> getRegras() {
		return regras;
	}
	public void setRegras(List<TspdRule> regras) {
		this.regras = regras;
	}
	public TspdVersaoEsquema getVersaoEsquema() {
		return versaoEsquema;
	}
	public void setVersaoEsquema(TspdVersaoEsquema versaoEsquema) {
		this.versaoEsquema = versaoEsquema;
	}
	
}
