/*
 * STAND-IN: parte do substituto do servidor Manager eDoc (ver EdocStandIn). Avalia o parâmetro FILTRO das rotas
 * nfce/consulta e cfesat/consulta, na forma SQL simples que o Manager NeverStop envia, por exemplo
 * "chave=X AND (xmlad <> '' AND (situacao='AUTORIZADA' OR situacao='CANCELADA'))".
 * Aceita: campo op valor (op: = <> != > < >= <= LIKE), valor com ou sem aspas simples, AND, OR e parênteses.
 */
package br.zalbetix.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FiltroConsulta {

	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|<>|!=|>=|<=|=|<|>|\\(|\\)|[^\\s()=<>!']+)");

	private final List<String> tokens = new ArrayList<>();
	private final Map<String, String> registro;
	private int pos;

	private FiltroConsulta(String filtro, Map<String, String> registro) {
		this.registro = registro;
		Matcher m = TOKEN.matcher(filtro);
		int fim = 0;
		while (m.find() && m.start() == fim) {
			tokens.add(m.group(1));
			fim = m.end();
		}
		if (!filtro.substring(fim).trim().isEmpty()) {
			throw new IllegalArgumentException("Filtro invalido perto de: " + filtro.substring(fim));
		}
	}

	/** true quando o registro atende ao filtro (filtro vazio aceita tudo). */
	static boolean aceita(String filtro, Map<String, String> registro) {
		if (filtro == null || filtro.trim().isEmpty()) {
			return true;
		}
		FiltroConsulta f = new FiltroConsulta(filtro, registro);
		boolean resultado = f.ou();
		if (f.pos != f.tokens.size()) {
			throw new IllegalArgumentException("Filtro invalido perto de: " + f.tokens.get(f.pos));
		}
		return resultado;
	}

	private boolean ou() {
		boolean v = e();
		while (proximoE("OR")) {
			pos++;
			v = e() | v;
		}
		return v;
	}

	private boolean e() {
		boolean v = fator();
		while (proximoE("AND")) {
			pos++;
			v = fator() & v;
		}
		return v;
	}

	private boolean fator() {
		if (proximoE("(")) {
			pos++;
			boolean v = ou();
			if (!proximoE(")")) {
				throw new IllegalArgumentException("Filtro invalido: falta ')'");
			}
			pos++;
			return v;
		}
		String campo = ler().toLowerCase();
		String op = ler().toUpperCase();
		String valor = ler();
		if (valor.startsWith("'")) {
			valor = valor.substring(1, valor.length() - 1).replace("''", "'");
		}
		if (!registro.containsKey(campo)) {
			throw new IllegalArgumentException("Campo desconhecido no filtro: " + campo);
		}
		String atual = registro.get(campo);
		switch (op) {
		case "=":
			return atual.equalsIgnoreCase(valor);
		case "<>":
		case "!=":
			return !atual.equalsIgnoreCase(valor);
		case "LIKE":
			return atual.toLowerCase().matches(Pattern.quote(valor.toLowerCase()).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		case ">":
			return compara(atual, valor) > 0;
		case "<":
			return compara(atual, valor) < 0;
		case ">=":
			return compara(atual, valor) >= 0;
		case "<=":
			return compara(atual, valor) <= 0;
		default:
			throw new IllegalArgumentException("Operador desconhecido no filtro: " + op);
		}
	}

	private static int compara(String a, String b) {
		if (a.matches("-?\\d+(\\.\\d+)?") && b.matches("-?\\d+(\\.\\d+)?")) {
			return new java.math.BigDecimal(a).compareTo(new java.math.BigDecimal(b));
		}
		return a.compareToIgnoreCase(b);
	}

	private boolean proximoE(String token) {
		return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token);
	}

	private String ler() {
		if (pos >= tokens.size()) {
			throw new IllegalArgumentException("Filtro incompleto");
		}
		return tokens.get(pos++);
	}
}
