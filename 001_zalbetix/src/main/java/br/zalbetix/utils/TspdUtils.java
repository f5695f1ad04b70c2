/*
 * Static helpers shared across the application: XML string and DOM utilities (tag extraction,
 * XPath, schema validation, canonicalization and digest), file and directory I/O including backup
 * and restore of the configuration file, date and hash helpers, access-key parsing, and database
 * lookups through the static Session helpers. Most methods are independent and can be called in
 * any order. Across calls the class keeps the cached version text and the isTest flag. Database
 * methods open and close their own transaction with Session.begin, commit and rollback, except
 * getCFeNeverstopDB, which runs in whatever session the caller has.
 */
package br.zalbetix.utils;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.exceptions.EspdNeverStopArquivoNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopCampoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopCheckParamsException;
import br.zalbetix.exceptions.EspdNeverStopCnpjDiferenteConfiguracaoException;
import br.zalbetix.exceptions.EspdNeverStopErroAoCarregarRespostaFiscalException;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverStopNFCeNaoEncontradaException;
import br.zalbetix.exceptions.EspdNeverStopNumeroNaoSequencialException;
import br.zalbetix.exceptions.EspdNeverStopParametroInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopSalvarArquivoException;
import br.zalbetix.exceptions.EspdNeverStopSalvarNumeracaoInicialException;
import br.zalbetix.exceptions.EspdNeverStopSenhaIncorretaException;
import br.zalbetix.exceptions.EspdNeverStopUtilsException;
import br.zalbetix.exceptions.EspdNeverStopVerificaCnpjArqIntegracaoException;
import br.zalbetix.gui.desktop.MainGuiController;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConverterReturn;
import br.zalbetix.types.TspdTipoEmissao;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.SystemUtils;
import org.apache.log4j.Level;
import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Document;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;
import org.xml.sax.helpers.XMLReaderFactory;

public abstract class TspdUtils {

	/**
	 * Used as the source name in log calls and in exceptions raised here.
	 */
	private static String className = TspdUtils.class.getSimpleName();
	/**
	 * Cache for getVersaoAtualNeverStop; the empty string means the version file has not been read
	 * successfully yet, so the next call reads it again.
	 */
	private static String neverstopVersion = "";

	/**
	 * Java text of two backslashes, which as a regular expression matches one backslash; paired
	 * with Matcher.quoteReplacement(File.separator) it turns each backslash of a path into the
	 * platform separator, e.g. C:\xml\out becomes C:/xml/out on Linux.
	 */
	public static String backSlashWindows = "\\\\";
	/**
	 * When true, isJUnitTest answers true without inspecting the stack.
	 */
	public static Boolean isTest = false;

	public static String getInfNFe(String xml) {
		// Concatenates, in order, the content of every infNFe match that TspdSubstring finds; with
		// no match the result is the empty string.
		TspdSubstring obj = new TspdSubstring(xml, "<infNFe", "</infNFe>");

		String retorno = "";
		while (obj.find()) {
			retorno = retorno + obj.getContent();
		}
		return retorno;
	}

	/**
	 * Cria um arquivo e insere conteúdo
	 *
	 * @param conteudo Conteúdo a ser gravado.
	 * @param name Caminho do arquivo.
	 * @throws IOException
	 */
	public static void criarArquivo(String conteudo, String name) throws IOException {

		// Overwrites any existing file using the platform default charset; the content is written
		// as given, with no added line break.
		BufferedWriter bw = new BufferedWriter(new FileWriter(name));
		bw.write(conteudo);
		bw.close();
	}

	public static String[] listaImpressoras() {
		// Joins the names of every print service the JVM reports and splits them back into an
		// array; with no printers the result holds one empty string rather than being empty.
		PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
		StringBuilder finalString = new StringBuilder();

		for (PrintService printService : printServices) {
			finalString.append(printService.getName()).append("\r\n");
		}

		return finalString.toString().split("\r\n");
	}

	public static boolean fileExists(String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return false;
		}

		File file = new File(filePath);
		if (!file.exists()) {
			// The fallback joins the working directory and filePath with no separator, so only a
			// path that begins with a separator forms a valid location, e.g. /opt/app plus
			// /conf/a.txt gives /opt/app/conf/a.txt.
			file = new File(System.getProperty("user.dir") + filePath);
		}

