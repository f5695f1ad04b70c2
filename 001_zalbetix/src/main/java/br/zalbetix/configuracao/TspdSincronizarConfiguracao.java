/*
 * Fetches configuration text from the server with a GET on "modo" and parses it as properties. It
 * copies chosen keys into the static TspdConfigNeverStop, TspdConfigEdoc and TspdConfigImpressao
 * settings, then saves them with TspdConfiguracao.saveConfig and notifies listeners. The boolean
 * argument picks either the responsible-technician fields or the automatic-sync fields. The
 * automatic-sync path makes a second request, and its ModoOperacaoSaaS flag decides whether print
 * mode and copy count are applied.
 */
package br.zalbetix.configuracao;

import static br.zalbetix.types.TspdConstMessages.*;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.exceptions.EspdNeverStopConfiguracaoException;
import br.zalbetix.exceptions.EspdNeverstopModoImpressaoInvalidoException;
import br.zalbetix.exceptions.EspdNeverstopSincronizarConfigEdocException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.json.JSONObject;

public class TspdSincronizarConfiguracao {

    /**
     * Used as the log source and passed to the exceptions thrown here.
     */
    private static String className = TspdSincronizarConfiguracao.class.getSimpleName();
    /**
     * Static and shared by all callers; addListener does not check for duplicates, so a listener
     * added twice is notified twice.
     */
    private static List<TspdSincronizarConfiguracaoListener> listeners = new ArrayList<TspdSincronizarConfiguracaoListener>();

    private static void log(TspdConstMessages tspdConstMessages) {
        TspdLog.log(className, Level.INFO, tspdConstMessages);
    }

    private static void log(TspdConstMessages tspdConstMessages, Object... vars) {
        TspdLog.log(className, Level.INFO, tspdConstMessages, vars);
    }

    public static void addListener(TspdSincronizarConfiguracaoListener listener) {
        listeners.add(listener);
    }

    /**
     * Any exception from the request, parsing, setters, save or listeners is rethrown as
     * EspdNeverstopSincronizarConfigEdocException with its message. A null argument fails on
     * unboxing and is wrapped the same way.
     */
    public static void sincronizarConfiguracoesComEdoc(Boolean propriedadesRespTec) throws EspdNeverstopSincronizarConfigEdocException {

        try {
            log(LOG_INICIANDO_SINCRONIZACAOAUTOMATICA);

            TspdProperties ini = new TspdProperties();
            ini.load(enviarRequisicaoModo());

            if (propriedadesRespTec) {

                TspdLog.log("TspdSincronizarConfiguracao", Level.INFO, "Sincronizando propriedades do responsável técnico.");
                setarCamposResponsavelTecnico(ini);

            } else {
                setarCamposSincronizacaoAutomatica(ini);
            }

            log(LOG_SALVANDO_CONFIGURACOES_SINCRONIZADAS);
            TspdConfiguracao.saveConfig();

            // Runs after saveConfig, so a listener that throws stops the remaining ones and is
            // reported as a sync failure even though the values were already saved.
            for (TspdSincronizarConfiguracaoListener listener : listeners) {
                listener.configuracaoSincronizada();
            }
        } catch (Exception e) {
            throw new EspdNeverstopSincronizarConfigEdocException(ERRO_SINCRONIZAR_CONFIG_EDOC, className, e.getMessage());
        }
    }

    /**
     * Sends getconfig=1 and returns the raw response body, which the caller parses.
     */
    public static String enviarRequisicaoModo() {
        final TspdCaseInsensitiveHashMap cfgNames = new TspdCaseInsensitiveHashMap();
        cfgNames.put("getconfig", "1");

        log(LOG_ENVIANDO_REQUISICAO_MODO_GETCONFIG);
        return TspdRequisicaoHTTP.doRequestGet("modo", cfgNames);
    }

    /**
     * org.json throws if the body lacks a boolean ModoOperacaoSaaS key.
     */
    private static boolean modoOperacaoSaaS() {
        log(LOG_ENVIANDO_REQUISICAO_EDOCMODOSAAS);
        final String input = TspdRequisicaoHTTP.doRequestGet("/spdNewGUI/RetornaModoOperacaoSaaSNewGUI", new TspdCaseInsensitiveHashMap());
        JSONObject jsonObject = new JSONObject(input);
        return jsonObject.getBoolean("ModoOperacaoSaaS");
    }

    /**
     * Each key falls back to the current value, so an absent key changes nothing. The setters run
     * in order, so a bad VersaoEsquema or QTDECOPIAS throws after earlier settings have changed in
     * memory but before saveConfig runs.
     */
    private static void setarCamposSincronizacaoAutomatica(TspdProperties ini) {

        TspdConfigNeverStop.setDelimitadorCampo(getValue(ini, "FieldDelimiter", TspdConfigNeverStop.getDelimitadorCampo()));
        TspdConfigNeverStop.setDelimitadorLinha(tratarLineDelimiterEdoc(ini));
        TspdConfigNeverStop.setFusoHorario(getValue(ini, "FusoHorario", TspdConfigNeverStop.getFusoHorario()));

        TspdConfigEdoc.setVersaoEsquema(tratarVersaoEsquemaEdoc(ini));

        TspdConfigImpressao.setIdTokenNFCe(getValue(ini, "IdTokenNFCe", TspdConfigImpressao.getIdTokenNFCe()));
        TspdConfigImpressao.setTokenNFCe(getValue(ini, "TokenNFCe", TspdConfigImpressao.getTokenNFCe()));

        if (!modoOperacaoSaaS()) {
            TspdConfigImpressao.setModoImpressao(trataModoImpressao(ini));
            TspdConfigImpressao.setQuantidadeCopias(Integer.valueOf(getValue(ini, "QTDECOPIAS", String.valueOf(TspdConfigImpressao.getQuantidadeCopias()))));
        }
    }

