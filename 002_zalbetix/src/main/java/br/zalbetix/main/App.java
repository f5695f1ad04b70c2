/*
 * Command-line entry point that turns options into one call to the HTTP service and prints the
 * result as a single line. main parses the options and prints help for -ajuda. Otherwise it checks
 * the four required options and dispatches on -comando. parseOperations splits -conteudo on
 * unescaped pipes into lines and stores the result in the static field conteudo, which the execute
 * methods read afterwards. "envia" posts the whole text as one field, "cancela" posts it as
 * key/value pairs, and the other commands send it as a GET query string. Exceptions are caught in
 * main and printed as a CSV-like line.
 */
package br.zalbetix.main;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.exceptions.EspdNeverstopCliComandoException;
import br.zalbetix.exceptions.EspdNeverstopCliHttpException;
import br.zalbetix.exceptions.EspdNeverstopCliParametroInvalidoException;
import br.zalbetix.exceptions.EspdNeverstopCliParametroNaoEncontradoException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.httpclient.HttpException;

public class App {
    /**
     * Written only by parseOperations before dispatch and read by every execute method, so it must
     * be set before any of them runs.
     */
    private static String conteudo = "";

    public static void main(String[] args) {
        try {
            Options opcoes = createOptions();

            CommandLineParser parser = new BasicParser();

            try {
                CommandLine cmd = parser.parse( opcoes, args);

                // Help is checked before validation, so -ajuda works without the required options.
                if(cmd.hasOption("ajuda")) {
                    if (System.console() != null) {
                        new HelpFormatter().printHelp(System.console().writer(), 100, " ", "", opcoes, 0, 0, "");
                    } else {
                        new HelpFormatter().printHelp(" ", opcoes);
                    }
                } else {
                    validateRequiredParams(cmd);
                    parseOperations(cmd);
                }
            } catch(ParseException e) {
                // This exception is thrown inside the outer try, so it ends up printed by the
                // catch below rather than escaping main.
                throw new EspdNeverstopCliParametroInvalidoException(handleException(e));
            }
        } catch(Exception e) {
            // For example, a missing -porta prints
            // "EXCEPTION,EspdNeverstopCliParametroNaoEncontradoException,Parâmetro -porta deve ser
            // informado".
            setResult(String.format("EXCEPTION,%s,%s", e.getClass().getSimpleName(), e.getMessage().trim()));
        }

    }

    private static String handleException(ParseException parseException){
        String mensagem = parseException.getMessage();

        // For example, "Unrecognized option: -x" becomes "Parâmetro inválido: -x".
        mensagem = (mensagem).replaceAll("Unrecognized option: ", "");
        mensagem = ((mensagem).replaceAll("Missing argument for option:", "Falta valor para o parâmetro: "));

        return "Parâmetro inválido: " + mensagem;
    }

    private static void parseOperations(CommandLine cmd) {
        String comando = cmd.getOptionValue("comando");

        try {
            conteudo = tratarConteudo(cmd.getOptionValue("conteudo"));

            // Matching is case-insensitive, so "Envia" selects envia.
            switch (comando.toLowerCase()) {
                case "envia":
                    executeEnvia(cmd);
                    break;
                case "imprime":
                    executeImprime(cmd);
                    break;
                case "modo":
                    executeModo(cmd);
                    break;
                case "consulta":
                    executeConsulta(cmd);
                    break;
                case "consultaoffline":
                    executeConsultaOffline(cmd);
                    break;
                case "cancela":
                    executeCancela(cmd);
                    break;
                default:
                    // This is caught by the generic catch below and rewrapped. For an unknown
                    // command "xyz", the message becomes "Erro ao realizar comando xyz: Comando
                    // inválido".
                    throw new EspdNeverstopCliComandoException("Comando inválido");
            }
        } catch(HttpException | ConnectException e) {
            // Only connection-level failures are reported as communication errors. HTTP error
            // statuses still arrive as response text.
            throw new EspdNeverstopCliHttpException(String.format("Erro na comunicação com Neverstop: %s", e.getMessage()));
        } catch(Exception e) {
            throw new EspdNeverstopCliComandoException(String.format("Erro ao realizar comando %s: %s", comando, e.getMessage()));
        }

    }

    private static void executeCancela(CommandLine cmd) throws IOException {
        TspdRequisicaoHTTP requisicaoHTTP = createHttpClient(cmd);
        HashMap<String, String> parametros = new HashMap<String, String>();

        // The keys reach the service in upper case, because TspdProperties.load upper-cases
        // everything before '=' on each line.
        setKeysToMap(conteudo, parametros);

        App.setResult(requisicaoHTTP.doRequestPost("cancela", parametros));
    }

    private static void executeConsultaOffline(CommandLine cmd) throws IOException {
        executeGet(cmd, "consultaoffline");
    }

    private static void executeConsulta(CommandLine cmd) throws IOException {
        executeGet(cmd, "consulta");
    }

    private static void executeModo(CommandLine cmd) throws IOException {
        executeGet(cmd, "modo");
    }

    private static void setKeysToMap(String conteudo, Map<String, String> parametros) {
        TspdProperties parametrosComando = new TspdProperties();
        parametrosComando.load(conteudo);

        for (String key : parametrosComando.stringPropertyNames()) {
            parametros.put(key, parametrosComando.getProperty(key));
        }
    }

    private static void executeImprime(CommandLine cmd) throws IOException {
        executeGet(cmd, "imprime");
    }

