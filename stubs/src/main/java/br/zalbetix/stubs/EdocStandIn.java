/*
 * STAND-IN do servidor remoto Manager eDoc (que autoriza NFC-e na SEFAZ, guarda CF-e, serve atualizações e valida a
 * licença SAT). Não é o produto real: é um servidor HTTP pequeno, só para execuções e testes locais, que implementa
 * apenas as rotas que o Manager NeverStop chama (shared/notes/edoc-io.md §4) e guarda em memória o que recebe.
 * Nota "autorizada" aqui não passou por SEFAZ alguma; a licença do CF-e SAT é sempre recusada.
 *
 * Início: java -jar stubs/target/neverstop-stubs-1.0.jar <porta> <grupo> <cnpj> <usuario> <senha>
 *             [--hiveboards <porta>] [--bucket <porta>] [--config <arquivo.properties>] [--atualizacao <arquivo.jar>]
 */
package br.zalbetix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EdocStandIn extends ServidorStandIn {

	private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
	private static final String[] CAMPOS_NFCE = { "chave", "situacao", "nnf", "codnf", "nrecibo", "nprotenvio", "cnpj",
			"serie", "motivo", "cstat", "dtemissao", "dtautorizacao", "nprotcanc", "modoentrada", "valortroco",
			"valorrecebido", "xml", "xmldestinatario", "digestvalue", "tpemis", "numlote", "justificativa", "dhevento" };
	private static final String[] CAMPOS_CFE = { "chave", "situacao", "cnpj", "ncfe", "cnf", "numerocaixa", "dtemissao",
			"xml", "xmlad", "xmladc", "digestvalue", "chavecanc" };
	private static final String[] CHAVES_INI = { "FieldDelimiter", "UsaLineDelimiter", "FusoHorario", "VersaoEsquema",
			"IdTokenNFCe", "TokenNFCe", "ModoImpressao", "QTDECOPIAS", "RespTecAtivo", "RespTecCNPJ", "RespTecNome",
			"RespTecEmail", "RespTecFone", "CaracteresRemoverAcentos" };

	private final String grupo, cnpj, usuario, senha;
	private final Properties config = new Properties();
	private final List<Map<String, String>> notas = new ArrayList<>();
	private final List<Map<String, String>> cfes = new ArrayList<>();
	private final List<Map<String, String>> inutilizacoes = new ArrayList<>();
	private final List<Map<String, String>> emails = new ArrayList<>();
	private final List<String> requisicoes = new ArrayList<>();
	private File arquivoAtualizacao;
	private String versaoAtualizacao = "", descricaoAtualizacao = "";
	private long sequencia;

	/** Credenciais aceitas na verificação de autenticação (cookie ManagerAPIWeb). */
	public EdocStandIn(String grupo, String cnpj, String usuario, String senha) {
		this.grupo = grupo;
		this.cnpj = cnpj;
		this.usuario = usuario;
		this.senha = senha;
		String[] padrao = { "LineDelimiter", "#13#10", "FieldDelimiter", ",", "UsaLineDelimiter", "0", "FusoHorario", "-03:00",
				"VersaoEsquema", "pl_009", "IdTokenNFCe", "000001", "TokenNFCe", "", "ModoImpressao", "PDF", "QTDECOPIAS", "1",
				"RespTecAtivo", "0", "RespTecCNPJ", "", "RespTecNome", "", "RespTecEmail", "", "RespTecFone", "",
				"CaracteresRemoverAcentos", "", "ModoOperacaoSaaS", "false", "VersaoEdoc", "1.0.0.0-standin" };
		for (int i = 0; i < padrao.length; i += 2) {
			config.setProperty(padrao[i], padrao[i + 1]);
		}
	}


	/** Troca uma configuração (as chaves do INI de nfce/modo GETCONFIG, ModoOperacaoSaaS, VersaoEdoc). */
	public synchronized void setConfig(String chave, String valor) {
		config.setProperty(chave, valor);
	}

	public synchronized void loadConfig(File arquivo) throws IOException {
		try (Reader r = new java.io.InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
			config.load(r);
		}
	}

	/** Arquivo servido por nfce/atualizans; versao vazia = Implementation-Version do manifesto ou o nome do arquivo. */
	public synchronized void setAtualizacao(File arquivo, String versao, String descricao) throws IOException {
		if (versao == null || versao.isEmpty()) {
			try (JarFile jar = new JarFile(arquivo)) {
				versao = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Implementation-Version");
			} catch (IOException e) {
				versao = null;
			}
			if (versao == null) {
				versao = arquivo.getName().replaceFirst("\\.[^.]*$", "");
			}
		}
		arquivoAtualizacao = arquivo;
		versaoAtualizacao = versao;
		descricaoAtualizacao = descricao == null || descricao.isEmpty() ? "Manager NeverStop " + versao : descricao;
	}

	// Leitura do que foi guardado (cópias)
	public synchronized List<Map<String, String>> getNotas() { return copia(notas); }
	public synchronized List<Map<String, String>> getCFes() { return copia(cfes); }
	public synchronized List<Map<String, String>> getInutilizacoes() { return copia(inutilizacoes); }
	public synchronized List<Map<String, String>> getEmails() { return copia(emails); }
	/** "METODO /caminho" de cada requisição recebida, em ordem. */
	public synchronized List<String> getRequisicoes() { return new ArrayList<>(requisicoes); }

	public synchronized Map<String, String> getNota(String chave) {
		Map<String, String> n = buscar(notas, chave);
		return n == null ? null : new LinkedHashMap<>(n);
	}

	private static List<Map<String, String>> copia(List<Map<String, String>> lista) {
		List<Map<String, String>> r = new ArrayList<>();
		for (Map<String, String> m : lista) {
			r.add(new LinkedHashMap<>(m));
		}
		return r;
	}

	// HTTP

	@Override
	protected void atender(HttpExchange ex) throws IOException {
		try {
			String caminho = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			lerParametros(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, false, p);
			lerParametros(new String(lerCorpo(ex), LATIN1), LATIN1, true, p);
			Map<String, String> ck = lerCookie(ex.getRequestHeaders().getFirst("Cookie"));
			Object r;
			synchronized (this) {
				requisicoes.add(ex.getRequestMethod() + " " + caminho);
				r = rotear(caminho, p, ck);
			}
			responder(ex, 200, r instanceof byte[] ? (byte[]) r : ((String) r).getBytes(LATIN1),
					r instanceof byte[] ? "application/octet-stream" : "text/plain; charset=ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
			responder(ex, 500, String.valueOf(e).getBytes(LATIN1), "text/plain; charset=ISO-8859-1");
		}
	}

	private Object rotear(String caminho, Map<String, String> p, Map<String, String> ck) throws IOException {
		switch (caminho) {
		case "/ManagerAPIWeb/nfce/envia": return envia(p, ck);
		case "/ManagerAPIWeb/nfce/consulta": return consulta(notas, p);
		case "/ManagerAPIWeb/cfesat/consulta": return consulta(cfes, p);
		case "/ManagerAPIWeb/nfce/cancela": return cancela(p);
		case "/ManagerAPIWeb/nfce/inutiliza": return inutiliza(p, ck);
		case "/ManagerAPIWeb/nfce/resolve": return resolve(p);
		case "/ManagerAPIWeb/nfce/descarta": return descarta(p);
		case "/ManagerAPIWeb/nfce/email": return email(p);
		case "/ManagerAPIWeb/nfce/modo": return modo(p, ck);
		case "/spdNewGUI/RetornaModoOperacaoSaaSNewGUI":
			return "{\"ModoOperacaoSaaS\": " + Boolean.parseBoolean(config.getProperty("ModoOperacaoSaaS")) + "}";
		case "/ManagerAPIWeb/nfce/ultimons":
			return arquivoAtualizacao == null ? semAtualizacao() : linha(versaoAtualizacao, descricaoAtualizacao);
		case "/ManagerAPIWeb/nfce/atualizans":
			return arquivoAtualizacao == null ? semAtualizacao() : Files.readAllBytes(arquivoAtualizacao.toPath());
		case "/ManagerAPIWeb/cfesat/importa": return importa(p, ck);
		case "/ManagerAPIWeb/cfesat/license":
			return linha("false", "Licenca do CF-e SAT nao esta ativa para o CNPJ " + p.getOrDefault("CNPJ", "")
					+ ": o contrato nao esta ativo ou expirou.");
		default:
			return excecao("EspdAPIWebRouteNotFoundException", "Rota nao encontrada: " + caminho);
		}
	}

	// Rotas NFC-e

	private String envia(Map<String, String> p, Map<String, String> ck) {
		String arquivo = p.getOrDefault("ARQUIVO", "");
		int inicioXml = arquivo.indexOf('<');
		String xml = inicioXml < 0 ? "" : arquivo.substring(inicioXml);
		String chave = atributo(xml, "infNFe", "Id").replaceFirst("^NFe", "");
		if (!chave.matches("\\d{44}")) {
			return excecao("EspdManNFCeValidacaoException", "EspdSchemaValidationException: nota sem infNFe/Id valido");
		}
		String manager = bloco(xml, "Manager");
		String xmlNota = xml.replace(manager, "");
		String emitente = tag(tag(xmlNota, "emit"), "CNPJ");
		if (!emitente.equals(ck.get("cnpj"))) {
			return excecao("EspdManNFCeCNPJEmitenteException", "CNPJ do emitente " + emitente + " difere do CNPJ autenticado " + ck.get("cnpj"));
		}
		if (buscar(notas, chave) != null) {
			return excecao("EspdManNFCeNotaJaExisteException", "Nota ja existe: " + chave);
		}
		Map<String, String> n = novoRegistro(CAMPOS_NFCE);
		String ide = tag(xmlNota, "ide");
		String cnf = tag(ide, "cNF").isEmpty() ? chave.substring(35, 43) : tag(ide, "cNF");
		String tpEmis = tag(ide, "tpEmis").isEmpty() ? chave.substring(34, 35) : tag(ide, "tpEmis");
		String protocolo = protocolo(chave.substring(0, 2));
		String agora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
		String digest = digestValue(xmlNota);
		n.put("chave", chave);
		n.put("situacao", "AUTORIZADA");
		n.put("nnf", tag(ide, "nNF"));
		n.put("codnf", cnf);
		n.put("serie", tag(ide, "serie"));
		n.put("cnpj", emitente);
		n.put("cstat", "100");
		n.put("motivo", "Autorizado o uso da NF-e");
		n.put("nprotenvio", protocolo);
		n.put("nrecibo", chave.substring(0, 2) + "0" + protocolo.substring(3));
		n.put("dtemissao", dataEdoc(tag(ide, "dhEmi")));
		n.put("dtautorizacao", agora);
		n.put("modoentrada", "9".equals(tpEmis) ? "CONTINGENCIAOFFLINE" : "NORMAL");
		n.put("tpemis", tpEmis);
		n.put("valortroco", tag(manager, "ValorTroco").isEmpty() ? tag(xmlNota, "vTroco") : tag(manager, "ValorTroco"));
		n.put("valorrecebido", tag(manager, "ValorRecebido"));
		n.put("numlote", valorCabecalho(arquivo.substring(0, Math.max(inicioXml, 0)), "NumLote"));
		n.put("xml", xmlNota);
		n.put("digestvalue", digest);
		n.put("xmldestinatario", "<nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe>" + xmlNota
				+ "<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\"><SignedInfo><Reference URI=\"#NFe" + chave
				+ "\"><DigestValue>" + digest + "</DigestValue></Reference></SignedInfo></Signature></NFe><protNFe versao=\"4.00\"><infProt><tpAmb>"
				+ tag(ide, "tpAmb") + "</tpAmb><verAplic>STANDIN</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>" + agora
				+ "</dhRecbto><nProt>" + protocolo + "</nProt><digVal>" + digest + "</digVal><cStat>100</cStat><xMotivo>"
				+ "Autorizado o uso da NF-e</xMotivo></infProt></protNFe></nfeProc>");
		notas.add(n);
		return linha(cnf, chave, "100", n.get("motivo"), protocolo, agora);
	}

	private String consulta(List<Map<String, String>> lista, Map<String, String> p) {
		List<String> campos = new ArrayList<>();
		for (String c : p.getOrDefault("CAMPOS", "chave").split(",")) {
			campos.add(c.trim().toLowerCase());
		}
		List<Map<String, String>> achados = new ArrayList<>();
		try {
			for (Map<String, String> r : lista) {
				if (FiltroConsulta.aceita(p.get("FILTRO"), r)) {
					achados.add(r);
				}
			}
		} catch (IllegalArgumentException e) {
			return excecao("EspdAPIWebFiltroInvalidoException", e.getMessage());
		}
		String[] ordem = p.getOrDefault("ORDEM", "").trim().split("\\s+");
		if (!ordem[0].isEmpty()) {
			Comparator<Map<String, String>> cmp = Comparator.comparing(r -> r.getOrDefault(ordem[0].toLowerCase(), ""));
			achados.sort(ordem.length > 1 && ordem[1].equalsIgnoreCase("DESC") ? cmp.reversed() : cmp);
		}
		int inicio = numero(p.get("INICIO"), 0), limite = numero(p.get("LIMITE"), Integer.MAX_VALUE);
		StringBuilder sb = new StringBuilder();
		for (int i = inicio; i < achados.size() && i - inicio < limite; i++) {
			List<String> valores = new ArrayList<>();
			for (String c : campos) {
				if (!achados.get(i).containsKey(c)) {
					return excecao("EspdAPIWebCampoInvalidoException", "Campo desconhecido: " + c);
				}
				valores.add(escapar(achados.get(i).get(c)));
			}
			sb.append(sb.length() > 0 ? linhaDelim() : "").append(String.join(campo(), valores));
		}
		return sb.length() == 0 ? "Nenhum registro encontrado" : sb.toString();
	}

	private String cancela(Map<String, String> p) {
		Map<String, String> n = buscar(notas, p.get("CHAVENOTA"));
		if (n == null) {
			return naoEncontrada(p.get("CHAVENOTA"));
		}
		if ("CANCELADA".equals(n.get("situacao"))) {
			return linha(n.get("nprotcanc"), "573", "Rejeicao: Duplicidade de evento");
		}
		n.put("situacao", "CANCELADA");
		n.put("cstat", "135");
		n.put("motivo", "Evento registrado e vinculado a NF-e");
		n.put("nprotcanc", protocolo(n.get("chave").substring(0, 2)));
		n.put("justificativa", p.getOrDefault("JUSTIFICATIVA", ""));
		n.put("dhevento", p.getOrDefault("DHEVENTO", "") + p.getOrDefault("FUSO", ""));
		return linha(n.get("nprotcanc"), "135", n.get("motivo"));
	}

	private String inutiliza(Map<String, String> p, Map<String, String> ck) {
		String cnpjInut = p.getOrDefault("CNPJ", ck.getOrDefault("cnpj", ""));
		int serie = numero(p.get("SERIE"), -1), ini = numero(p.get("NFINI"), -1), fin = numero(p.get("NFFIN"), -1);
		if (serie < 0 || ini < 1 || fin < ini) {
			return excecao("EspdManNFCeValidacaoException", "Parametros de inutilizacao invalidos (SERIE, NFINI, NFFIN)");
		}
		for (Map<String, String> n : notas) {
			int nnf = numero(n.get("nnf"), -1);
			if (n.get("cnpj").equals(cnpjInut) && numero(n.get("serie"), -2) == serie && nnf >= ini && nnf <= fin) {
				return linha("", "241", "Rejeicao: Um numero da faixa ja foi utilizado");
			}
		}
		for (Map<String, String> i : inutilizacoes) {
			if (i.get("cnpj").equals(cnpjInut) && numero(i.get("serie"), -2) == serie
					&& numero(i.get("nfini"), 0) <= fin && numero(i.get("nffin"), 0) >= ini) {
				return linha("", "256", "Rejeicao: Uma NF-e da faixa ja esta inutilizada na Base de dados da SEFAZ");
			}
		}
		Map<String, String> i = new LinkedHashMap<>();
		i.put("cnpj", cnpjInut);
		i.put("serie", String.valueOf(serie));
		i.put("nfini", String.valueOf(ini));
		i.put("nffin", String.valueOf(fin));
		i.put("ano", p.getOrDefault("ANO", ""));
		i.put("justificativa", p.getOrDefault("JUSTIFICATIVA", ""));
		i.put("protocolo", protocolo("00"));
		inutilizacoes.add(i);
		return linha(i.get("protocolo"), "102", "Inutilizacao de numero homologado");
	}

	private String resolve(Map<String, String> p) {
		Map<String, String> n = buscar(notas, p.get("CHAVENOTA"));
		if (n == null) {
			return naoEncontrada(p.get("CHAVENOTA"));
		}
		if ("true".equalsIgnoreCase(p.get("ELIMINARNOTA")) && !"CANCELADA".equals(n.get("situacao"))) {
			cancela(p); // eliminar uma nota autorizada = cancelá-la; ela continua consultável
		}
		String prot = "CANCELADA".equals(n.get("situacao")) ? n.get("nprotcanc") : n.get("nprotenvio");
		return linha(n.get("chave"), prot, n.get("cstat"), n.get("motivo"));
	}

	private String descarta(Map<String, String> p) {
		Map<String, String> n = buscar(notas, p.get("CHAVENOTA"));
		if (n == null) {
			return naoEncontrada(p.get("CHAVENOTA"));
		}
		notas.remove(n);
		return "Nota descartada: " + n.get("chave");
	}

	private String email(Map<String, String> p) {
		String chave = p.getOrDefault("CHAVENOTA", p.getOrDefault("CHAVE", ""));
		Map<String, String> n = buscar(notas, chave);
		if (n == null) {
			return naoEncontrada(chave);
		}
		String destino = p.getOrDefault("EMAIL", p.getOrDefault("EMAILDESTINATARIO", ""));
		if (destino.isEmpty()) {
			destino = tag(tag(n.get("xml"), "dest"), "email");
		}
		if (destino.isEmpty()) {
			return excecao("EspdManNFCeEmailException", "Nenhum destinatario de e-mail para a nota " + chave);
		}
		Map<String, String> e = new LinkedHashMap<>();
		for (Map.Entry<String, String> par : p.entrySet()) {
			e.put(par.getKey().toLowerCase(), par.getValue());
		}
		e.put("chave", chave);
		e.put("email", destino);
		emails.add(e);
		return "E-mail da nota " + chave + " registrado para envio a " + destino;
	}

	private String modo(Map<String, String> p, Map<String, String> ck) {
		if (p.containsKey("VERIFICARAUTENTICACAO") && !autenticado(ck)) {
			return excecao("EspdAPIWebAuthenticationException", "Falha na autenticacao: grupo, CNPJ, usuario ou senha invalidos");
		}
		if (p.containsKey("GETVERSIONEDOC")) {
			return config.getProperty("VersaoEdoc", "");
		}
		StringBuilder ini = new StringBuilder("[MANAGEREDOC]\r\nLineDelimiter=" + config.getProperty("LineDelimiter", "") + "\r\n");
		for (String k : CHAVES_INI) {
			ini.append(k).append('=').append(config.getProperty(k, "")).append("\r\n");
		}
		return ini.toString();
	}

	// Rota CF-e SAT

	private String importa(Map<String, String> p, Map<String, String> ck) {
		String arquivo = p.getOrDefault("ARQUIVO", "");
		String canc = bloco(arquivo, "CFeCanc");
		if (!canc.isEmpty()) {
			Map<String, String> c = buscar(cfes, atributo(canc, "infCFe", "chCanc").replaceFirst("^CFe", ""));
			if (c == null) {
				return naoEncontrada(atributo(canc, "infCFe", "chCanc"));
			}
			c.put("situacao", "CANCELADA");
			c.put("xmladc", canc);
			c.put("chavecanc", atributo(canc, "infCFe", "Id").replaceFirst("^CFe", ""));
			return "OK,Importacao realizada com sucesso";
		}
		String cfe = bloco(arquivo, "CFe");
		String chave = atributo(cfe, "infCFe", "Id").replaceFirst("^CFe", "");
		if (!chave.matches("\\d{44}")) {
			return excecao("EspdManNFCeValidacaoException", "CF-e sem infCFe/Id valido");
		}
		String emitente = tag(tag(cfe, "emit"), "CNPJ");
		if (!emitente.equals(ck.get("cnpj"))) {
			return excecao("EspdManNFCeCNPJEmitenteException", "CNPJ do emitente " + emitente + " difere do CNPJ autenticado " + ck.get("cnpj"));
		}
		if (buscar(cfes, chave) != null) {
			return excecao("EspdManChaveJaCadastradaException", "CF-e ja cadastrado: " + chave);
		}
		Map<String, String> c = novoRegistro(CAMPOS_CFE);
		String ide = tag(cfe, "ide"), dEmi = tag(ide, "dEmi"), hEmi = tag(ide, "hEmi");
		c.put("chave", chave);
		c.put("situacao", "AUTORIZADA");
		c.put("cnpj", emitente);
		c.put("ncfe", tag(ide, "nCFe"));
		c.put("cnf", tag(ide, "cNF"));
		c.put("numerocaixa", tag(ide, "numeroCaixa"));
		c.put("dtemissao", dEmi.length() == 8 && hEmi.length() == 6 ? dEmi.substring(6) + "/" + dEmi.substring(4, 6) + "/"
				+ dEmi.substring(0, 4) + " " + hEmi.substring(0, 2) + ":" + hEmi.substring(2, 4) + ":" + hEmi.substring(4) : "");
		c.put("xml", cfe);
		c.put("xmlad", cfe);
		c.put("digestvalue", tag(cfe, "DigestValue"));
		cfes.add(c);
		return "OK,Importacao realizada com sucesso";
	}

	// Auxiliares

	private boolean autenticado(Map<String, String> ck) {
		String s = ck.getOrDefault("senha", "");
		return grupo.equals(ck.get("grupo")) && cnpj.equals(ck.get("cnpj")) && usuario.equals(ck.get("usuario"))
				&& (senha.equals(s) || md5(senha).equalsIgnoreCase(s) || md5(s).equalsIgnoreCase(senha));
	}

	private String campo() {
		return config.getProperty("FieldDelimiter", ",");
	}

	/** Mesma regra do cliente: LineDelimiter só vale com UsaLineDelimiter=1; "#13#10" = CRLF. */
	private String linhaDelim() {
		String d = config.getProperty("LineDelimiter", "");
		if (!"1".equals(config.getProperty("UsaLineDelimiter")) || d.isEmpty()) {
			return "\r\n";
		}
		Matcher m = Pattern.compile("#(\\d+)").matcher(d);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		}
		return m.appendTail(sb).toString();
	}

	/** Campos unidos pelo delimitador; dentro de um campo o delimitador vira "\delimiter" e a quebra de linha "\\linedelimiter". */
	private String linha(String... campos) {
		List<String> valores = new ArrayList<>();
		for (String c : campos) {
			valores.add(escapar(c));
		}
		return String.join(campo(), valores);
	}

	private String escapar(String valor) {
		return valor.replace(campo(), "\\delimiter").replace(linhaDelim(), "\\\\linedelimiter");
	}

	private static String excecao(String classe, String mensagem) {
		return "EXCEPTION," + classe + "," + mensagem;
	}

	private static String naoEncontrada(String chave) {
		return excecao("EspdManNFCeHandleNotFoundException", "Nota nao encontrada: " + chave);
	}

	private String semAtualizacao() {
		return excecao("EspdManAtualizacaoNaoDisponivelException", "Nenhuma atualizacao do Manager NeverStop disponivel");
	}

	/** Protocolo de 15 dígitos: 1 + cUF + ano(2) + sequência(10). */
	private String protocolo(String cUF) {
		return "1" + cUF + new SimpleDateFormat("yy").format(new Date()) + String.format("%010d", ++sequencia);
	}

	private static Map<String, String> novoRegistro(String[] campos) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String c : campos) {
			r.put(c, "");
		}
		return r;
	}

	private static Map<String, String> buscar(List<Map<String, String>> lista, String chave) {
		for (Map<String, String> r : lista) {
			if (r.get("chave").equals(chave)) {
				return r;
			}
		}
		return null;
	}

	private static int numero(String s, int padrao) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return padrao;
		}
	}

	/** "aaaa-mm-ddThh:mm:ss..." para "dd/MM/yyyy HH:mm:ss", a forma de data do eDoc. */
	private static String dataEdoc(String dh) {
		if (!dh.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) {
			return "";
		}
		return dh.substring(8, 10) + "/" + dh.substring(5, 7) + "/" + dh.substring(0, 4) + " " + dh.substring(11, 19);
	}

	private static String tag(String xml, String nome) {
		Matcher m = Pattern.compile("<" + nome + "(?:\\s[^>]*)?>(.*?)</" + nome + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String bloco(String xml, String nome) {
		Matcher m = Pattern.compile("<" + nome + "(?:\\s[^>]*)?>.*?</" + nome + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group() : "";
	}

	private static String atributo(String xml, String elemento, String nome) {
		Matcher m = Pattern.compile("<" + elemento + "\\s[^>]*?\\b" + nome + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String valorCabecalho(String cabecalho, String nome) {
		for (String l : cabecalho.split("\r?\n")) {
			if (l.toLowerCase().startsWith(nome.toLowerCase() + "=")) {
				return l.substring(nome.length() + 1).trim();
			}
		}
		return "";
	}

	private static String digestValue(String xml) {
		try {
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Cookie "ManagerAPIWeb=Grupo=..&cnpj=..&usuario=..&senha=.." (valores crus), chaves em minúsculas. */
	private static Map<String, String> lerCookie(String cabecalho) {
		Map<String, String> r = new HashMap<>();
		if (cabecalho == null) {
			return r;
		}
		for (String cookie : cabecalho.split(";\\s*")) {
			if (cookie.startsWith("ManagerAPIWeb=")) {
				for (String par : cookie.substring("ManagerAPIWeb=".length()).split("&")) {
					int i = par.indexOf('=');
					if (i > 0) {
						r.put(par.substring(0, i).toLowerCase(), par.substring(i + 1));
					}
				}
			}
		}
		return r;
	}

	/** GET: '&' e o primeiro '=', %XX em UTF-8, '+' fica '+'. POST: form-urlencoded em ISO-8859-1. Chaves em maiúsculas. */
	private static void lerParametros(String texto, Charset cs, boolean maisEhEspaco, Map<String, String> p) {
		if (texto == null || texto.isEmpty()) {
			return;
		}
		for (String par : texto.split("&")) {
			int i = par.indexOf('=');
			String k = i < 0 ? par : par.substring(0, i), v = i < 0 ? "" : par.substring(i + 1);
			p.putIfAbsent(decodificar(k, cs, maisEhEspaco).toUpperCase(), decodificar(v, cs, maisEhEspaco));
		}
	}

	private static String decodificar(String s, Charset cs, boolean maisEhEspaco) {
		try {
			return maisEhEspaco ? URLDecoder.decode(s, cs.name()) : URLDecoder.decode(s.replace("+", "%2B"), cs.name());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] lerCorpo(HttpExchange ex) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				b.write(buf, 0, n);
			}
		}
		return b.toByteArray();
	}

	static void responder(HttpExchange ex, int status, byte[] corpo, String tipo) throws IOException {
		ex.getResponseHeaders().set("Content-Type", tipo);
		ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(corpo);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 5 || args.length % 2 == 0) {
			System.err.println("Uso: java -jar neverstop-stubs-1.0.jar <porta> <grupo> <cnpj> <usuario> <senha>"
					+ " [--hiveboards <porta>] [--bucket <porta>] [--config <arquivo.properties>] [--atualizacao <arquivo.jar>]");
			System.exit(2);
		}
		EdocStandIn edoc = new EdocStandIn(args[1], args[2], args[3], args[4]);
		for (int i = 5; i < args.length; i += 2) {
			switch (args[i]) {
			case "--hiveboards":
				HiveBoardsStandIn h = new HiveBoardsStandIn(HiveBoardsStandIn.ROTA_PADRAO);
				h.start(Integer.parseInt(args[i + 1]));
				System.out.println("HiveBoards (stand-in): POST http://127.0.0.1:" + h.getPort() + HiveBoardsStandIn.ROTA_PADRAO);
				break;
			case "--bucket":
				LogBucketStandIn b = new LogBucketStandIn();
				b.start(Integer.parseInt(args[i + 1]));
				System.out.println("Bucket de logs (stand-in): PUT http://127.0.0.1:" + b.getPort() + "/<caminho>");
				break;
			case "--config":
				edoc.loadConfig(new File(args[i + 1]));
				break;
			case "--atualizacao":
				edoc.setAtualizacao(new File(args[i + 1]), null, null);
				break;
			default:
				System.err.println("Opcao desconhecida: " + args[i]);
				System.exit(2);
			}
		}
		edoc.start(Integer.parseInt(args[0]));
		System.out.println("Manager eDoc (stand-in): http://127.0.0.1:" + edoc.getPort() + "/ManagerAPIWeb/");
	}
}