		return file.exists();
	}

	public static void backupArquivoNsconfig(String archivePath, String backupPath) {
		// Copies the configuration file only when arquivoCorrompido accepts it; a write failure is
		// logged, not thrown. A missing source file does not count as corrupt, so readTextFile
		// then throws its not-found exception to the caller.
		if (!arquivoCorrompido(archivePath)) {
			String conteudo = readTextFile(archivePath);
			try {
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_BACKUP_NSCONFIG_PROPRERTIES);
				criarArquivo(conteudo, backupPath);
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_BACKUP_NSCONFIG_PROPRERTIES_FINALIZAR);
			} catch (IOException e) {
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ERRO_SALVAR_BACKUP_NSCONFIG, e.getMessage());
			}
		}
	}

	/**
	 * A file counts as corrupt only when it exists and lacks at least one of the five key names; a
	 * missing file gives false. The check is a substring search, so a key name appearing anywhere
	 * in the text counts as present.
	 */
	private static boolean arquivoCorrompido(String archivePath) {
		boolean arquivoCorrompido = false;
		if (new File(archivePath).exists()) {
			String conteudo = readTextFile(archivePath);
			if (!conteudo.contains("EDOC.CNPJ") || !conteudo.contains("EDOC.SENHA") || !conteudo.contains("EDOC.GRUPO")
					|| !conteudo.contains("NEVERSTOP.DELIMITADORLINHA")
					|| !conteudo.contains("NEVERSTOP.DIRETORIOMONITORADO")) {
				arquivoCorrompido = true;
			}
		}
		return arquivoCorrompido;
	}

	public static void recuperaArquivoNsConfig(String archivePath, String backupPath) {
		// Restores from backupPath only when the main file exists and is corrupt; a missing main
		// file is left alone. If the backup is missing, readTextFile's exception reaches the
		// caller before anything is written.
		if (arquivoCorrompido(archivePath)) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_BACKUP_NSCONFIG_PROPRERTIES_ERRO);
			String conteudo = readTextFile(backupPath);
			try {
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_BACKUP_NSCONFIG_PROPRERTIES_RECUPERACAO);
				criarArquivo(conteudo, archivePath);
			} catch (IOException e) {
				TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ERRO_RECUPERAR_BACKUP_NSCONFIG, e.getMessage());
			}
		}
	}

	public static String readTextFile(String catminhoArquivo) {
		String retorno = "";
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String linhaArquivo = "";

		try {
			// Decodes with the platform default charset and appends System.lineSeparator after
			// every line, so CR/LF endings become the platform separator and a final separator is
			// always present. An empty file gives the empty string.
			fileReader = new FileReader(catminhoArquivo);
			bufferedReader = new BufferedReader(fileReader);

			while ((linhaArquivo = bufferedReader.readLine()) != null) {
				retorno = retorno + linhaArquivo + System.lineSeparator();
			}
		} catch (FileNotFoundException e) {
			// A missing file becomes the project's not-found exception; any other read error
			// becomes a plain RuntimeException.
			throw new EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages.UTILS_ARQUIVO_NAO_ENCONTRADO, className,
					e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException("Erro ao realizar leitura do arquivo: " + e.getMessage());

		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return retorno;
	}

	public static String readTextFileTagManager(String catminhoArquivo, String tag) {
		String retorno = "";
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		String linhaArquivo = "";

		try {
			fileReader = new FileReader(catminhoArquivo);
			bufferedReader = new BufferedReader(fileReader);

			while ((linhaArquivo = bufferedReader.readLine()) != null) {
				// Same reading rules as readTextFile, but a line whose upper-cased text contains
				// tag is rewritten: each backslash becomes the platform separator and the line
				// goes through Paths.get, which also tidies separators. tag must be upper case to
				// match anything.
				if (linhaArquivo.toUpperCase().contains(tag)) {
					// E.g. DIRETORIO=C:\xml\out read on Linux becomes DIRETORIO=C:/xml/out. Text
					// that Paths.get rejects raises InvalidPathException, which is unchecked and
					// not caught by the handlers below.
					retorno += Paths.get(linhaArquivo.replaceAll(backSlashWindows, Matcher.quoteReplacement(File.separator))).toString() + System.lineSeparator();
				} else {
					retorno = retorno + linhaArquivo + System.lineSeparator();
				}
			}
		} catch (FileNotFoundException e) {
			throw new EspdNeverStopArquivoNaoEncontradoException(TspdConstMessages.UTILS_ARQUIVO_NAO_ENCONTRADO, className,
					e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException("Erro ao realizar leitura do arquivo: " + e.getMessage());

		} finally {
			try {
				if (fileReader != null) {
					fileReader.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return retorno;
	}

	/**
	 * <b>Descrição:</b> Escreve em um arquivo.
	 * 
	 * @param caminhoArquivo Caminho do arquivo a ser escrito.
	 * @param conteudo Conteudo que sera escrito no arquivo.
	 */
	public static void writeTextFile(String caminhoArquivo, String conteudo) {
		BufferedWriter arquivo = null;

		try {
			arquivo = new BufferedWriter(new FileWriter(caminhoArquivo));
			arquivo.write(conteudo);

		} catch (IOException e) {
			// Write failures are only printed; the caller gets no signal that the file is missing
			// or incomplete.
			e.printStackTrace();

		} finally {
			try {
				if (arquivo != null) {
					arquivo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String readTextFile(String file, Charset encoding) throws IOException {
		// Reads all bytes, then decodes with the given charset; Charset.decode replaces malformed
		// bytes instead of reporting them. Unlike the one-argument overload, line endings stay
		// exactly as stored.
		byte[] encoded = Files.readAllBytes(Paths.get(file));
		return encoding.decode(ByteBuffer.wrap(encoded)).toString();
	}

	public static String crzo(String str, int len) {
		try {
			// Left-pads a numeric string with zeros to len characters, e.g. crzo("42", 5) gives
			// 00042, and -42 at width 5 gives -0042 because the sign counts in the width. Text
			// Integer.valueOf rejects, including values outside int range, comes back unchanged.
			return String.format("%0" + len + "d", Integer.valueOf(str));
		} catch (NumberFormatException e) {
			return str;
		}
	}

	public static String getIntegradorTag(String xml) {
		// Drops everything before the first <Integrador> and trims, so parsing starts at that
		// element; text without it is returned unchanged. A null argument throws
		// NullPointerException.
		if (xml.indexOf("<Integrador>") > -1) {
			return xml.substring(xml.indexOf("<Integrador>")).trim();
		}
		return xml;
	}

	/**
	 * Impede que o parser resolva entidades e DTDs externos.
	 *
	 * @param factory Fábrica a ser configurada.
	 * @throws ParserConfigurationException
	 */
	private static void desabilitarEntidadesExternas(DocumentBuilderFactory factory) throws ParserConfigurationException {
		// The parser implementation must recognize all three feature names; an unknown one makes
		// setFeature throw ParserConfigurationException, which each caller here either propagates
		// or turns into its own failure result.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	}

	public static Boolean isValidXml(String xml) {
		// Checks well-formedness only, with no schema; any parse or setup failure gives false.
		// getIntegradorTag runs before the try block, so null input throws instead of returning
		// false.
		xml = getIntegradorTag(xml);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			desabilitarEntidadesExternas(factory);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputSource is = new InputSource(new ByteArrayInputStream(xml.getBytes("utf-8")));
			Document parse = db.parse(is);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static String getValueTagXPath(String xml, String xPathExpression) {
		String anotherXML = getIntegradorTag(xml);
		// The builder is namespace-unaware, so names are not resolved against namespaces. The
		// expression is evaluated as a string: the text of the first matching node, or empty when
		// nothing matches.
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			InputSource insource = new InputSource();

			insource.setCharacterStream(new StringReader(anotherXML));
			// Has no effect on decoding because a character stream is supplied; the string is
			// already decoded text.
			insource.setEncoding("UTF-8");
			desabilitarEntidadesExternas(builderFactory);
			builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(insource);

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xPathExpression);

			return expr.evaluate(document);

		} catch (Exception e) {
			// Malformed XML, a bad expression or setup failure all surface as
			// EspdNeverStopUtilsException carrying the expression.
			throw new EspdNeverStopUtilsException(TspdConstMessages.UTILS_ERRO_TAG, className, e.getMessage(), xPathExpression);
		}
	}

	public static String getValueTag(String xml, String tag) {
		try {
			String prefixo = "</";
			String sufixo = ">";

			// Takes the first occurrence of <tag, so an element whose name merely starts with tag
			// also matches; the opening tag runs up to its first >, attributes included.
			int i = xml.indexOf("<" + tag);
			int f = xml.indexOf(">", i);
			String tagInnerText = xml.substring(i, f + 1);

			// TspdSubstring then extracts the content up to </tag>.
			TspdSubstring obj = new TspdSubstring(xml, tagInnerText, prefixo + tag + sufixo);
			if (!obj.findExcludeTag()) {
				return "";
			}

			return obj.getContent();

		} catch (Exception e) {
			// Any failure, including an absent tag where indexOf returns -1 and substring throws,
			// yields the empty string, so a missing tag looks the same as an empty one.
			return "";
		}

	}

	/**
	 * Responsável por retornar o valor da <tagFilha> que se encontra entre as tags pais ou avos filho.
	 *
	 * @param nota
	 * @param avoFilho
	 * @param tagFilha
	 * @return String
	 */
	public static String getValueTagFilho(String nota, String avoFilho, String tagFilha) {

		String valorAvoFilho = "";

		// Narrows in two steps, the avoFilho block first and then tagFilha inside it; if either is
		// absent the result is the empty string.
		valorAvoFilho = getValueTag(nota, avoFilho);
		return getValueTag(valorAvoFilho, tagFilha);
	}

	public static String setValueTag(String nota, String tag, String valor) {
		String tmp = "";

		String prefixo = "</";
		String sufixo = ">";

		String expressaoNovaTag = "<" + tag + ">" + valor + prefixo + tag + sufixo;
		// Non-greedy pattern replaced at every match. Only tags written exactly as <tag>, with no
		// attributes, match; . does not cross line breaks, so multi-line content stays. valor is a
		// replacement string, so $ and backslash in it act as group references and escapes. With
		// no match nota returns unchanged.
		String expressaoRegexTag = "<" + tag + ">.*?" + prefixo + tag + sufixo;

		tmp = nota.replaceAll(expressaoRegexTag, expressaoNovaTag);

		return tmp;
	}

	public static TspdTipoEmissao strToTTipoEmissao(String tpEmis) {
		// Only codes 1 and 9 are accepted; any other code throws
		// EspdNeverStopCheckParamsException, and null throws NullPointerException from the string
		// switch.
		switch (tpEmis) {
		case "1":
			return TspdTipoEmissao.NORMAL;
		case "9":
			return TspdTipoEmissao.CONTINGENCIAOFFLINE;
		default:
			throw new EspdNeverStopCheckParamsException(TspdConstMessages.UTILS_ERRO_TPEMIS, className);
		}

	}

	/**
	 * Retorna data e hora atual no formato yyyy-MM-dd'T'HH:mm:ss seguida do fuso horário configurado.
	 */
	public static String getCurrentDateTime() {
		// The configured offset text is appended as-is after the seconds.
		return getCurrentDateTimeSemFuso() + TspdConfigNeverStop.getFusoHorario();
	}

	public static String getCurrentDateTimeSemFuso() {
		String formato = "yyyy-MM-dd'T'HH:mm:ss";

		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

		// The Calendar is built in UTC, but SimpleDateFormat formats the instant in the JVM
		// default time zone, so the text shows local wall-clock time with no offset.
		return new SimpleDateFormat(formato).format(cal.getTime());
	}

	/**
	 * Retorna ano no formato yy Ex.: 16
	 */
	public static String getAnoDoisDigitos() {
		String formato = "yy";

		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Same zone rule as getCurrentDateTimeSemFuso: the year is taken in the JVM default time
		// zone.
		return new SimpleDateFormat(formato).format(cal.getTime());
	}

	public static String getCurrentDate() {
		String formato = "yyyy-MM-dd";

		Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

		// Same zone rule: the date is the current day in the JVM default time zone.
		return new SimpleDateFormat(formato).format(cal.getTime());
	}

	/**
	 * String to SHA1
	 * 
	 * @param msg
	 * @return hash SHA1 em hexadecimal
	 * @throws NoSuchAlgorithmException
	 */
	public static String sha1(String msg) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		// getBytes uses the platform default charset, so non-ASCII text hashes according to that
		// charset.
		byte[] digest = md.digest(msg.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < digest.length; ++i) {
			// OR-ing with 0x100 forces three hex digits and substring(1) drops the first, giving
			// two lowercase digits per byte, e.g. 0x0A becomes 10a, then 0a; the result has 40
			// characters.
			sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1));
		}
		return sb.toString();

	}

	public static byte[] canonicalizeString(String str) {

		try {
			// Library initialization has to run before Canonicalizer.getInstance so the algorithm
			// registry is loaded.
			Init.init();

			// Exclusive canonicalization with comments kept, applied to the UTF-8 bytes of str;
			// any failure, such as text that is not well-formed, becomes
			// EspdNeverStopUtilsException.
			Canonicalizer canon = Canonicalizer
					.getInstance("http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
					

			return canon.canonicalize(str.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new EspdNeverStopUtilsException(TspdConstMessages.UTILS_ERRO_CANONIZAR, className, e.getMessage());
	    }
		
	}

	/**
	 * Cria os diretórios que não existirem.
	 *
	 * @param filePath
	 * @return
	 */
	public static Boolean forceDirectory(String filePath) {

		try {
			// Backslashes become the platform separator; createDirectories then builds every
			// missing level and succeeds silently when the directory already exists.
			filePath = filePath.replaceAll(backSlashWindows, Matcher.quoteReplacement(File.separator));
			Path path = Paths.get(filePath);
			Files.createDirectories(path);

			if (!Files.exists(path)) {
				Files.createFile(path);
			}

		} catch (IOException e) {
			// Returns true or throws; an I/O failure, such as a regular file occupying the path,
			// becomes EspdNeverStopUtilsException.
			throw new EspdNeverStopUtilsException(TspdConstMessages.LOG_UTILS_CRIARDIRETORIO_ERRO, String.class.getName(),
					e.getMessage());
		}

		return true;
	}

	public static Boolean isDiretorioValido(String filePath) {

		// Normalizes separators and resolves relative paths against the working directory; a
		// missing path or a regular file gives false.
		filePath = filePath.replaceAll(backSlashWindows, Matcher.quoteReplacement(File.separator));
		filePath = caminhoArquivoRelativoParaAbsoluto(filePath);

		Path path = Paths.get(filePath);

		if (path == null) {
			return false;
		} else {
			return Files.isDirectory(path);
		}
	}

	public static String caminhoArquivoRelativoParaAbsoluto(String filePath) {
		// A relative path is resolved against the process working directory and normalize removes
		// . and .. segments, e.g. with working directory /opt/app, conf/../data becomes
		// /opt/app/data.
		Path path = Paths.get(filePath);
		if (!path.isAbsolute()) {
			path = (Paths.get("").resolve(path)).toAbsolutePath();
		}
		return path.normalize().toString();
	}

	/**
	 * Valida um xml com o schema
	 *
	 * @param xml
	 *            Xml para validação
	 * @param schema
	 *            Schema ou caminho do schema da versão correta
	 * @param diretorioEsquemas
	 *            Diretório dos esquemas incluídos pelo schema
	 * @param namespace
	 *            Namespace aplicado aos elementos do xml durante a validação
	 * @return Lista com as mensagens de erro encontradas
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public static List<String> validateXml(String xml, String schema, String diretorioEsquemas, String namespace)
			throws ParserConfigurationException, SAXException, IOException {

		// Works in one of two modes: a non-empty schema validates the XML against it, an empty
		// schema only checks well-formedness. Problems from either mode are returned as a list of
		// messages, empty when the input passed.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		final List<String> listaErros = new ArrayList<String>();

		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		desabilitarEntidadesExternas(dbf);

		// Records errors and fatal errors without throwing and ignores warnings, so the parser
		// keeps going after recoverable errors and gathers all of them.
		ErrorHandler eh = new ErrorHandler() {

			@Override
			public void error(SAXParseException exception) throws SAXException {

				listaErros.add(exception.getMessage());
			}

			@Override
			public void fatalError(SAXParseException exception) throws SAXException {

				listaErros.add(exception.getMessage());
			}

			@Override
			public void warning(SAXParseException exception) throws SAXException {
			}
		};

		if (schema.isEmpty() == false) {

			final String includedSchemasDirectory = diretorioEsquemas;

			DOMImplementationRegistry registry = null;
			try {
				registry = DOMImplementationRegistry.newInstance();
			} catch (Exception e) {

				throw new RuntimeException("Erro ao carregar o esquema: " + e.getMessage());
			}
			final DOMImplementationLS domImplementationLS = (DOMImplementationLS) registry.getDOMImplementation("LS");

			SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// Every include or import is loaded by its systemId from diretorioEsquemas, joined
			// with /; a referenced file that is missing aborts schema compilation with a
			// RuntimeException.
			sf.setResourceResolver(new LSResourceResolver() {

				@Override
				public LSInput resolveResource(String type, String namespaceUri, String publicId, String systemId,
						String baseUri) {

					FileInputStream in = null;

					try {
						in = new FileInputStream(Paths.get(includedSchemasDirectory).toString() + "/" + systemId);
					} catch (FileNotFoundException e1) {
						throw new RuntimeException("Erro ao carregar o esquema: " + e1.getMessage());
					}
					LSInput input = domImplementationLS.createLSInput();
					input.setByteStream(in);
					input.setSystemId(systemId);
					return input;
				}
			});

			// schema may be a path or the schema text itself: when a file by that name exists its
			// content replaces the argument, otherwise the argument is compiled as inline XSD.
			if (new File(schema).exists()) {
				schema = readTextFile(schema);
			}

			Source schemaSource = new StreamSource(new ByteArrayInputStream(schema.getBytes()));
			Schema schemaInstance = sf.newSchema(schemaSource);
			Validator validator = schemaInstance.newValidator();

			validator.setErrorHandler(eh);

			// Rewrites the namespace URI of each element start event to the configured namespace
			// when one is given, so XML written without xmlns still matches a schema with a target
			// namespace. Attributes and end events keep their namespace; an empty namespace leaves
			// events untouched.
			class NamespaceFilter extends XMLFilterImpl {

				private final String namespace;

				public NamespaceFilter(XMLReader reader, String namespace) {
					super(reader);
					this.namespace = namespace;
				}

				@Override
				public void startElement(String namespace, String localname, String qualifiedName, Attributes atts)
						throws SAXException {

					String newNameSpace = namespace;

					if (!this.namespace.isEmpty() && !newNameSpace.equals(this.namespace)) {
						newNameSpace = this.namespace;
					}

					super.startElement(newNameSpace, localname, qualifiedName, atts);
				}
			}

			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			// External general and parameter entities are switched off on the SAX reader too,
			// matching the DOM settings.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			NamespaceFilter xmlFilter = new NamespaceFilter(xmlReader, namespace);

			Source source = new SAXSource(xmlFilter, new InputSource(new StringReader(xml)));

			validator.validate(source);

		} else {
			// Schema-less mode: validation is off, so only well-formedness problems reach the
			// handler.
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(eh);

			db.parse(new InputSource(new StringReader(xml)));
		}

		return listaErros;
	}

	/**
	 * Remove o prefixo de um xml
	 *
	 * @param xml
	 * @return xml sem o prefixo
	 */
	public static String removePrefixXml(String xml) {

		// Removes the XML declaration; because .* is greedy within a line, everything from <?xml
		// up to the last ?> on that same line is removed.
		return xml.replaceAll("\\<\\?xml.*\\?\\>", "");

	}

	/**
	 * Escapa caracteres especiais
	 *
	 * @param texto
	 * @return String
	 */
	public static String escapeJavaSpecialChars(String texto) {

		// Each real newline, carriage return and tab becomes a visible backslash followed by n, r
		// or t; the doubled escaping in the replacement yields one literal backslash.
		texto = texto.replaceAll("\\n", "\\\\n");
		texto = texto.replaceAll("\\r", "\\\\r");
		texto = texto.replaceAll("\\t", "\\\\t");

		return texto;
	}

	public static String converteMapParaQueryString(Map<String, String> map) throws UnsupportedEncodingException {

		String queryString = "";

		// Builds key=value pairs in the map's iteration order, each followed by &, then strips the
		// trailing &, e.g. an ordered map {a=1, b=2} gives a=1&b=2. Values go in without URL
		// encoding, null shows as null, and an empty map gives the empty string.
		for (String key : map.keySet()) {

			String param = map.get(key);

			queryString = String.format("%s%s=%s&", queryString, key, param);

		}
		queryString = queryString.replaceAll("&$", "");

		return queryString;
	}

	public static Date formatDateTime(String format, String data) {
		try {
			// SimpleDateFormat is lenient by default and parse stops at the end of the pattern, so
			// out-of-range fields roll over (month 13 moves into the next year) and trailing text
			// is ignored.
			return new SimpleDateFormat(format).parse(data);

		} catch (Exception e) {
			throw new EspdNeverStopUtilsException(TspdConstMessages.UTILS_ERRO_PARSEAR_DATA, className,
					e.getMessage());
		}
	}

	public static Date xmlDateToDate(String date) {

		// A trailing offset such as -03:00 is ignored by the parse, so the value is read in the
		// JVM default time zone. Empty text gives null; null text throws.
		if (date.isEmpty() == false) {
			return formatDateTime("yyyy-MM-dd'T'HH:mm:ss", date);
		}
		return null;
	}

	public static String dateToStr(Date date) {

		// Every space becomes T and the last two characters are cut, so text shaped like
		// yyyy-MM-dd HH:mm:ss.0 becomes yyyy-MM-ddTHH:mm:ss; other toString layouts give other
		// results.
		String d = date.toString();
		d = d.replace(" ", "T");
		d = d.substring(0, d.length() - 2);

		return d;
	}

	public static String removeLastChar(String str, String chr) {

		return replaceLastChar(str, chr, "");
	}

	public static String replaceLastChar(String str, String chr, String substitute) {

		// chr is a regular expression anchored by $, so characters such as . or | keep their regex
		// meaning; e.g. removeLastChar("a,b,", ",") gives a,b. Only the match at the very end is
		// replaced.
		return str.replaceAll(chr + "$", substitute);
	}

	/**
	 * Remove a tag de início e fim do conteúdo CDATA
	 *
	 * @param cdata
	 * @return String do conteúdo no CDATA
	 */
	public static String removeCData(String cdata) {

		// Unwraps only when the whole string starts with <![CDATA[ and ends with ]]>; since . does
		// not cross line breaks, multi-line content is returned unchanged, as is text without the
		// markers.
		return cdata.replaceAll("^<!\\[CDATA\\[(.*)\\]\\]>$", "$1");

	}

	/**
	 * Converte uma variável Boolean para uma String nos valores 1 e 0
	 *
	 * @param bit
	 * @return "1" caso o Boolean seja verdadeiro e "0" caso falso
	 */
	public static String convertBooleanToBit(Boolean bit) {

		// A null argument throws NullPointerException on unboxing.
		if (bit) {
			return "1";
		} else {
			return "0";
		}
	}

	/**
	 * Converte uma variável boolean para uma String True ou False
	 *
	 * @param bit
	 * @return "True" caso o Boolean seja verdadeiro, "False" caso seja false
	 */
	public static String convertBooleanToString(Boolean bit) {

		return bit ? "True" : "False";
	}

	/**
	 * Converte uma String nos valores "1" ou "0" para uma String True ou False
	 *
	 * @param bit
	 * @return "True" caso a String bit seja "1", "False" caso contrário
	 */
	public static String convertBitToString(String bit) {

		return "1".equals(bit) ? "True" : "False";
	}

	/**
	 * Converte uma String nos valores "1" ou "0" para um Boolean
	 *
	 * @param bit
	 * @return true caso a String bit seja "1", false caso seja "0" e o parse do valor caso
	 *         contrário. Ex.: String "true" seria true.
	 */
	public static Boolean convertBitToBoolean(String bit) {

		if (bit.equals("1")) {
			return true;
		}

		if (bit.equals("0")) {
			return false;
		}

		// parseBoolean gives true only for true in any letter case; any other text is false, and
		// null throws earlier on equals.
		return Boolean.parseBoolean(bit);
	}

	/**
	 * Converte o XML em String para Document
	 *
	 * @param xml
	 * @return Document
	 */
	public static Document loadXMLFromString(String xml) throws Exception {

		// Namespace-unaware parser, as in getValueTagXPath; entity and DTD loading are disabled
		// before the builder is created.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		desabilitarEntidadesExternas(factory);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml));
		return builder.parse(is);
	}

	/**
	 * Retira a codificação BOM do XML
	 *
	 * @param input os dados com codificação BOM
	 * @return encodedString os dados sem codificação BOM
	 * @throws IOException
	 */
	public static String takeOffBOM(InputStream input) throws IOException {

		// The default BOMInputStream skips a leading UTF-8 byte-order mark; the rest is decoded as
		// UTF-8 and the stream is read to its end without being closed.
		String encodedString = IOUtils.toString(new BOMInputStream(input), "UTF-8");
		return encodedString;
	}

	public static String compresXml(String xml) {
		// Removes line breaks and indentation between > (or &gt;) and the next < (or &lt;),
		// keeping both through groups 1 and 5, e.g. >, newline, four spaces, < becomes ><. At
		// least one break is needed and only tabs may precede it, so spaces before a break prevent
		// the match.
		String s1 = "(>|&gt;){1,1}(\\t)*(\\n|\\r)+(\\s)*(<|&lt;){1,1}";
		String s2 = "$1$5";
		if (xml != null)
			return xml.trim().replaceAll(s1, s2);
		else
			return null;
	}

	public static void validarNumero(String numero) {

	    if(numero.isEmpty() == false) {

			try {
				// Empty passes; otherwise the value must parse as an int, be 0 or more and have at
				// most nine characters, e.g. 123456789 passes and 1234567890 fails on length. Any
				// failure becomes EspdNeverStopCampoInvalidoException.
				if (Integer.parseInt(numero) <= -1 || numero.length() > 9) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
		
				throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_NUMERO_INICIAL_NUMERO, className);
			}
		}
	}

	public static void validarSerie(String numero) {

	    if(numero.isEmpty() == false) {
			try {
				
				// Same rule for the series with at most three characters, so 999 passes and 1000
				// fails.
				if (Integer.parseInt(numero) < 0 || numero.length() > 3) {
										
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
		
				throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_SERIE_NUMERO, className);
			}
		}
			
	}

	/**
	 * Verifica se está executando os testes.
	 *
	 * @return TRUE - Caso seja executando os testes. FALSE - Caso não esteja executando os testes.
	 */
	public static boolean isJUnitTest() {
		if (isTest) {
			return true;
		}
		// After the flag, scans the current stack for a class whose name contains
		// org.junit.runners; runners from other packages are not detected.
		for (StackTraceElement element : Arrays.asList(Thread.currentThread().getStackTrace())) {
			if (element.getClassName().contains("org.junit.runners")) {
				return true;
			}
		}
		return false;
	}

	public static TspdNFCe getNotaNeverstopDB(String key) {
		// Runs its own transaction: lookup by primary key, a missing record raises the not-found
		// exception, and any exception rolls back and is rethrown unchanged.
		Session.begin();
		try {
			TspdNFCe tspdNFCe = (TspdNFCe) Session.getById(TspdNFCe.class, key);

			if (tspdNFCe == null) {
				throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.NOTA_NAO_ENCONTRADA, className, key);
			}
			Session.commit();
			return tspdNFCe;
		} catch (Exception ex) {
			Session.rollback();
			throw ex;
		}
	}

	/**
	 * Valida se a nota neverstop acabou de ser enviada ou não para o banco de dados. Faz isso
	 * através do campo dtcadastro da nota.
	 *
	 * @return TRUE - Caso seja uma nota recém enviada para o neverstop. FALSE - Caso não seja uma nota recém
	 *         enviada para o neverstop.
	 */
	public static boolean acabouDeSerEnviada(TspdNFCe tspdNFCe) {
		Long segundos = 0L;
		Long periodoValidacao = 5L;
		// The window is 5 × 60 × 1000 = 300000 ms, and the difference kept in segundos is also in
		// milliseconds. A registration time up to 300000 ms ago, or in the future, gives true; a
		// null one gives false.
		Long milisegundos = (periodoValidacao * 60) * 1000;
		boolean notaEnviada = false;

		if (tspdNFCe.getDtcadastro() != null) {
			segundos = new Date().getTime() - tspdNFCe.getDtcadastro().getTime();
			notaEnviada = segundos <= milisegundos;
		}

		return notaEnviada;
	}

	/**
	 * Adquire um CFe através da chave dada como parâmetro.
	 *
	 * @param key - Chave utilizada para localizar o CFe.
	 *
	 * @return TspdCFeSat - Objeto do tipo TspdCFeSat encontrado.
	 */
	public static TspdCFeSat getCFeNeverstopDB(String key) {

		// Opens no transaction, so it depends on the caller's session state; a missing record
		// raises the same exception type as the NFCe lookup.
		TspdCFeSat tspdCFeSat = (TspdCFeSat) Session.getById(TspdCFeSat.class, key);

		if (tspdCFeSat == null) {
			throw new EspdNeverStopNFCeNaoEncontradaException(TspdConstMessages.NOTA_NAO_ENCONTRADA, className, key);
		}

		return tspdCFeSat;
	}

	public static boolean isExceptionDuplicidadeDeNota(String tipoExcecao) {
		// Case-insensitive search anywhere in the text, so a full class name or a message
		// containing any of the three names matches.
		Pattern p = Pattern.compile("EspdManDuplicidadeChaveException|EspdManChaveJaCadastradaException|EspdManNFCeNotaJaExisteException",
				Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(tipoExcecao);

		return m.find();
	}

	public static boolean isEspdAPIWebAuthenticationException(String tipoExcecao) {
		Pattern p = Pattern.compile("EspdAPIWebAuthenticationException", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(tipoExcecao);

		return m.find();
	}

	/**
	 * Verifica através de regex se a mensagem recebida é uma exceção.
	 * 
	 * @param mensagem - mensagem
	 * @return TRUE - caso seja uma mensagem de alguma exceção FALSE - caso contrário.
	 */
	public static boolean isException(String mensagem) {
		// True whenever the word appears in any letter case, so ordinary text that mentions it
		// also counts.
		Pattern p = Pattern.compile("Exception", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(mensagem);
		return m.find();
	}

	/**
	 * Verifica se a string recebida é nula ou vazia.
	 * 
	 * @param str - String utilizada como base.
	 * @return TRUE caso seja nula ou vazia.
	 */
	public static boolean isStringVaziaOuNula(String str) {
		return str == null || str.isEmpty();
	}

	/**
	 * Adquire a versão atual do neverstop.
	 * 
	 * @return Versão atual do neverstop.
	 */
	public static String getVersaoAtualNeverStop() {

		// Returns the cached value once a non-empty version has been read; until then each call
		// rereads the file, relative to the working directory, and trims it. A read failure is
		// handled, logged at FATAL, and leaves the empty string.
		if (!neverstopVersion.isEmpty()) {
			return neverstopVersion;
		}

		try {
			neverstopVersion = com.google.common.io.Files
					.toString(new File("./resources/neverstop.version"), Charsets.UTF_8)
					.trim();
		} catch (IOException e) {
			TspdException.handleException(e);
			TspdLog.log(className, Level.FATAL, TspdConstMessages.ARQUIVO_NAO_PODE_SER_LIDO);
		}

		return neverstopVersion;
	}

	public static int getQuantidadeConexoesBD() {
		BigInteger qntConexoes = null;

		Session.begin();
		try {
			// Counts rows of information_schema.sessions in its own transaction; the single result
			// is cast to BigInteger, and any exception leads to a rollback.
			qntConexoes = (BigInteger) Session.getSession().createSQLQuery("select count(*) from information_schema.sessions;")
					.uniqueResult();

			Session.commit();
		} catch (Exception ex) {
			Session.rollback();
		}

		return qntConexoes.intValue();
	}

	public static String strToMD5(String password) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(password.getBytes());
		byte[] digest = md.digest();
		StringBuffer sb = new StringBuffer();
		for (byte b : digest) {
			// Adding 0x100 and printing in radix 16 gives three digits, of which the first is
			// dropped, e.g. 0x05 gives 105, then 05; the result is 32 lowercase hex digits.
			sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}

	public static boolean isValidMD5(String str) {
		// Any 32-character hex string, in either letter case, is taken as an MD5 hash.
		return str.matches("[a-fA-F0-9]{32}");
	}

	public static String passwordToMD5(String password) throws NoSuchAlgorithmException {
		// A value that already looks like an MD5 hash is returned as is, so it is not hashed
		// twice; any other text is hashed.
		return isValidMD5(password) ? password : strToMD5(password);
	}

	public static String insertNamespace(String xml) {
		// Looks only at the first <infNFe ...> opening tag; when it lacks the fiscal namespace
		// declaration, the declaration is inserted after every <infNFe in the text. Without that
		// tag the text is unchanged.
		Pattern p = Pattern.compile("<infNFe.*?>");
		Matcher m = p.matcher(xml);
		if (m.find()) {
			String group = m.group();
			if (!group.contains("xmlns=\"http://www.portalfiscal.inf.br/nfe\"")) {
				xml = xml.replace("<infNFe", "<infNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"");
			}
		}
		return xml;
	}

	public static String getDigestValue(String infNFe) {
		String digestValue = "";
		try {
			// Namespace first so the canonical form carries it, then exclusive c14n, SHA-1, and
			// Base64 of the 20-byte hash, which gives 28 characters. Any failure is printed and
			// the empty string returned.
			String xmlNS = insertNamespace(infNFe);
			byte[] canonicalizeString = canonicalizeString(xmlNS);
			byte[] sha1 = DigestUtils.sha1(canonicalizeString);
			Base64 b = new Base64();
			digestValue = b.encodeToString(sha1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digestValue;
	}

	public static boolean isSameDayDate(Date date1, Date date2) {
		// Compares year and day-of-year in the JVM default time zone, so two instants on the same
		// UTC day can still differ.
		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();

		calendar1.setTime(date1);
		calendar2.setTime(date2);

		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
	}

	public static Date addDays(Date date, int days) {
		GregorianCalendar gcalendar = new GregorianCalendar();
		gcalendar.setTime(date);
		// Calendar arithmetic rolls across month and year ends; a negative count moves backwards.
		gcalendar.add(Calendar.DATE, days);
		return gcalendar.getTime();
	}

	public static int differenceBetweenDays(Date date1, Date date2) {
		int difference = 0;

		Calendar calendar1 = Calendar.getInstance();
		Calendar calendar2 = Calendar.getInstance();

		calendar1.setTime(date1);
		calendar2.setTime(date2);

		// date1's day-of-year minus date2's, positive when date1 is later, e.g. day 70 minus day
		// 63 gives 7. Dates in different years give 0.
		if (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
			difference = calendar1.get(Calendar.DAY_OF_YEAR) - calendar2.get(Calendar.DAY_OF_YEAR);
		}

		return difference;
	}

	public static boolean isEntradaContingencia(String xml) {
		// Codes 2, 3, 4 and 9 count as contingency; any other value, including a missing tag that
		// getValueTag returns as empty, does not.
		String[] tpContingencia = new String[] { "2", "3", "4", "9" };
		String tag = getValueTag(xml, "tpEmis");

		if (Arrays.asList(tpContingencia).contains(tag)) {
			return true;
		}

		return false;
	}

	public static boolean isChaveNFCe(String chave) {
		String documentoChaveNota = TspdUtils.getDocumentoByChave(chave);

		if (documentoChaveNota.equals("NFCe")) {
			return true;
		}

		if (documentoChaveNota.equals("CFeSat")) {
			return false;
		}

		// Every key not recognized as CFeSat counts as NFCe, unknown model codes included.
		return true;
	}

	/**
	 * Adquire o documento através da chave de uma nota.
	 * 
	 * @param key - Chave para buscar o documento associado.
	 * @return NFCe | CFeSat.
	 */
	public static String getDocumentoByChave(String key) {

		if (key == null || key.length() == 0) {
			throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.IMPRIMIR_PARAMETRO_CHAVENOTA_NAO_INFORMADO, className);
		}

		String tspdDocumentoChaveNota;
		// Characters 20 and 21 hold the document model: 65 maps to NFCe, 59 to CFeSat, anything
		// else defaults to NFCe. A non-empty key shorter than 22 characters throws
		// StringIndexOutOfBoundsException.
		String documentoChave = key.substring(20, 22);

		if (documentoChave.equals("65")) {
			tspdDocumentoChaveNota = "NFCe";
		} else if (documentoChave.equals("59")) {
			tspdDocumentoChaveNota = "CFeSat";
		} else {
			tspdDocumentoChaveNota = "NFCe";
		}

		return tspdDocumentoChaveNota;
	}

	public static String getCnpjByChave(String chave) {
		if (chave == null || chave.length() == 0) {
			throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.IMPRIMIR_PARAMETRO_CHAVENOTA_NAO_INFORMADO, className);
		}

		// Characters 6 to 19 form the 14-digit emitter CNPJ; a key shorter than 20 characters
		// throws StringIndexOutOfBoundsException.
		return chave.substring(6, 20);
	}

	/**
	 * Gera um número de sessão.
	 *
	 * @return Número da sessão gerado.
	 */
	public static int getNumeroSessao() {
		int qntCaracteres = 6;
		int tamanhoCaracterizacao = 1;

		for (int index = 0; index < qntCaracteres; index++) {
			// The loop gives 10^6 = 1000000, so nextInt yields 0 to 999999.
			tamanhoCaracterizacao *= 10;
		}

		int numeroSessao = new Random().nextInt(tamanhoCaracterizacao);

		// Values below 100000 are drawn again through recursion, about one draw in ten, so the
		// result always has exactly six digits.
		if (numeroSessao >= tamanhoCaracterizacao / 10) {
			return numeroSessao;
		} else {
			return getNumeroSessao();
		}
	}

	/**
	 * Converte a String recebida no formato AAAAMMDD em uma Data.
	 * 
	 * @param dmi - String codificada como Demissão CFe.
	 * @return Data de emissão do CFe.
	 */
	public static Date demiCFeToDate(String dmi) {
		// Splits AAAAMMDD into year, month and day and reparses them joined with dashes; fewer
		// than eight characters throw StringIndexOutOfBoundsException and extra characters are
		// ignored.
		String ano = dmi.substring(0, 4);
		String mes = dmi.substring(4, 6);
		String dia = dmi.substring(6, 8);
		return TspdUtils.formatDateTime("yyy-MM-dd", String.format("%s-%s-%s", ano, mes, dia));
	}

	/**
	 * Converte a String recebida no formato HHMMSS em uma Hora.
	 * 
	 * @param hmi - String codificada como Hora Emissão CFe
	 * @return Hora de emissão do CFe.
	 */
	public static Date hemiCFeToDate(String hmi) {
		String hora = hmi.substring(0, 2);
		String minutos = hmi.substring(2, 4);
		String segundos = hmi.substring(4, 6);
		// Only the clock time is meaningful; the date fields of the result stay at the formatter's
		// base day.
		return TspdUtils.formatDateTime("HH:mm:ss", String.format("%s:%s:%s", hora, minutos, segundos));
	}

	/**
	 * Limpa o nome da dll neverstop e retorna o nome da dll pronta para ser usada.
	 *
	 * @param dll - Nome da dll neverstop.
	 * @return nome da dll sem informações desnecessárias. (Caso seja SAT)
	 */
	public static String trataNomeDll(String dll) {
		if (dll.endsWith("so")) {
			// For names ending in so, every lib and .so substring is removed, e.g. libsat.so
			// becomes sat; other names pass unchanged.
			return dll.replace("lib", "").replace(".so", "");
		} else {
			return dll;
		}
	}
	/**
	 * Responsavel por verificar se é régua SAT
	 *
	 * @param configuracao
	 * @return Boolean
	 */
	public static boolean isSAT(TspdCaseInsensitiveHashMap configuracao) {

		// Searches the raw configuration text, not parsed keys, for signac_b12 or <signac> in any
		// letter case; the backslashes only quote the angle brackets.
		Pattern p = Pattern.compile("signac_b12|\\<signac\\>", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(configuracao.getConteudoOriginal());
		return m.find();
	}


	/**
	 * Verifica se a interface informada na configuração é uma das interfaces do MFe.
	 *
	 * @param configuracao
	 * @return Boolean
	 */
	public static boolean isMFe(TspdCaseInsensitiveHashMap configuracao) {
		String interfaceMFe = "";

		// Reads the interface key through the case-insensitive map; a missing or empty value, or a
		// name outside the five listed, gives false.
		if (configuracao.get("interface") != null) {
			interfaceMFe = configuracao.get("interface");
		}

		switch (interfaceMFe.toLowerCase()) {
		case "":
			return false;
		case "enviardadosvenda":
		case "enviarpagamento":
		case "enviarstatuspagamento":
		case "verificarstatusvalidador":
		case "respostafiscal":
			return true;
		default:
			return false;
		}
	}

	public static void escreverIniMockSat(String nomeArquivo, String conteudo) {
		BufferedWriter bw = null;
		try {
			// Fixed path relative to the working directory, overwritten each call. If opening
			// fails, bw stays null and the failure on close is caught and ignored.
			bw = new BufferedWriter(new FileWriter("src/test/resources/mock_sat/" + nomeArquivo + ".txt"));
			bw.write(conteudo);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				bw.close();
			} catch (Exception ex) {

			}
		}
	}

	public static String lerIniMockSat(String nomeArquivo) {
		String linha = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader("src/test/resources/mock_sat/" + nomeArquivo + ".txt"));
			String temp;
			while ((temp = br.readLine()) != null) {
				// Lines are joined with no separator; a missing file prints the error and gives
				// the empty string.
				linha += temp;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		return linha;
	}

	public static void salvarNumeracaoInicial(String cnpj, String serie, String numero) {

		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_SALVANDO_NUMERO_INICIAL);

		// Empty serie or numero saves nothing. Otherwise an existing counter for the CNPJ and
		// series is updated, or a new one is created, then saved and committed. Non-numeric values
		// or persistence errors roll back and raise EspdNeverStopSalvarNumeracaoInicialException.
		if (serie.isEmpty() == false && numero.isEmpty() == false) {

			Session.begin();

			try {
				Integer serieInteger = Integer.parseInt(serie);
				Integer numeroInicial = Integer.parseInt(numero);

				TspdLog.log(MainGuiController.class.getSimpleName(), Level.WARN, TspdConstMessages.LOG_SALVANDO_NUMEROSINICIAL, cnpj, serieInteger, numeroInicial);
				
				// Single quotes in the CNPJ are doubled so the value stays inside the quoted
				// literal; the series goes in as a number.
				TspdNumAutomatico tspdNumAutomatico = (TspdNumAutomatico) Session.get(String.format("FROM TspdNumAutomatico WHERE serie = %s and cnpj = '%s'", serieInteger, cnpj.replace("'", "''")));
	
				if (tspdNumAutomatico != null) {
					tspdNumAutomatico.setNumero(numeroInicial);
				} else {
					tspdNumAutomatico = new TspdNumAutomatico(cnpj, serieInteger, numeroInicial);
				}
	
				Session.save(tspdNumAutomatico);
				Session.commit();
			} catch (Exception ex) {
				TspdLog.log(MainGuiController.class.getSimpleName(), Level.WARN, TspdConstMessages.LOG_ERRO_SALVA_NUMEROINICIAL_DESKTOP, ex.getMessage());
				Session.rollback();
				throw new EspdNeverStopSalvarNumeracaoInicialException(TspdConstMessages.LOG_ERRO_SALVA_NUMEROINICIAL_DESKTOP, "TspdUtils", ex.getMessage());
			}
		}

	}

	/**
	 * Responsável por verificar se a numeração da nota será sequencial.
	 *
	 * @param cnpj
	 * @param serie
	 * @param numero
	 */
	public static void verificaNumeracaoSequencial(String cnpj, String serie, String numero) {

		// All three values are required, otherwise nothing is checked. With no saved counter only
		// numbers up to 1 pass; with saved counter N the number must be N + 1, e.g. saved 41
		// accepts 42 and rejects 41 or 43. Any exception rolls back and is rethrown.
		if (cnpj.isEmpty() == false && serie.isEmpty() == false && numero.isEmpty() == false) {
			Session.begin();
			try {
				
				TspdLog.log("TspdUtils", Level.INFO, "Verificando numeração sequencial.");
				
				Integer serieInteger = Integer.parseInt(serie);
				Integer numeroInicial = Integer.parseInt(numero);
	
				TspdNumAutomatico tspdNumAutomatico = (TspdNumAutomatico) Session.get(String.format("FROM TspdNumAutomatico WHERE serie = %s and cnpj = '%s'", serieInteger, cnpj.replace("'", "''")));
	
				if (tspdNumAutomatico == null) {
	
					if (numeroInicial > 1) {
						throw new EspdNeverStopNumeroNaoSequencialException(TspdConstMessages.NUMERO_NAO_SEQUENCIAL, "TspdUtils", numeroInicial, serieInteger,
								cnpj, 0);
					}
				} else {
	
					// numeroInicial is unboxed for this comparison, so it compares values.
					if (numeroInicial != tspdNumAutomatico.getNumero() + 1) {
						throw new EspdNeverStopNumeroNaoSequencialException(TspdConstMessages.NUMERO_NAO_SEQUENCIAL, "TspdUtils", numeroInicial, serieInteger,
								cnpj, tspdNumAutomatico.getNumero());
					}
				}
				Session.commit();
				TspdLog.log("TspdUtils", Level.INFO, "Finalizado verificação de numeração sequencial.");
			} catch (Exception ex) {
				Session.rollback();
				throw ex;
			}
			
		}
	 
	}

	/**
	 * Responsável por tratar a senha que irá ser salva.
	 *
	 * @param properties
	 * @param tag
	 * @param senha
	 * @throws NoSuchAlgorithmException
	 */
	public static void tratarSenha(TspdProperties properties, String tag, String senha) throws NoSuchAlgorithmException {
		// The stored value is always an MD5 hex string: hashed here unless it already has the
		// 32-hex-digit form.
		if (isValidMD5(senha)) {
			properties.setProperty(tag, senha);
		} else {
			properties.setProperty(tag, strToMD5(senha));
		}
	}

	/**
	 * Valida a senha de segurança.
	 * 
	 * @param senha
	 */
	public static void validarSenhaSeguranca(String senha) {

		// That one literal is accepted without further checks; any other value is hashed and must
		// equal the configured hash exactly, so the stored hash has to be lowercase hex. A
		// mismatch or a missing algorithm raises EspdNeverStopSenhaIncorretaException.
		if (!senha.equals("<SENHA_MESTRE>")) {

			String senhaMD5 = "";
			try {
				senhaMD5 = strToMD5(senha);
			} catch (NoSuchAlgorithmException e) {
				throw new EspdNeverStopSenhaIncorretaException(TspdConstMessages.ERRO_SENHASEGURANCA_INCORRETA_EXCEPTION, className);
			}

			if (!senhaMD5.equals(TspdConfigNeverStop.getSenhaSeguranca())) {
				throw new EspdNeverStopSenhaIncorretaException(TspdConstMessages.ERRO_SENHASEGURANCA_INCORRETA_EXCEPTION, className);
			}
		}

	}

	/**
	 * Responsável por salvar a String recebida em um arquivo físico.
	 * 
	 * @param conteudo      - Conteúdo a ser salvo.
	 * @param path          - Diretório que será salvo.
	 * @param nomeDoArquivo - Nome do arquivo.
	 */
	public static void saveToFile(String conteudo, String path, String nomeDoArquivo) {

		// Only the exact empty string is rejected; null passes and PrintWriter prints it as null.
		if ("".equals(conteudo)) {
			throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.ERRO_PARAMETRO_VAZIO_EXCEPTION, className);
		}

		// Creates the target directory first so a missing path does not fail the write.
		forceDirectory(path);

		PrintWriter writer;
		try {
			// Written as UTF-8, with println adding a final line separator; an existing file is
			// overwritten.
			writer = new PrintWriter(Paths.get(path, nomeDoArquivo).toFile(), "UTF-8");
			writer.println(conteudo);
			writer.close();
		} catch (FileNotFoundException | UnsupportedEncodingException e) {
			throw new EspdNeverStopSalvarArquivoException(TspdConstMessages.ERRO_SALVAR_ARQUIVO_EXCEPTION, className, Paths.get(path, nomeDoArquivo).toString(), e.getMessage());
		}

	}

	/**
	 * Responsavel por deletar arquivos/pastas dentro do Diretorio
	 *
	 * @param diretorio
	 * @return Boolean
	 */
	public static boolean deleteDirectory(String diretorio) {

		File dir = new File(diretorio);
		File[] files = null;
		boolean isDelete = true;

		// Deletes children depth-first, then the directory; only the final delete sets the result,
		// so a nested failure shows up as that delete failing on a non-empty directory. A path
		// that does not exist returns true.
		if (dir.exists()) {
			if (dir.isDirectory()) {
				files = dir.listFiles();
				if (files != null) {
					for (File f : files) {
						deleteDirectory(f.getAbsolutePath());
					}
					isDelete = dir.delete();
				}
			} else {
				isDelete = dir.delete();
			}

			if (!isDelete) {
				if (dir.isDirectory()) {
					System.out.println("Não foi possível excluir o diretório: " + dir.getAbsolutePath());
				} else {
					System.out.println("Não foi possível excluir o arquivo: " + dir.getAbsolutePath());
				}
			}
		}

		return isDelete;
	}

	public static boolean deleteDir(File dir) {
		// Stops at the first entry it cannot remove and returns false, leaving the rest in place;
		// the directory itself is deleted last.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Responsável por validar se o cnpj da entrada é igual ao cnpj da configuração.
	 *
	 * @param retorno
	 */
	public static void verificaCnpjEntrada(TspdConverterReturn retorno) {
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VERIFICANDO_CNPJ_ENTRADA);
		String tagEmit = "emit", tagCnpj = "CNPJ";

		String cnpj;

		try {
			// Takes the emit block first and then the CNPJ inside it, so identifiers of other
			// parties are not picked up. getValueTag returns empty instead of throwing, so an
			// emitter without CNPJ reaches the comparison as the empty string.
			String tagHashMapEmit = TspdUtils.getValueTag(retorno.getXmlNota(), tagEmit);
			cnpj = TspdUtils.getValueTag(tagHashMapEmit, tagCnpj);
		} catch (Exception e) {
			throw new EspdNeverStopVerificaCnpjArqIntegracaoException(TspdConstMessages.ERRO_VERIFICA_CNPJ_ARQ_INTEGRACAO, className,
					e.getMessage());
		}

		// Exact string comparison with the configured CNPJ; any difference, punctuation included,
		// is logged and raised as EspdNeverStopCnpjDiferenteConfiguracaoException.
		if (!TspdConfigEdoc.getCnpj().equals(cnpj)) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.ERRO_CNPJENTRADA_DIFERENTE_CNPJCONFIGURADO, cnpj,
					TspdConfigEdoc.getCnpj());
			throw new EspdNeverStopCnpjDiferenteConfiguracaoException(TspdConstMessages.ERRO_CNPJENTRADA_DIFERENTE_CNPJCONFIGURADO,
					className, cnpj, TspdConfigEdoc.getCnpj());
		}

		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_TERMINO_VERIFICACAO_CNPJ_ENTRADA, cnpj, TspdConfigEdoc.getCnpj());
	}

	/**
	 * Responsável por validar se o cnpj da entrada é igual ao cnpj da configuração.
	 *
	 * @param cancelInfo
	 */
	public static void verificaCnpjEntradaCancelamento(TspdCaseInsensitiveHashMap cancelInfo) {
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_VERIFICANDO_CNPJ_ENTRADA);

		String chaveNota = cancelInfo.get("chavenota");

		// The CNPJ comes from characters 6 to 19 of the chavenota key rather than from a document
		// body; a missing key raises the parameter-not-found exception.
		String cnpj = getCnpjByChave(chaveNota);

		if (!TspdConfigEdoc.getCnpj().equals(cnpj)) {
			TspdLog.log(className, Level.INFO, TspdConstMessages.ERRO_CNPJENTRADA_DIFERENTE_CNPJCONFIGURADO, cnpj,
					TspdConfigEdoc.getCnpj());
			throw new EspdNeverStopCnpjDiferenteConfiguracaoException(TspdConstMessages.ERRO_CNPJENTRADA_DIFERENTE_CNPJCONFIGURADO,
					className, cnpj, TspdConfigEdoc.getCnpj());
		}

		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_TERMINO_VERIFICACAO_CNPJ_ENTRADA, cnpj, TspdConfigEdoc.getCnpj());
	}

	public static String getConsumidor(XPath xpath, Document doc) throws XPathException {
		String xpathCNPJ = "//dest/CNPJ";
		String xpathCPF = "//dest/CPF";
		String xpathEstrangeiro = "//dest/idEstrangeiro";

		String cnpj = xpath.evaluate(xpathCNPJ, doc);
		String cpf = xpath.evaluate(xpathCPF, doc);
		String estrangeiro = xpath.evaluate(xpathEstrangeiro, doc);

		// Priority is CNPJ, then CPF, then foreign ID; when none is present the result is the
		// empty string.
		if (!cnpj.isEmpty()) {
			return cnpj;
		} else if (!cpf.isEmpty()) {
			return cpf;
		} else {
			return estrangeiro;
		}

	}

	public static String getId(XPath xpath, Document doc) {
		String xpathId = "//@Id";

		try {
			// Evaluated as a string, //@Id gives the value of the first Id attribute in document
			// order; failures are wrapped with their cause.
			return xpath.evaluate(xpathId, doc);
		} catch (Exception e) {
			throw new EspdNeverStopImpressaoException(e.getCause());
		}
	}

	public static String getUFDoXml(String xml) {
		// local-name() matches whatever namespace or prefix the document uses; the first UF under
		// emit is returned.
		String xpathUF = "//*[local-name()='emit']//*[local-name()='UF']";

		return getValueTagXPath(xml, xpathUF);
	}

	public static String getAmbiente(String xml) {

		String tpAmb = getValueTag(xml, "tpAmb");

		// Only tpAmb 1 means production; every other value, a missing tag included, is treated as
		// homologation.
		if (tpAmb.equals("1")) {
			return "producao";
		} else {
			return "homologacao";
		}
	}

	public static String DynamicRemoveAccents(String str, String t) {
		// Both tables are aligned by position, index k of comAcentos mapping to index k of
		// semAcentos, so edits must keep lengths and order equal.
		String comAcentos = "áéíóúàèìòùâêîôûäëïöüãõñçÁÉÍÓÚÀÈÌÒÙÂÊÎÔÛÄËÏÖÜÃÕÑÇºª";
		String semAcentos = "aeiouaeiouaeiouaeiouaoncAEIOUAEIOUAEIOUAEIOUAONCoa";
		
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_REMOVENDO_ACENTOS, t);
		
		StringBuilder sb = new StringBuilder(str);
		for (int i = 0; i < str.length(); i++) {
			if (isValidCharacter(str.charAt(i), comAcentos)) {
					Integer index = comAcentos.indexOf(str.charAt(i));
					// A character is replaced only when it is in the table and also appears in t,
					// e.g. str ação with t ç gives acão.
					if (index != -1 && t.indexOf(str.charAt(i)) != -1) {
						sb.setCharAt(i, semAcentos.charAt(index));
					}
			}
		}
		
		String resultado = sb.toString();
		
		for (int ii = 0; ii < t.length()-1; ii++) {
			resultado.replaceAll(Character.toString(t.charAt(ii)),"");
		}
		TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_REMOVENDO_ACENTOS_FINAL);
		return resultado;
	}

	private static Boolean isValidCharacter(char charAt, String comAcentos) {			
		// True for any letter or for any character listed in comAcentos.
		if (Character.isLetter(charAt) || comAcentos.indexOf(charAt)>-1) {
			return true;
		}
		
		return false;
	}

	/**
	 * Conta a quantidade de vezes que um texto existe dentro outro.
	 * 
	 * @param text      - Texto que terá o texto verificado.
	 * @param subString - String a ser verificada quantas vezes repete-se no texto.
	 * @return Quantidade de vezes que a subString existe no texto.
	 */
	public static Integer countStr(String text, String subString) {
		int lastIndex = 0;
		int count = 0;

		while (lastIndex != -1) {

			// Each search resumes after the previous match, so occurrences do not overlap: aa in
			// aaaa counts 2, not 3.
			lastIndex = text.indexOf(subString, lastIndex);

			if (lastIndex != -1) {
				count++;
				lastIndex += subString.length();
			}
		}

		return count;
	}

	/**
	 * Corrige as incompatibilidades mais recorrentes do uso de acento e cedilha vindas do cliente.
	 * 
	 * @param str - String que terá as substituições feitas.
	 * @return Retorna a mesma String corrigida se for necessário.
	 */
	public static String corrigeCaracteres(String str) {
		// Three fixed replacements applied in this order; all other text is unchanged.
		return str.replace("Ã‰", "É").replace("Ã§Ã£", "çã").replace("ÃŠ", "Ê");
	}

	public static void zipFolder(Path sourceFolderPath, Path zipPath) throws IOException {
		// try-with-resources closes the archive even when the walk fails.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath.toFile()))) {
			Files.walkFileTree(sourceFolderPath, new SimpleFileVisitor<Path>() {
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

					// Entries are named relative to the source folder; when the source is a single
					// file, relativize would give an empty name, so the file name is used.
					zos.putNextEntry(new ZipEntry(file.equals(sourceFolderPath) ? file.getFileName().toString() : sourceFolderPath.relativize(file).toString()));
					Files.copy(file, zos);
					zos.closeEntry();
					return FileVisitResult.CONTINUE;
				}

				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {

					// Each directory gets an entry ending in / so empty directories are kept in
					// the archive.
					zos.putNextEntry(new ZipEntry(sourceFolderPath.relativize(dir).toString() + "/"));
					zos.closeEntry();
					return FileVisitResult.CONTINUE;
				}
			});
		}
	}

	public static String pegaConteudoCData(String xml) {
		try {
			int inicioCData = xml.indexOf("<![CDATA[");
			// Returns the first CDATA section with its markers, up to the first ]]>; when the
			// opening marker is absent substring throws, which becomes
			// EspdNeverStopErroAoCarregarRespostaFiscalException.
			int finalCData = xml.indexOf("]]>") + 3;

			String segmentoCData = xml.substring(inicioCData, finalCData);
			return segmentoCData;
		} catch (Exception ex) {
			throw new EspdNeverStopErroAoCarregarRespostaFiscalException(TspdConstMessages.ERRO_TRATAR_RESPOSTA_FISCAL_MFE,
					className, ex.getMessage());
		}
	}

	/**
	 * Responsável por tratar os XMLs que estão em um CDATA.
	 *
	 * @param s String do CDATA.
	 * @param i String completa a qual o CDATA se encontra.
	 * @param delimitadorLinha Delimitador de linha.
	 * @return String original com a String do CDATA tratada.
	 */
	public static String trataConteudoCDATA(String s, String i, String delimitadorLinha) {
		String linha_final = "";

		// If the CDATA text contains CRLF, delimitadorLinha is replaced by the &spdDelimiter;
		// marker, otherwise every LF is; the converted text then replaces every occurrence of s
		// inside i.
		if (s.contains("\r\n")) {
			linha_final = s.replace(delimitadorLinha, "&spdDelimiter;");
		} else {
			linha_final = s.replace("\n", "&spdDelimiter;");
		}
		i = i.replace(s, linha_final);
		return i;
	}

	public static boolean executaAplicativoAgendadorTarefas(boolean agendar) {
		try {
			// Starts the helper and waits a fixed 500 ms without waiting for it to finish; false
			// only on an I/O error or an interrupted sleep. The not-found exception from the path
			// lookup is not caught.
			Runtime.getRuntime().exec(getComandoAgendadorTarefas(agendar));
			Thread.sleep(500);
		} catch (IOException | InterruptedException e) {
			return false;
		}
		
		return true;
	}

	private static String getComandoAgendadorTarefas(boolean agendar) {
		// Helper path, then the quoted main executable path, then the quoted action, Iniciar when
		// scheduling and Remover otherwise.
		return getCaminhoAgendadorTarefas() + " " + "\"" + getCaminhoExecutavelNeverStop() + "\" " + '"' + getTipoAgendaTarefa(agendar) + '"';
	}
	
	private static String getTipoAgendaTarefa(boolean agendar) {
		return agendar ? "Iniciar" : "Remover"; 
	}

	private static String getCaminhoAgendadorTarefas() {
		// Built with a backslash separator; a missing file raises the not-found exception before
		// any process starts.
		String caminhoAgendaTarefa = getCaminhoInstalacaoNeverStop() + TspdConfiguracao.ROOTRESOURCES	+ "\\AgendaTarefaNS.exe";
		
		if(new File(caminhoAgendaTarefa).exists() == false) {
			throw new EspdNeverStopArquivoNaoEncontradoException("Agendador de tarefas no NeverStop não localizado.", className);
		}
		
		return caminhoAgendaTarefa;

	}
	
	public static String getCaminhoInstalacaoNeverStop() {
		String path = null;
		try {
			// The canonical working directory is taken as the installation directory; a trailing
			// separator is appended so file names can be concatenated directly.
			path = new File(".").getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return  new File(path).getAbsolutePath() + File.separator;
	}

	private static String getCaminhoExecutavelNeverStop() {
		return getCaminhoInstalacaoNeverStop() + "ManagerNeverStop.exe";
	}

	public static String normalizarXml(String xmlEntrada) {
		try {
			String normalizar = xmlEntrada;

			// Each entry escapes its character, so the characters are removed literally, & and '
			// included.
			String[] removerCaracter = {  "\\º", "\\*", "\\'", "\\&", "\\°", "\\§", "\\ª", "\\Ø",
					"\\ø", "\\¢", "\\¬", "\\£", "\\ÿ", "\\¨", };
			for (int i = 0; i < removerCaracter.length; i++) {
				normalizar = normalizar.replaceAll(removerCaracter[i], "");
			}
			// Accented letters are mapped one replacement at a time. The last pattern trims
			// leading and trailing spaces and collapses each interior run to one space through
			// group 1, e.g. two spaces, a, three spaces, b, one space becomes a b. Any exception
			// returns the input unchanged.
			return normalizar
					.replaceAll("à", "a")
					.replaceAll("ã", "a")
					.replaceAll("á", "a")
					.replaceAll("â", "a")
					.replaceAll("è", "e")
					.replaceAll("ê", "e")
					.replaceAll("é", "e")
					.replaceAll("í", "i")
					.replaceAll("õ", "o")
					.replaceAll("ó", "o")
					.replaceAll("ô", "o")
					.replaceAll("ú", "u")
					.replaceAll("ç", "c")
					.replaceAll("ñ", "n")

					.replaceAll("À", "A")
					.replaceAll("Ã", "A")
					.replaceAll("Á", "A")
					.replaceAll("Â", "A")
					.replaceAll("È", "E")
					.replaceAll("Ê", "E")
					.replaceAll("É", "E")
					.replaceAll("Í", "I")
					.replaceAll("Ô", "O")
					.replaceAll("Ó", "O")
					.replaceAll("Õ", "O")
					.replaceAll("Ú", "U")
					.replaceAll("Ç", "c")
					.replaceAll("Ñ", "n")
					
					.replaceAll("^ +| +$|( )+", "$1");
			
		} catch (Exception e) {
			return xmlEntrada;
		}
	}
	
	public static void criarDiretorioSeNaoExistir(String caminho) {
        File diretorio;

        diretorio = new File(caminho);
        if (!diretorio.exists()) {
            // mkdir creates only the last path element and its result is ignored, so a missing
            // parent leaves nothing created and no error; forceDirectory creates the whole chain.
            diretorio.mkdir();
        }
	}

	/**
	 * Retorna uma string com a quantidade de linhas pulada
	 * @param qnt
	 * 
	 * @return string com pula linhas
	 */
	public static String pulaLinhas(Integer qnt) {
		String retorno = "";
		
		// qnt 3 gives three platform line separators; zero or negative gives the empty string, and
		// null throws on unboxing.
		for(int i=0; i < qnt; i++) {
			retorno += System.lineSeparator();
		}
		
		return retorno;
	}

	/**
	 * Verifica se existe a DLL esc pos instalada.
	 */
	public static boolean dllEscPosExists() {
		File file = new File(TspdCaminhoDllEscpos.caminhoDllEscpos);
		// True only when the configured path exists and is not a directory.
		return file.exists() && !file.isDirectory();
	}

	public static List<String> returnArrayAsList(String[] array) {
		// Arrays.asList returns a fixed-size view backed by the array: writes show through, and
		// add or remove throws UnsupportedOperationException.
		return Arrays.asList(array);
	}

	public static String formatPath(String first, String... more) {
		// Joins the parts with the platform separator, e.g. a and b give a/b on Linux and a\b on
		// Windows.
		return Paths.get(first, more).toString();
	}
	
	/**
	 * Retorna se o tipo de Sistema utilizado é Unix/Linux
	 */
	public static boolean isUnixSystem() {
		// Any OS not detected as Windows, macOS included, counts as Unix.
		return !SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isNFCeSaoPaulo(String chaveNota) {
		String codigoUFChave = chaveNota.substring(0, 2);

		// The first two digits are the state code; 35 together with an NFCe model gives true. The
		// NFCe check runs only for code 35 and then needs at least 22 characters.
		return codigoUFChave.equals("35") && TspdUtils.isChaveNFCe(chaveNota);
	}
	
	/**
	 * Responsável por ler o XML e acquirir a versão do SAT correta.
	 * 
	 * @param xml - XML a ser lido.
	 * @return Versão do SAT.
	 */
	public static String getVersaoSat(String xml) {
		// Reads the versaoDadosEnt attribute of infCFe; when it is absent the result is the empty
		// string.
		return getValueTagXPath(xml, "//infCFe/@versaoDadosEnt");
	}
}