    private static void executeGet(CommandLine cmd, String tipo) throws HttpException, IOException {
        TspdRequisicaoHTTP requisicaoHTTP = createHttpClient(cmd);
        String cQueries = contentToQueryString(conteudo);

        // For conteudo "filtro=situacao=AUTORIZADA", Properties splits at the first '=', giving
        // key FILTRO and value "situacao=AUTORIZADA". The request is then
        // "consulta?FILTRO=situacao%3DAUTORIZADA".
        App.setResult(requisicaoHTTP.doRequestGet(tipo + "?" + cQueries));
    }

    private static void executeEnvia(CommandLine cmd) throws IOException {
        TspdRequisicaoHTTP requisicaoHTTP = createHttpClient(cmd);
        Map<String, String> parameters = new HashMap<>();

        // envia sends the processed text unparsed, as a single form field named "arquivo".
        parameters.put("arquivo", conteudo);

        App.setResult(requisicaoHTTP.doRequestPost("envia", parameters));
    }

    private static String tratarConteudo(String cmdLineConteudo){
        String pXmlIni = "";
        // Each match is a run of backslash-escaped characters or characters other than pipe and
        // backslash. The text is therefore cut at unescaped '|', and escape backslashes are kept.
        // The pattern also matches empty strings, so "a=1|b=2" yields "a=1\n\nb=2\n\n", which
        // trims to "a=1\n\nb=2". Properties.load skips the blank line.
        Pattern p = Pattern.compile("(?:\\\\.|[^\\|\\\\]++)*");
        Matcher m = p.matcher(cmdLineConteudo);

        while(m.find()){
            pXmlIni += String.format("%s%s",m.group(), "\n");
        }

        if(!pXmlIni.isEmpty())
            return pXmlIni.trim();
        else
            return cmdLineConteudo;
    }

    private static TspdRequisicaoHTTP createHttpClient(CommandLine cmd) {
        TspdRequisicaoHTTP requisicaoHTTP;
        String servidor = cmd.getOptionValue("servidor");
        String porta = cmd.getOptionValue("porta");

        // A timeout is used only when it is all digits; otherwise the 60000 default applies. A
        // digit string beyond int range makes Integer.valueOf throw NumberFormatException, which
        // parseOperations reports as a command error.
        if(cmd.hasOption("timeout") && cmd.getOptionValue("timeout").matches("[0-9]+")){
            int timeoutCmdLine = Integer.valueOf(cmd.getOptionValue("timeout"));

            requisicaoHTTP = new TspdRequisicaoHTTP(servidor, porta, timeoutCmdLine);
        } else {
            requisicaoHTTP = new TspdRequisicaoHTTP(servidor, porta);
        }

        return requisicaoHTTP;
    }

    /**
     * The checks run in order and stop at the first missing option.
     */
    private static void validateRequiredParams(CommandLine cmd) {
        App.checkCmdParam(cmd,"servidor", "Parâmetro -servidor deve ser informado");
        App.checkCmdParam(cmd,"porta", "Parâmetro -porta deve ser informado");
        App.checkCmdParam(cmd,"comando", "Parâmetro -comando deve ser informado");
        App.checkCmdParam(cmd,"conteudo", "Parâmetro -conteudo deve ser informado");
    }

    private static void checkCmdParam(CommandLine cmd, String parametro, String mensagem){
        if(!cmd.hasOption(parametro)){
            throw new EspdNeverstopCliParametroNaoEncontradoException(mensagem);
        }
    }

    private static Options createOptions() {
        Options opcoes = new Options();

        opcoes.addOption("ajuda", false, "Exibe esta mensagem");
        opcoes.addOption("servidor",true, "[Obrigatório] Endereço para comunicação com o servidor Manager eDoc");
        opcoes.addOption("porta",true, "[Obrigatório] Porta para comunicação com o servidor Manager eDoc");
        opcoes.addOption("comando",true, "[Obrigatório] Comando a ser realizado pelo NeverStop aceita os valores (envia, consulta, imprime e modo)");
        opcoes.addOption("conteudo", true, "[Obrigatório] Conteúdo do comando solicitado. Ex: -conteudo filtro=situacao=AUTORIZADA");
        opcoes.addOption("timeout", true, "Tempo limite de comunicação com Neverstop");

        return opcoes;
    }

    /**
     * Writes to the attached console when there is one, otherwise to standard output, matching the
     * help output choice in main.
     */
    private static void setResult(String texto){
        if(System.console() != null) {
            System.console().writer().println(texto);
        } else {
            System.out.println(texto);
        }
    }

    /**
     * keySet comes from a Hashtable, so the order of parameters in the query is unspecified. Empty
     * content yields "", which produces a request like "consulta?".
     */
    private static String contentToQueryString(String conteudo){
        TspdProperties parametrosComando = new TspdProperties();
        parametrosComando.load(conteudo);
        String cQueries = "";

        for (Object key : parametrosComando.keySet()) {
            // Only values are URL-encoded, with spaces becoming '+'. Keys are inserted as they
            // are.
            cQueries = String.format("%s%s=%s&", cQueries, key, codificarValor(parametrosComando.getProperty((String) key)));
        }

        // Removes the single trailing '&' left by the loop.
        return cQueries.replaceAll("&$","");
    }

    private static String codificarValor(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new IllegalStateException(e);
        }
    }
}