    /**
     * Here absent keys default to "0" or empty, which clears the stored value instead of keeping
     * it. The log line then reads the values back through the getters.
     */
    private static void setarCamposResponsavelTecnico(TspdProperties ini) {
        TspdConfigNeverStop.setResponsavelTecnicoAtivo(TspdUtils.convertBitToBoolean(getValue(ini, "RespTecAtivo", "0")));
        TspdConfigNeverStop.setResponsavelTecnicoCnpj(getValue(ini, "RespTecCNPJ", ""));
        TspdConfigNeverStop.setResponsavelTecnicoEmail(getValue(ini, "RespTecEmail", ""));
        TspdConfigNeverStop.setResponsavelTecnicoContato(getValue(ini, "RespTecNome", ""));
        TspdConfigNeverStop.setResponsavelTecnicoFone(getValue(ini, "RespTecFone", ""));

        String log = "Propriedades configuradas do responsável técnico: "
                + "RespTecAtivo=" + TspdUtils.convertBooleanToBit(TspdConfigNeverStop.isResponsavelTecnicoAtivo())
                + " - RespTecCNPJ=" + TspdConfigNeverStop.getResponsavelTecnicoCnpj()
                + " - RespTecNome=" + TspdConfigNeverStop.getResponsavelTecnicoContato()
                + " - RespTecEmail=" + TspdConfigNeverStop.getResponsavelTecnicoEmail()
                + " - RespTecFone=" + TspdConfigNeverStop.getResponsavelTecnicoFone();
        TspdLog.log("TspdSincronizarConfiguracao", Level.INFO, log);
    }

    private static String getValue(final TspdProperties ini, final String property, final String defaultValue) {
        return ini.getProperty(property, defaultValue);
    }

    private static TspdModoImpressao trataModoImpressao(final TspdProperties ini) {
        // Uppercasing makes the match case-insensitive, e.g. "pdf" gives PDF. An absent key reuses
        // the current mode, and any other text throws.
        switch (getValue(ini, "ModoImpressao", TspdConfigImpressao.getModoImpressao().toString()).toUpperCase().toUpperCase())
        {
            case "IMPRESSORA":
                return TspdModoImpressao.IMPRESSORA;
            case "AMBOS":
                return TspdModoImpressao.AMBOS;
            case "PDF":
                return TspdModoImpressao.PDF;
            case "TEXTO":
                return TspdModoImpressao.TEXTO;
            default:
                throw new EspdNeverstopModoImpressaoInvalidoException(IMPRESSAO_MODOIMPRESSAO_INVALIDO, className);
        }

    }

    /**
     * Lowercases the value, or the current version's text when the key is absent. A name that
     * matches no constant is rejected with a configuration error that quotes the text.
     */
    private static TspdVersaoEsquema tratarVersaoEsquemaEdoc(TspdProperties iniProperties) {

        String versaoEsquema = getValue(iniProperties, "VersaoEsquema", TspdConfigEdoc.getVersaoEsquema().toString()).toLowerCase();

        if (!isVersaoEsquemaCompativel(versaoEsquema)) {
            throw new EspdNeverStopConfiguracaoException(ERRO_VERSAOESQUEMA_IMCOMPATIVEL_EDOC, className, versaoEsquema);
        }

        return TspdVersaoEsquema.valueOf(versaoEsquema);
    }

    /**
     * Compares without case against each constant's toString; returns false when none match.
     */
    private static boolean isVersaoEsquemaCompativel(String versaoEsquema) {
        for (TspdVersaoEsquema versao : TspdVersaoEsquema.values()) {

            if (versao.toString().toLowerCase().equals(versaoEsquema.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "\r\n" unless the [MANAGEREDOC] text has a non-empty LineDelimiter other than
     * "#13#10" and UsaLineDelimiter is "1". For example, LineDelimiter=| with UsaLineDelimiter=0
     * still gives "\r\n".
     */
    private static String tratarLineDelimiterEdoc(TspdProperties companyIni) {
        final String DEFAULT_LINE_DELIMITER = "\r\n";
        String lineDelimiter = DEFAULT_LINE_DELIMITER, usaLineDelimiter;
        TspdProperties cfgRead = new TspdProperties();

        // With DOTALL, .*? spans lines from the [MANAGEREDOC] header to the first LineDelimiter=
        // and the newline after it. If there is no trailing newline, nothing matches and the
        // default is kept.
        final String pattern = "\\[MANAGEREDOC\\].*?LineDelimiter=.*?(\\n)";
        final Pattern r = Pattern.compile(pattern, Pattern.DOTALL);

        Matcher m = r.matcher(companyIni.getOriginalContent());
        if (m.find()) {
            // Loading only the matched text limits the LineDelimiter lookup to that section;
            // UsaLineDelimiter is read from the full properties.
            cfgRead.load(m.group());
            lineDelimiter = getValue(cfgRead, "LineDelimiter", "");
            usaLineDelimiter = companyIni.getProperty("UsaLineDelimiter", "0");

            if (lineDelimiter.equals("#13#10") || lineDelimiter.isEmpty() || !usaLineDelimiter.equals("1")) {
                lineDelimiter = DEFAULT_LINE_DELIMITER;
            }
        }

        return lineDelimiter;
    }
}
