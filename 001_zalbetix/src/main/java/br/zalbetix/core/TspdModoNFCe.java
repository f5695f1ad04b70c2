/*
 * Handles MODO requests for the NeverStop service. processa picks one action from the keys in the
 * parameter map and returns a text reply. The query actions read one of these: the saved
 * properties, the E-Doc status or version, the automatic numbering rows, or the SAT licence.
 * SETNUMAUTOMATICA and DBCLEANUP write to the database inside Session transactions. A request with
 * none of the action keys is a configuration change: configurar runs the E-Doc, NeverStop, SAT,
 * MFE, printing and ESC/POS sections in that order, each validating and storing only the keys
 * present, and then saves. The sections share state through static config classes, so a later
 * section sees what an earlier one set in the same call, and each notifies the GUI controller when
 * it changed something.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopAdicionarNumeracaoAutomaticaException;
import br.zalbetix.exceptions.EspdNeverStopCampoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopCampoVazioException;
import br.zalbetix.exceptions.EspdNeverStopConfiguracaoException;
import br.zalbetix.exceptions.EspdNeverStopDbCleanupException;
import br.zalbetix.exceptions.EspdNeverStopDiasDelecaoException;
import br.zalbetix.exceptions.EspdNeverStopDiasDelecaoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopImpressaoException;
import br.zalbetix.exceptions.EspdNeverStopObterNumeracaoAutomaticaException;
import br.zalbetix.exceptions.EspdNeverStopObterNumeracaoAutomaticaNaoEncontradaException;
import br.zalbetix.exceptions.EspdNeverstopModoGetVersaoEdocException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.gui.desktop.MainGuiController;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdModoImpressao;
import br.zalbetix.types.TspdPaperName;
import br.zalbetix.types.TspdTipoEmissao;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.hibernate.jdbc.Work;

/**
 * Classe utilizada para obter e alterar as configurações do NeverStop e Manager EDOC.
 */
@SuppressWarnings("WeakerAccess")
public class TspdModoNFCe implements TspdAtividade{
    
    /**
     * Simple name of this class, fixed when the class loads; used by static code and by the
     * numbering, licence and cleanup errors as their tag.
     */
    private final static String CLASSNAME = TspdModoNFCe.class.getSimpleName();
    /**
     * Simple name of the runtime class, so a subclass logs under its own name; used by the
     * instance log helpers and most validation exceptions.
     */
    private final String className = this.getClass().getSimpleName();
    private TspdNumeracaoAutomatica tspNumeracaoAutomatica;

    /**
     * Carries the H2 delete-count message out of the anonymous Work in dbCleanup, because an
     * anonymous class cannot assign a local variable of the enclosing method; it keeps its last
     * value between calls on the same instance.
     */
    protected String _resutado;
    
    /**
     * Action keys are checked in a fixed order and the first one present wins, so a map holding
     * both GETCONFIG and DBCLEANUP only returns the configuration. GETCONFIG, GETNUMAUTOMATICA and
     * SETNUMAUTOMATICA are removed before their handler runs, while the other keys stay in the
     * map. Only the configuration branch at the end catches exceptions and turns them into a reply
     * string; exceptions from every other branch reach the caller.
     */
    @Override
    public final String processa(TspdCaseInsensitiveHashMap parametros){

        if(parametros.containsKey("GETCONFIG")){
            parametros.remove("GETCONFIG");
            return obterConfiguracao(parametros);
        }
        if(parametros.containsKey("CONSULTASTATUSEDOC")){
            // Reports E-Doc reachability as a bit string built by convertBooleanToBit from
            // checkEdocIsOnline, without touching the map.
            return TspdUtils.convertBooleanToBit(TspdConfigEdoc.checkEdocIsOnline());
        }
        if(parametros.containsKey("GETNUMAUTOMATICA")){
            parametros.remove("GETNUMAUTOMATICA");
            return obterNumeracaoAutomatica();
        }
        if(parametros.containsKey("SETNUMAUTOMATICA")){
            parametros.remove("SETNUMAUTOMATICA");
            return adicionarNumeracaoAutomatica(parametros);
        }
        // Handled before the configuration fallback, so a map with this key never reaches
        // configurar.
        if (parametros.containsKey("ATUALIZALICENCASAT")){
            return atualizarLicencaSat(parametros);
        }
        if (parametros.containsKey("GETVERSIONNEVERSTOP")){
            return TspdUtils.getVersaoAtualNeverStop();
        }
        if (parametros.containsKey("GETVERSIONEDOC")){
            return getVersaoEdoc();
        }
        if (parametros.containsKey("VERIFICAAUTENTICACAO")){
            return verificaAutenticacaoEdoc(parametros);
        }

        // DBCLEANUP carries the number of days as its value, not only a flag; dbCleanup reads it
        // from the same key.
        if (parametros.containsKey("DBCLEANUP")) {
            return dbCleanup(parametros);
        }
        
        // Fallback when no action key matched: the whole map is read as configuration keys. Any
        // exception from a section is logged and returned as text built by
        // TspdExceptionOutputConverter from the LOG_MODONFCE_ERRO message, so the caller gets a
        // string rather than an exception.
        try {
            configurar(parametros);
            return "Ok, operação realizada com sucesso.";
        } catch (Exception e) {
            TspdLog.log(className, e);
            return TspdExceptionOutputConverter.convert(TspdMessages.get(TspdConstMessages.LOG_MODONFCE_ERRO, e.getMessage()), e);
        }
    }

    /**
     * Checks E-Doc credentials. The usuario, grupo and senha values are copied into the E-Doc
     * config, a GET on the modo resource is sent with the getconfig and verificarautenticacao
     * flags, and TspdConfiguracao.loadConfig runs once the request returns. The reply is "1" when
     * the response is not an exception text and "0" when it is an E-Doc authentication exception.
     * For any other exception text, the response itself is returned.
     */
    private String verificaAutenticacaoEdoc(TspdCaseInsensitiveHashMap parametros) {
        String response;
        try {
            TspdCaseInsensitiveHashMap tspdCaseInsensitiveHashMap = new TspdCaseInsensitiveHashMap();
            tspdCaseInsensitiveHashMap.put("getconfig", "1");
            tspdCaseInsensitiveHashMap.put("verificarautenticacao", "1");
            // Placed before the request so the values given in this call are already in the E-Doc
            // config when doRequestGet runs.
            setCurrentConfigGUI(parametros);
            response = TspdRequisicaoHTTP.doRequestGet("modo", tspdCaseInsensitiveHashMap);
            TspdConfiguracao.loadConfig();
            // Retorna erro de autenticação
            if (TspdUtils.isException(response)) {
                // Erro de autenticação no E-Doc, caso contrário retorna o erro original
                if (TspdUtils.isEspdAPIWebAuthenticationException(response)) {
                    response = "0";
                } else {
                    return response;
                }
            // Retorna autenticação sucesso
            } else {
                response = "1";
            }
        }catch (Exception e){
            throw e;
        }
        return response;

    }

    /**
     * Copies the caller's login, group and password into the static E-Doc config; for a key absent
     * from the map, whatever the map returns for it is passed to the setter.
     */
    private void setCurrentConfigGUI(TspdCaseInsensitiveHashMap parametros) {
        TspdConfigEdoc.setLogin(parametros.get("usuario"));
        TspdConfigEdoc.setGrupo(parametros.get("grupo"));
        TspdConfigEdoc.setSenha(parametros.get("senha"));
    }

    /**
     * Asks E-Doc for its version through the modo resource. An empty reply is taken as an E-Doc
     * without this feature and raised as an exception asking for an update, so callers never
     * receive an empty version.
     */
    private String getVersaoEdoc() {
        TspdCaseInsensitiveHashMap tspdCaseInsensitiveHashMap = new TspdCaseInsensitiveHashMap();
        tspdCaseInsensitiveHashMap.put("getversionedoc", "1");
        String versao = TspdRequisicaoHTTP.doRequestGet("modo", tspdCaseInsensitiveHashMap);
        if(versao.equals("")) {
            throw new EspdNeverstopModoGetVersaoEdocException("Funcionalidade não disponível na versão atual, atualize o Manager EDoc para utilizar a funcionalidade.", CLASSNAME);
        }
        return versao;
    }

    /**
     * Runs the contract check and then builds licence result + field delimiter + message. The
     * first part is the true/false result of TspdConfigSat.isLicencaValida for the configured
     * CNPJ, read after validaLicenca ran. With delimiter "|", an active contract and a valid
     * licence give "true|O contrato esta ativo.".
     */
    private String atualizarLicencaSat(TspdCaseInsensitiveHashMap parametros){
        parametros.remove("ATUALIZARLICENCASAT");
        // Atualiza a licença de contrato do software de ativo ou inativo
        boolean licencaContratoAtivo = TspdValidaLicencaCFeSat.validaLicenca();
        if (licencaContratoAtivo){
            return String.valueOf(TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj())) + TspdConfigNeverStop.getDelimitadorCampo() + "O contrato esta ativo.";
        }
        return String.valueOf(TspdConfigSat.isLicencaValida(TspdConfigEdoc.getCnpj())) + TspdConfigNeverStop.getDelimitadorCampo() + "O contrato nao esta ativo ou expirou.";
    }

    /**
     * Sets the next number for one series of the configured CNPJ. SERIE and NINICIAL are parsed
     * with Integer.valueOf, the TspdNumAutomatico row is looked up by CNPJ and series, updated and
     * committed, and then TspdNumeracaoAutomatica.atualizaNumeracaoIni receives the same values as
     * strings. A missing or non-numeric value throws inside the try, so the transaction is rolled
     * back and the error is logged and wrapped.
     */
    private String adicionarNumeracaoAutomatica(TspdCaseInsensitiveHashMap parametros) {
        TspdNumAutomatico tspNumAutomatico;
        Session.begin();
        try {

            // Integer.valueOf throws NumberFormatException for null or non-numeric text, and that
            // exception reaches the catch below.
            tspNumAutomatico = TspdNumAutomatico.getTspdNumAutomaticoBySerieAndCNPJ(TspdConfigEdoc.getCnpj(), Integer.valueOf(parametros.get("SERIE")));
            tspNumAutomatico.setNumero(Integer.valueOf(parametros.get("NINICIAL")));
            Session.saveOrUpdate(tspNumAutomatico);
            Session.commit();

            // Runs only after the commit, so atualizaNumeracaoIni receives the values that were
            // just stored.
            TspdNumeracaoAutomatica.atualizaNumeracaoIni(TspdConfigEdoc.getCnpj(), String.valueOf(parametros.get("SERIE")), String.valueOf(parametros.get("NINICIAL")));

        }catch (Exception e){
            Session.rollback();
            TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ERRO_ADICIONARNUMERACAOAUTOMATICA, e.getMessage());
            throw new EspdNeverStopAdicionarNumeracaoAutomaticaException(TspdConstMessages.ERRO_ADICIONARNUMERACAOAUTOMATICA, CLASSNAME, e.getMessage());
        }
        return "Ok, operação realizada com sucesso.";
    }

    /**
     * Lists the automatic numbering rows of the configured CNPJ inside a Session transaction and
     * formats them with parsearRespostaNumeracaoAutomatica. When the CNPJ has no rows, the
     * not-found exception is thrown and passes through unchanged. Any other failure is rolled back
     * and wrapped in EspdNeverStopObterNumeracaoAutomaticaException.
     */
    private String obterNumeracaoAutomatica() {

        List<TspdNumAutomatico> numeracoesAutomaticas;

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_INICIANDO_CONSULTANUMAUTOMATICA);

        Session.begin();
        try {
            
            numeracoesAutomaticas = Session.list(String.format("SELECT n FROM TspdNumAutomatico n " +
                    "WHERE n.cnpj=\'%s\'", TspdConfigEdoc.getCnpj()));

            // Commits before throwing so the transaction is closed even when nothing was found.
            if(numeracoesAutomaticas.size() <= 0){
                Session.commit();
                throw new EspdNeverStopObterNumeracaoAutomaticaNaoEncontradaException(TspdConstMessages.ERRO_OBTERNUMERACAOAUTOMATICA_SEMNUMERACAO, CLASSNAME, "");
            }

            Session.commit();

            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_FINALIZANDO_CONSULTANUMAUTOMATICA);
            return parsearRespostaNumeracaoAutomatica(numeracoesAutomaticas);

        } catch (Exception e) {
            Session.rollback();
            // The not-found case is rethrown as is, so callers can tell an empty result from a
            // database error.
            if(e instanceof EspdNeverStopObterNumeracaoAutomaticaNaoEncontradaException){
                throw e;
            }else {
                throw new EspdNeverStopObterNumeracaoAutomaticaException(TspdConstMessages.ERRO_OBTERNUMERACAOAUTOMATICA, CLASSNAME, e.getMessage());
            }
        }

    }

    /**
     * Builds series + field delimiter + number + line delimiter for each row in list order,
     * keeping a trailing line delimiter. With rows (1, 100) and (2, 50) and delimiters "|" and
     * ";", the result is "1|100;2|50;". An empty list gives an empty string.
     */
    private String parsearRespostaNumeracaoAutomatica(List<TspdNumAutomatico> numeracoesAutomaticas) {
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_PARSEANDORESPOSTA_CONSULTANUMAUTOMATICA);
        String retorno = "";
        String delimitadorCampo = TspdConfigNeverStop.getDelimitadorCampo();
        String delimitadorLinha = TspdConfigNeverStop.getDelimitadorLinha();
        for (int i = 0; i < numeracoesAutomaticas.size(); i++) {
            retorno += numeracoesAutomaticas.get(i).getSerie() + delimitadorCampo + numeracoesAutomaticas.get(i).getNumero() + delimitadorLinha;
        }
        return retorno;
    }

    /**
     * Order matters: each section reads values that earlier ones may have set in this same call,
     * for example configurarMFe checks the SAT flag that configurarSat just applied. An exception
     * in any section stops the call here, so saveConfig and desativaNeverStop are skipped, while
     * setters already called are not undone.
     */
    private void configurar(TspdCaseInsensitiveHashMap parametros){
        configurarEdoc(parametros);
        configurarNeverStop(parametros);
        configurarSat(parametros);
        configurarMFe(parametros); // configurarMFe após o configurarSat para que possa ser obrigatório o SAT estar ativo.
        configurarImpressao(parametros);
        configurarEscPos(parametros);
        // Persists the values set by all six sections together, and only after every section
        // passed its checks.
        TspdConfiguracao.saveConfig();
        // Runs after saving, and its own failures are only logged, so the optional shutdown does
        // not stop the new configuration from being stored.
        desativaNeverStop(parametros);
    }

    /**
     * Shuts NeverStop down through the GUI controller when NEVERSTOP.DESATIVARSISTEMA equals a
     * fixed keyword, ignoring case; any other value, or no value, does nothing. A failure is only
     * logged at ERROR level, so the configuration request still reports success.
     */
    public void desativaNeverStop(TspdCaseInsensitiveHashMap parametros){
        if (parametros.get("NEVERSTOP.DESATIVARSISTEMA") != null && parametros.get("NEVERSTOP.DESATIVARSISTEMA").equalsIgnoreCase("D3S4T1V4R")){
            try {
                TspdLog.log(className, Level.INFO, "Desativando NeverStop via \"MODO\"");
                MainGuiController.mainGuiController().desativarNeverstop();
            }catch (Exception e){
                TspdLog.log(className, Level.ERROR, "Não foi possível desativar o NeverStop: "+e.getMessage());
            }
        }
    }

    /**
     * Starts NeverStop through the GUI controller under the same key and keyword test as
     * desativaNeverStop; failures are logged, not thrown.
     */
    public void ativaNeverStop(TspdCaseInsensitiveHashMap parametros){
        if (parametros.get("NEVERSTOP.DESATIVARSISTEMA") != null && parametros.get("NEVERSTOP.DESATIVARSISTEMA").equalsIgnoreCase("D3S4T1V4R")){
            try {
                TspdLog.log(className, Level.INFO, "Ativando NeverStop via \"MODO\"");
                MainGuiController.mainGuiController().ativarNeverstop();
            }catch (Exception e){
                TspdLog.log(className, Level.ERROR, "Não foi possível ativar o NeverStop: "+e.getMessage());
            }
        }
    }

    /**
     * Returns the properties file as text. Each key becomes line delimiter + key=value, with the
     * value passed through escapeJavaSpecialChars, and the E-Doc online flag is appended as
     * EDOC.ISONLINE. With line delimiter \n and a single property A=1, the string
     * \nA=1\nEDOC.ISONLINE=1 is built and trim removes the leading newline. A delimiter that is
     * not whitespace stays at the start.
     */
    private String obterConfiguracao(TspdCaseInsensitiveHashMap parametros){

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_INICIANDO_CONSULTA_GETCONFIG);

        String retorno = "";
        TspdProperties prop = new TspdProperties();
        // The reply reflects the file contents at call time rather than the in-memory config
        // classes, except for EDOC.ISONLINE, which is read live.
        prop.load(TspdUtils.readTextFile(TspdConfiguracao.ARQUIVOPROPERTIES));

        for(Object key : prop.keySet()) {
            String valor = TspdUtils.escapeJavaSpecialChars(prop.getProperty((String)key));
            retorno = String.format("%s%s%s=%s", retorno, TspdConfigNeverStop.getDelimitadorLinha(), key, valor);
        }

        retorno += TspdConfigNeverStop.getDelimitadorLinha() + "EDOC.ISONLINE" + "=" + TspdUtils.convertBooleanToBit(TspdConfigEdoc.isEdocOnline());

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_FINALIZANDO_CONSULTA_GETCONFIG);

        return retorno.trim();
    }

    /**
     * Applies the MFE keys. Enabling or disabling MFE is refused unless SAT is active, and
     * configurarSat may have just switched SAT in the same request. Each directory must be
     * non-empty and name an existing directory, and the first failed check throws before its value
     * is stored. When anything changed, the GUI controller is told through trataAlteracaoModo,
     * except under JUnit or when no controller exists.
     */
    private void configurarMFe(TspdCaseInsensitiveHashMap parametros) {

        boolean alterouSistemaDeEmissao = false;

        if (parametros.get("NEVERSTOP.MFE.ATIVO") != null) {
            // Any value for NEVERSTOP.MFE.ATIVO, including 0, requires SAT to be active.
            if(!TspdConfigSat.isSatAtivo()){
                throw new EspdNeverStopCampoInvalidoException("Para habilitar o MFE é necessário habilitar o modo SAT.", className);
            }

            Boolean mfeAtivo = TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.MFE.ATIVO"));
            TspdConfigSat.setMfeAtivo(mfeAtivo);
            alterouSistemaDeEmissao = true;
        }

        if (parametros.get("NEVERSTOP.MFE.DIRETORIOENTRADA") != null) {

            // An empty path is rejected before the directory test, so the caller gets the
            // empty-field message instead of the invalid-directory one.
            if (parametros.get("NEVERSTOP.MFE.DIRETORIOENTRADA").isEmpty()) {
                throw new EspdNeverStopCampoVazioException("Diretório entrada não pode ser vazio.", className);
            }

            File dirTest = new File(parametros.get("NEVERSTOP.MFE.DIRETORIOENTRADA"));
            if(!dirTest.isDirectory()) {
                throw new EspdNeverStopCampoInvalidoException("Diretório de entrada não é válido ou não existe.", className);
            }

            TspdConfigSat.setMfeDiretorioEntrada(parametros.get("NEVERSTOP.MFE.DIRETORIOENTRADA"));
            alterouSistemaDeEmissao = true;
        }

        if (parametros.get("NEVERSTOP.MFE.DIRETORIOSAIDA") != null) {

            if (parametros.get("NEVERSTOP.MFE.DIRETORIOSAIDA").isEmpty()) {
                throw new EspdNeverStopCampoVazioException("Diretório Saída não pode ser vazio.", className);
            }

            File dirTest = new File(parametros.get("NEVERSTOP.MFE.DIRETORIOSAIDA"));
            if(!dirTest.isDirectory()) {
                throw new EspdNeverStopCampoInvalidoException("Diretório de saída não é válido ou não existe.", className);
            }

            TspdConfigSat.setMfeDiretorioSaida(parametros.get("NEVERSTOP.MFE.DIRETORIOSAIDA"));
            alterouSistemaDeEmissao = true;
        }

        // The null check lets configuration proceed when mainGuiController returns no controller.
        if (alterouSistemaDeEmissao && !TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
            MainGuiController.mainGuiController().trataAlteracaoModo();
        }
    }

    /**
     * Applies the SAT keys. Each key is validated before it is stored and throws on the first
     * invalid value. Keys absent from the map leave their setting unchanged, and values already
     * stored by earlier keys in this method stay set when a later key fails.
     */
    private void configurarSat(TspdCaseInsensitiveHashMap parametros) {

        boolean alterouSat = false;

        if (parametros.get("NEVERSTOP.SAT.ATIVO") != null) {

            Boolean satAtivo = TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.SAT.ATIVO"));

            // SAT cannot be turned off while MFE is on. Because configurarMFe runs after this
            // method, sending NEVERSTOP.SAT.ATIVO=0 together with NEVERSTOP.MFE.ATIVO=0 is still
            // rejected when MFE is currently active.
            if(TspdConfigSat.isMfeAtivo() && !satAtivo){
                throw new EspdNeverStopCampoInvalidoException("Para habilitar o MFE é necessário habilitar o modo SAT.", className);
            }

            TspdConfigSat.setSatAtivo(satAtivo);
            alterouSat = true;

        }

        if (parametros.get("NEVERSTOP.SAT.CAMINHODLL") != null) {

            if (parametros.get("NEVERSTOP.SAT.CAMINHODLL").isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMINHODLL_VAZIO, className);
            }

            File arquivoFile = new File(parametros.get("NEVERSTOP.SAT.CAMINHODLL"));
            // The path must name an existing file; a directory or a missing path is rejected.
            if(!arquivoFile.exists() || arquivoFile.isDirectory()) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODLL_INEXISTENTE, className);
            }
            TspdConfigSat.setCaminhoDllSat(parametros.get("NEVERSTOP.SAT.CAMINHODLL"));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE") != null) {

            // Verifica se cnpjSoftwareHouse foi informado
            if (parametros.get("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE").isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CNPJSOFTWAREHOUSE_VAZIO, className);
            }

            // Verifica se cnpjSoftwareHouse é numérico e tem 14 caracteres
            if (!Pattern.matches("[0-9]{14}", parametros.get("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE"))) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CNPJSOFTWAREHOUSE_INVALIDO, className);
            }
            TspdConfigSat.setCnpjSoftwareHouseSat(parametros.get("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE"));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO") != null) {

            // Verifica se código de ativação foi informado
            if (parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO").isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CODIGOATIVACAO_VAZIO, className);
            }

            // Verifica se código de ativação tem no min 8 e max 32 caracteres e só é alfanumérico
            if (!(parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO").length() >= 8)
                    || !(parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO").length() <= 32)
                    || !parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO").matches("[A-Za-z0-9]+")) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CODIGOATIVACAO_ALFANUMERICO, className);
            }

            TspdConfigSat.setCodigoAtivacaoSat(parametros.get("NEVERSTOP.SAT.CODIGOATIVACAO"));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.DIRETORIOLOG") != null) {

            // Verifica se caminho do arquivo Log do SAT foi informado
            if (parametros.get("NEVERSTOP.SAT.DIRETORIOLOG").trim().isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMINHODIRETORIOLOGSAT_VAZIO, className);
            }

            // Verifica se o diretório informado existe ou pode ser criado.
            if(!TspdUtils.forceDirectory(parametros.get("NEVERSTOP.SAT.DIRETORIOLOG"))){
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CAMINHODIRETORIOLOGSAT_INEXISTENTE, className);
            }

            TspdConfigSat.setDiretorioLogSat(parametros.get("NEVERSTOP.SAT.DIRETORIOLOG"));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.VERSAOESQUEMA") != null) {
            // Lower-cased before TspdVersaoEsquemaSat.valueOf. A name that matches no constant
            // throws IllegalArgumentException, which processa turns into an error reply.
            TspdConfigSat.setVersaoEsquemaSat(TspdVersaoEsquemaSat.valueOf(parametros.get("NEVERSTOP.SAT.VERSAOESQUEMA").toLowerCase()));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.SIGNAC") != null) {

            // Verifica se signac foi informado
            if (parametros.get("NEVERSTOP.SAT.SIGNAC").trim().isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_SIGNACSAT_VAZIO, className);
            }

            TspdConfigSat.setSignAC(parametros.get("NEVERSTOP.SAT.SIGNAC"));
            alterouSat = true;
        }

        // Configura quais campos serao utilizados para consulta offline de contingencia do SAT.
        if (parametros.get("NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE") != null) {

            String camposConsulta = parametros.get("NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE").trim();
            if (camposConsulta.isEmpty()){
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_SAT_VAZIO, className);
            }

            // Verifica se os campos informados realmente existem na entidade
            String[] campos = camposConsulta.split(",");
            // Each comma-separated name must be a field declared directly on TspdCFeSat.
            // getDeclaredField is case-sensitive and ignores inherited fields. Only the whole
            // string was trimmed, so a value like "x, y" checks " y" with its leading space and
            // fails.
            for (String campo : campos){
                try {
                    TspdCFeSat.class.getDeclaredField(campo);
                } catch (Exception e){
                    throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_INVALIDO, className, campo);
                }
            }

            TspdConfigSat.setCamposSatConsultaOffline(camposConsulta);
            alterouSat = true;
        }

        // Configura o delimitador de linha do SAT.
        if (parametros.get("NEVERSTOP.SAT.LINEDELIMITER") != null) {

            // Trimmed only for the empty check. The length limit and the stored value use the
            // untrimmed text, so surrounding spaces count toward the 10 characters and are kept.
            String lineDelimiter = parametros.get("NEVERSTOP.SAT.LINEDELIMITER").trim();

            // Verifica se o delimitador foi informado
            if (lineDelimiter.isEmpty()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_LINEDELIMITER_SAT, className);
            }

            // Verifica se o delimitador tem o tamanho esperado
            if (parametros.get("NEVERSTOP.SAT.LINEDELIMITER").length() > 10){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Delimitador de linha\" não pode ter mais que 10 caracteres.", className);
            }

            TspdConfigSat.setLineDelimiter(parametros.get("NEVERSTOP.SAT.LINEDELIMITER"));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.VALIDARESQUEMA") != null) {
            alterouSat = true;
            TspdConfigSat.setValidarEsquema(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.SAT.VALIDARESQUEMA")));
        }

        if (parametros.get("NEVERSTOP.SAT.REMOVERCARACTERESESPECIAIS") != null) {
            TspdConfigSat.setRemoveCaracteresEspeciais(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.SAT.REMOVERCARACTERESESPECIAIS")));
            alterouSat = true;
        }

        if (parametros.get("NEVERSTOP.SAT.PERMITIRDUPLICIDADEIDINTEGRACAO") != null) {
            TspdConfigSat.setPermitirDuplicidadeIdIntegracao(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.SAT.PERMITIRDUPLICIDADEIDINTEGRACAO")));
            alterouSat = true;
        }


        if (alterouSat && !TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
            MainGuiController.mainGuiController().trataAlteracaoModo();
        }

    }

    /**
     * Configura variáveis relacionadas a impressao de extrato em EscPos (térmica).
     * @param parametros configurações.
     */
    private void configurarEscPos(TspdCaseInsensitiveHashMap parametros){
        // Set when any ESC/POS key is stored; it decides whether the GUI controller is notified at
        // the end.
        boolean alterouESCPOS = false;

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QRCODELATERAL") != null){
            TspdConfigImpressao.setAtivaQrCodeLateralESCPOS(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QRCODELATERAL")));
            alterouESCPOS = true;
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.NOMEFANTASIA") != null){
            TspdConfigImpressao.setImprimirNomeFantasiaESCPOS(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.NOMEFANTASIA")));
            alterouESCPOS = true;
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.DESCONTOACRESCIMOITEM") != null){
            TspdConfigImpressao.setImprimirDescAcrescItemESCPOS(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.DESCONTOACRESCIMOITEM")));
            alterouESCPOS = true;
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.DESCRICAOITEMRESUMIDO") != null){
            TspdConfigImpressao.setDescItemResumido(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.DESCRICAOITEMRESUMIDO")));
            alterouESCPOS = true;
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QTDELINHASPULAR") != null){
            try {
                int qtd = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QTDELINHASPULAR"));
                // A negative count is turned into NumberFormatException so it shares the catch and
                // message used for non-numeric text; 0 is allowed.
                if(qtd < 0) throw new NumberFormatException();
                TspdConfigImpressao.setQtdeLinhasPularESCPOS(qtd);
                alterouESCPOS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Quantidade de Linhas a Pular\" deve ser um número inteiro positivo.", className);
            }
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QTDEESPACOENTRELINHAS") != null){
            try {
                int qtd = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.QTDEESPACOENTRELINHAS"));
                // Accepts 0 to 60 inclusive; 61 or -1 fall into the catch with the range message.
                if(qtd < 0 || qtd > 60) throw new NumberFormatException();
                TspdConfigImpressao.setQtdeEspacoEntreLinhas(qtd);
                alterouESCPOS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Quantidade de Espaço entre Linhas\" deve ser um valor entre 0 e 60." , className);
            }
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.TIPOIMPRESSAO") != null){
            try {
                int tipo = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.TIPOIMPRESSAO"));
                // Accepts 0 to 6 inclusive; anything else, or non-numeric text, ends in the catch.
                if(tipo < 0 || tipo > 6) throw new NumberFormatException();
                TspdConfigImpressao.setTipoImpressaoESCPOS(tipo);
                alterouESCPOS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Tipo Impressora ESC\\POS\" deve ser um valor entre 0 e 6.", className);
            }
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.ALINHAMENTOTEXTO") != null){
            try {
                int tipo = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.ALINHAMENTOTEXTO"));
                // Accepts 0 to 3 inclusive.
                if(tipo < 0 || tipo > 3) throw new NumberFormatException();
                TspdConfigImpressao.setAlinhamentoTextoESCPOS(tipo);
                alterouESCPOS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Alinhamento Texto\" deve ser um valor entre 0 e 3.", className);
            }
        }

        if(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.CODIFICAOTEXTO") != null){
            try {
                int tipo = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.CODIFICAOTEXTO"));
                // Accepts 0 to 6 inclusive, with the same catch pattern as the other numeric
                // ESC/POS keys.
                if(tipo < 0 || tipo > 6) throw new NumberFormatException();
                TspdConfigImpressao.setCodificacaoTexto(tipo);
                alterouESCPOS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Codificação do Texto\" deve ser um valor entre 0 e 6.", className);
            }
        }

        if (alterouESCPOS && !TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
            MainGuiController.mainGuiController().trataAlteracaoModo();
        }

    }

    /**
     * Applies the printing keys with the same pattern: validate, store, mark the section changed,
     * and notify the GUI controller at the end. The first invalid value throws and stops the
     * remaining keys.
     */
    private void configurarImpressao(TspdCaseInsensitiveHashMap parametros) {

        boolean alterouImpressao = false;

        if (parametros.get("NEVERSTOP.IMPRESSAO.DIRETORIODANFCE") != null) {
            File diretorio = new File(parametros.get("NEVERSTOP.IMPRESSAO.DIRETORIODANFCE"));
            // Only existence is checked, so a path to a regular file is accepted as well.
            if (!diretorio.exists()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_DIRETORIO_EXPORTACAO_NAO_EXISTE, className);
            }
            TspdConfigImpressao.setDiretorioDanfce(parametros.get("NEVERSTOP.IMPRESSAO.DIRETORIODANFCE"));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA") != null) {
            TspdConfigImpressao.setNomeImpressora(parametros.get("NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA"));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO") != null) {

            // Verifica se o modo de impressao informado é valido
            if (TspdConfigSat.isSatAtivo() && TspdModoImpressao.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO")).equals(TspdModoImpressao.ESCPOS)) {
                throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_INVALIDO, className);
            }

            // Verifica se o sistema operacional é Linux e se o modo de impressao informado é valido para sistema Linux
            if (TspdUtils.isUnixSystem() && TspdModoImpressao.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO")).equals(TspdModoImpressao.ESCPOS)) {
                throw new EspdNeverStopImpressaoException(TspdConstMessages.IMPRESSAO_MODOIMPRESSAO_LINUX_INVALIDO, className);
            }


            // ESC/POS was refused above when SAT is active or on a Unix system. The stored mode is
            // upper-cased before TspdModoImpressao.valueOf, and an unknown name throws
            // IllegalArgumentException.
            TspdConfigImpressao.setModoImpressao(TspdModoImpressao.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.MODOIMPRESSAO").toUpperCase()));
            alterouImpressao = true;
        }

        // An empty Id Token is allowed and stored as empty. A non-empty one must parse as an int
        // and have at most 6 characters, so "-12345" passes while "1234567" fails on length.
        if (parametros.get("NEVERSTOP.IMPRESSAO.IDTOKEN") != null) {

            // valida se o campo - Id Token - é vazio
            if(!parametros.get("NEVERSTOP.IMPRESSAO.IDTOKEN").isEmpty()) {

                // tenta converter o valor para inteiro
                try
                {
                    Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.IDTOKEN"));
                }
                catch (NumberFormatException e)
                {
                    throw new EspdNeverStopCampoInvalidoException("Id Token deve ser um número inteiro", className);
                }

                // valida o tamanho do campo id Token
                if(parametros.get("NEVERSTOP.IMPRESSAO.IDTOKEN").length() > 6){
                    throw new EspdNeverStopCampoInvalidoException("Campo Id Token deve conter no máximo 6 caracteres", className);
                }
            }

            TspdConfigImpressao.setIdTokenNFCe(parametros.get("NEVERSTOP.IMPRESSAO.IDTOKEN"));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.TOKEN") != null) {
            TspdConfigImpressao.setTokenNFCe(parametros.get("NEVERSTOP.IMPRESSAO.TOKEN"));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS") != null) {
            try {
                int qtdeCopias = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS"));
                // Int não é nulo então verifica se é maior que zero ou se é diferente de um INT
                if(qtdeCopias <= 0) throw new NumberFormatException();
                // Parsed a second time for the setter; the result equals qtdeCopias, which was
                // already checked to be at least 1.
                TspdConfigImpressao.setQuantidadeCopias(Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS")));
                alterouImpressao = true;
            }catch (NumberFormatException e) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QUANTIDADE_COPIAS_NUMERO, className);
            }
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.EXIBIRDETALHES") != null) {
            TspdConfigImpressao.setExibirDetalhes(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.EXIBIRDETALHES")));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.UTILIZARQRCODE200") != null) {
            TspdConfigImpressao.setUtilizarqrocode200(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.UTILIZARQRCODE200")));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.LOGOTIPOEMITENTE") != null) {
            TspdConfigImpressao.setLogotipoEmitente(parametros.get("NEVERSTOP.IMPRESSAO.LOGOTIPOEMITENTE"));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.NOMEPAPEL") != null) {
            // Upper-cased before TspdPaperName.valueOf, so the case of the input does not matter;
            // an unknown name throws IllegalArgumentException.
            TspdConfigImpressao.setNomePapel(TspdPaperName.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.NOMEPAPEL").toUpperCase()));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.MARGEMESQUERDA") != null) {
            try {
                // parseDouble is only a first check; Integer.valueOf then requires a whole number,
                // so "1.5" passes parseDouble but still lands in the catch.
                Double.parseDouble(parametros.get("NEVERSTOP.IMPRESSAO.MARGEMESQUERDA"));
                TspdConfigImpressao.setMargemEsquerda(Integer.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.MARGEMESQUERDA")));
                alterouImpressao = true;
            }catch (NumberFormatException e) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_MARGEM_TOPO_NUMERO, className, "Margem da Esqueda (número inteiro)");
            }

        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.MARGEMTOPO") != null) {
            try {
                Double.parseDouble(parametros.get("NEVERSTOP.IMPRESSAO.MARGEMTOPO"));
                TspdConfigImpressao.setMargemTopo(Integer.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.MARGEMTOPO")));
                alterouImpressao = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_MARGEM_TOPO_NUMERO, className, "Margem do Topo (número inteiro)");
            }

        }

        // The column count is stored first and then checked. "60" stays 60. "40" is stored, then
        // reset to 48 and rejected. Non-numeric text such as "abc" resets the value to 48 before
        // the exception. The smallest accepted value is 48.
        if (parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO") != null) {
            try {
                Double.parseDouble(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO"));
                TspdConfigImpressao.setColunasTxt(Integer.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO")));
                alterouImpressao = true;
            }catch (NumberFormatException e){
                TspdConfigImpressao.setColunasTxt(48);
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QTDECOLUNASTXT_NUMEROINTEIRO_ERRO, className, "");
            }

            if(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO").isEmpty()){
                TspdConfigImpressao.setColunasTxt(48);
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QTDECOLUNAS_TEXTO, className, "");
            }

            try {
                Long.parseLong(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO"));
            }catch (NumberFormatException e){
                TspdConfigImpressao.setColunasTxt(48);
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QTDECOLUNASTXT_SOMENTEINTEIRO_ERRO, className, "");
            }

            // Values below 48 are replaced by 48 before the error is raised, so the stored setting
            // is left at that floor.
            if(Integer.valueOf(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO")) < 48){
                TspdConfigImpressao.setColunasTxt(48);
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_QTDECOLUNASTXT_NUMEROINTEIRO_ERRO, className, "");
            }
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA") != null) {
            TspdConfigImpressao.setImpressaoAutomatica(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA")));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA") != null) {
            try {
                int qtdCopiasCont = Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA"));

                // Int não é nulo, então verifica se é maior que zero ou se é diferente de um INT
                if(qtdCopiasCont <= 0) throw new NumberFormatException();
                TspdConfigImpressao.setQuantidadeCopiasContingencia(Integer.parseInt(parametros.get("NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA")));
                alterouImpressao = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException("O campo \"Quantidade de Cópias Contingência\" deve ser um número inteiro positivo.", className);
            }

        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.QRCODELATERAL") != null) {
            TspdConfigImpressao.setAtivarQRCodeLateral(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.QRCODELATERAL")));
            alterouImpressao = true;
        }

        if (parametros.get("NEVERSTOP.IMPRESSAO.IGNORARPAGINACAO") != null) {
            TspdConfigImpressao.setIgnorarPaginacao(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.IMPRESSAO.IGNORARPAGINACAO")));
            alterouImpressao = true;
        }

        // The ESC/POS paper name is stored in this printing section, so it triggers the printing
        // change notice rather than the one in configurarEscPos.
        if (parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.PAPERNAME") != null) {
            TspdConfigImpressao.setPaperName(parametros.get("NEVERSTOP.IMPRESSAO.ESCPOS.PAPERNAME"));
            alterouImpressao = true;
        }

        if (alterouImpressao && !TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
            MainGuiController.mainGuiController().trataAlteracaoModo();
        }
    }

    /**
     * Applies the NeverStop service keys in a fixed order, validating numbers, directories and
     * field names before storing them. Order matters for NEVERSTOP.INICIARMINIMIZADO, which is
     * applied only when automatic activation is on, including when NEVERSTOP.ATIVARAUTOMATICAMENTE
     * was set earlier in this same call.
     */
    private void configurarNeverStop(TspdCaseInsensitiveHashMap parametros){

        boolean alterouNS = false;

        // Tipo de emissão.
        if (parametros.get("NEVERSTOP.TIPOEMISSAO") != null) {
            // valueOf is used without changing case, so the value must match a TspdTipoEmissao
            // constant exactly; otherwise IllegalArgumentException is thrown.
            TspdConfigNeverStop.setTipoEmissao(TspdTipoEmissao.valueOf(parametros.get("NEVERSTOP.TIPOEMISSAO")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.DIRETORIOMONITORADO") != null) {
            File diretorio = new File(parametros.get("NEVERSTOP.DIRETORIOMONITORADO"));
            // Only existence is checked; the path is not required to be a directory.
            if (!diretorio.exists()) {
                throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_DIRETORIO_MONITORAR_NAO_EXISTE, className);
            }
            TspdConfigNeverStop.setDiretorioMonitorado(parametros.get("NEVERSTOP.DIRETORIOMONITORADO"));
            alterouNS = true;
        }

        // Define se as configurações são obtidas do Edoc.
        if (parametros.get("NEVERSTOP.OBTERCONFIGURACOESEDOC") != null) {
            TspdConfigNeverStop.setObterConfiguracoesEdoc(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.OBTERCONFIGURACOESEDOC")));
            alterouNS = true;
        }

        // Habilitar ou desabilitar campo: Permitir NFCe com código CNF repetidos
        if (parametros.get("NEVERSTOP.PERMITIRDUPLICIDADECNF") != null) {
            TspdConfigNeverStop.setPermitirDuplicidadeCnf(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.PERMITIRDUPLICIDADECNF")));
        }

        // Configura quais campos serao utilizados para consulta offline de contingencia.
        if (parametros.get("NEVERSTOP.CAMPOSCONSULTAOFFLINE") != null) {

            String camposConsulta = parametros.get("NEVERSTOP.CAMPOSCONSULTAOFFLINE").trim();

            // Verifica se os campos informados realmente existem na entidade
            String[] campos = camposConsulta.split(",");
            // Each name must be a field declared directly on TspdNFCe. An empty value splits into
            // one empty name, which getDeclaredField rejects.
            for (String campo : campos){
                try {
                    TspdNFCe.class.getDeclaredField(campo);
                } catch (Exception e){
                    throw new EspdNeverStopCampoVazioException(TspdConstMessages.CAMPO_CAMPOS_CONSULTA_INVALIDO, className, campo);
                }
            }

            TspdConfigNeverStop.setCamposConsultaOffline(camposConsulta);
            alterouNS = true;
        }

        // Quantidade de tentativas de recuperação.
        if (parametros.get("NEVERSTOP.QUANTIDADETENTATIVASRECUPERACAO") != null) {
            // No range check here; non-numeric text throws NumberFormatException, which processa
            // reports as an error.
            TspdConfigNeverStop.setQuantidadeTentativasRecuperacao(Integer.valueOf(parametros.get("NEVERSTOP.QUANTIDADETENTATIVASRECUPERACAO")));
            alterouNS = true;
        }

        // Delimitador entre dois campos.
        if (parametros.get("NEVERSTOP.DELIMITADORCAMPO") != null) {
            TspdConfigNeverStop.setDelimitadorCampo(parametros.get("NEVERSTOP.DELIMITADORCAMPO"));
            alterouNS = true;
        }

        // Delimitador entre duas linhas.
        if (parametros.get("NEVERSTOP.DELIMITADORLINHA") != null) {
            TspdConfigNeverStop.setDelimitadorLinha(parametros.get("NEVERSTOP.DELIMITADORLINHA"));
            alterouNS = true;
        }

        // Justificativa de contingência.
        if (parametros.get("NEVERSTOP.JUSTIFICATIVACONTINGENCIA") != null) {
            // Both limits are inclusive: a 14-character text is rejected and a 15-character one is
            // accepted, as is one of exactly 255.
            String justificativaTemp = parametros.get("NEVERSTOP.JUSTIFICATIVACONTINGENCIA");

            // Verifica se a justificativa de contingência possui entre 15 e 255 caracteres
            if(!(justificativaTemp.length() >= 15) || !(justificativaTemp.length() <= 255)){

                // Mantém a justificativa de contingência atual
                TspdConfigNeverStop.setJustificativaContingencia(TspdConfigNeverStop.getJustificativaContingencia());

                throw new EspdNeverStopConfiguracaoException("MainGuiController", "Justificativa de contingência " + "\"" + justificativaTemp + "\"" + " fora do tamanho permitido (15 a 255 caracteres). Alterando para justificativa padrão.");
            }

            // Se não ocorrer erro, altera a justificativa de contingência
            TspdConfigNeverStop.setJustificativaContingencia(justificativaTemp);
            TspdConfigNeverStop.setJustificativaContingencia(justificativaTemp);

            alterouNS = true;
        }

        // Tempo de espera para verificação de xml novo na pasta de monitoramento.
        if (parametros.get("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA") != null) {
            try {
                int results = Integer.parseInt(parametros.get("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA"));

                // Int não é nulo, então verifica se é maior que zero ou se é diferente de um INT
                if (results <= 0) throw new NumberFormatException();

                TspdConfigNeverStop.setTempoEsperaMonitoramentoPasta(Integer.valueOf(parametros.get("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA")));
                alterouNS = true;

            } catch (NumberFormatException e) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_PERIODO_PASTA_NUMERO, className);
            }
        }

        // Tempo de espera do processo de sincronia.
        if (parametros.get("NEVERSTOP.TEMPOESPERASINCRONIA") != null) {

            try {
                int temp = Integer.parseInt(parametros.get("NEVERSTOP.TEMPOESPERASINCRONIA"));
                // Int não é nulo, então verifica se é maior que zero ou se é diferente de um INT
                if (temp <= 0) throw new NumberFormatException();
                TspdConfigNeverStop.setTempoEsperaSincronia(Integer.valueOf(parametros.get("NEVERSTOP.TEMPOESPERASINCRONIA")));
                alterouNS = true;
            }catch (NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_PERIODO_SINCRONIZACAO_NUMERO, className);
            }
        }

        if (parametros.get("NEVERSTOP.FORCARCONTINGENCIA") != null){
            TspdConfigNeverStop.setForcarContingencia(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.FORCARCONTINGENCIA")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.ATIVARAUTOMATICAMENTE") != null){
            TspdConfigNeverStop.setAtivarAutomaticamente(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.ATIVARAUTOMATICAMENTE")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.VALIDARREGRASSEFAZ") != null){
            TspdConfigNeverStop.setValidarRegrasSefaz(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.VALIDARREGRASSEFAZ")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.ATIVARNUMERACAOAUTOMATICA") != null){
            TspdConfigNeverStop.setAtivarNumeracaoAutomatica(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.ATIVARNUMERACAOAUTOMATICA")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.SALVARARQUIVOSENVIO") != null){
            TspdConfigNeverStop.setSalvarArquivosEnvio(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.SALVARARQUIVOSENVIO")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.DIRETORIOARQUIVOSENVIO") != null){
            TspdConfigNeverStop.setDiretorioArquivosEnvio(parametros.get("NEVERSTOP.DIRETORIOARQUIVOSENVIO"));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.DIRETORIOCONTINGENCIAOFFLINEMONITOR") != null){
            TspdConfigNeverStop.setDiretorioContingenciaOfflineMonitor(parametros.get("NEVERSTOP.DIRETORIOCONTINGENCIAOFFLINEMONITOR"));
            alterouNS = true;
        }

        

        // When automatic activation is off, this key is skipped without error and the value sent
        // is ignored.
        if (parametros.get("NEVERSTOP.INICIARMINIMIZADO") != null && TspdConfigNeverStop.isAtivarAutomaticamente()){
            TspdConfigNeverStop.setIniciarMinimizado(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.INICIARMINIMIZADO")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.INICIACOMSISTEMA") != null) {
            boolean iniciarComSistema = TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.INICIACOMSISTEMA"));
            // Only a real change updates the flag and runs executaAplicativoAgendadorTarefas, so
            // sending the current value again does not call the task scheduler application.
            if (TspdConfigNeverStop.isIniciaComSistema() != iniciarComSistema) {
                TspdConfigNeverStop.setIniciaComSistema(iniciarComSistema);
                TspdUtils.executaAplicativoAgendadorTarefas(iniciarComSistema);
                alterouNS = true;
            }
        }

        if (parametros.get("NEVERSTOP.VALIDARESQUEMANFCE") != null){
            TspdConfigNeverStop.setValidarSchemaNFCe(TspdUtils.convertBitToBoolean(parametros.get("NEVERSTOP.VALIDARESQUEMANFCE")));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.FUSOHORARIO") != null) {
            TspdConfigNeverStop.setFusoHorario(parametros.get("NEVERSTOP.FUSOHORARIO"));
            alterouNS = true;
        }

        if (parametros.get("NEVERSTOP.DIASDELECAO") != null) {
            // Accepts whole numbers of at least 3. "2" and "abc" raise
            // EspdNeverStopDiasDelecaoInvalidoException, and an empty value raises
            // EspdNeverStopDiasDelecaoException.
            String dias = parametros.get("NEVERSTOP.DIASDELECAO");

            if(dias == null || dias.isEmpty()){
                throw new EspdNeverStopDiasDelecaoException(TspdConstMessages.ERRO_DIAS_DELECAO_PARAMETRO_VAZIO, className);
            }

            int parsedDias = 0;

            try {
                parsedDias = Integer.parseInt(dias);
            } catch (Exception e){
                throw new EspdNeverStopDiasDelecaoInvalidoException(TspdConstMessages.ERRO_DIAS_DELECAO_PARAMETRO_DIAS_INVALIDO, className, dias);
            }


            if(parsedDias < 3){
                throw new EspdNeverStopDiasDelecaoInvalidoException(TspdConstMessages.ERRO_DIAS_DELECAO_PARAMETRO_DIAS_INVALIDO, className, dias);
            }

            TspdConfigNeverStop.setDiasDelecao(parsedDias);
        }

        // One GUI notice covers all NeverStop keys changed in this call.
        if (alterouNS) {
            if (!TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
                MainGuiController.mainGuiController().trataAlteracaoModo();
            }
        }
    }

    /**
     * Applies the E-Doc connection keys. Text values such as server, group, password, login and
     * protocol are stored as given. The numeric ones are checked first and rejected with a
     * field-specific exception.
     */
    private void configurarEdoc(TspdCaseInsensitiveHashMap parametros){

        boolean alterouEdoc = false;

        if (parametros.get("EDOC.VERSAOESQUEMA") != null) {
            // Lower-cased before TspdVersaoEsquema.valueOf; an unknown name throws
            // IllegalArgumentException.
            TspdConfigEdoc.setVersaoEsquema(TspdVersaoEsquema.valueOf(parametros.get("EDOC.VERSAOESQUEMA").toLowerCase()));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.SERVIDOREDOC") != null) {
            TspdConfigEdoc.setServidorEdoc(parametros.get("EDOC.SERVIDOREDOC"));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.GRUPO") != null) {
            TspdConfigEdoc.setGrupo(parametros.get("EDOC.GRUPO"));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.SENHA") != null) {
            TspdConfigEdoc.setSenha(parametros.get("EDOC.SENHA"));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.LOGIN") != null) {
            TspdConfigEdoc.setLogin(parametros.get("EDOC.LOGIN"));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.PROTOCOLO") != null) {
            TspdConfigEdoc.setProtocolo(parametros.get("EDOC.PROTOCOLO"));
            alterouEdoc = true;
        }

        if (parametros.get("EDOC.PORTAEDOC") != null) {
            try {
                // parseDouble rejects non-numbers, and negatives are turned into the same
                // exception. Integer.valueOf then needs a whole number, so "80.5" passes the first
                // check and fails the second.
                Double portaNS = Double.parseDouble(parametros.get("EDOC.PORTAEDOC"));

                // Verifica se o valor não é negativo e se é um INT
                if(portaNS < 0) throw new NumberFormatException();

                TspdConfigEdoc.setPortaEdoc(Integer.valueOf(parametros.get("EDOC.PORTAEDOC")));
                alterouEdoc = true;
            } catch(NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_PORTA_EDOC_NUMERO, className);
            }
        }

        if (parametros.get("EDOC.CNPJ") != null) {
            try {
                // The CNPJ is checked only as a non-negative number through parseDouble. It is
                // then stored as the original text, lower-cased, so leading zeros are kept.
                Double cnpjEDoc = Double.parseDouble(parametros.get("EDOC.CNPJ"));

                // Verifica se o valor é numérico e não negativo
                if(cnpjEDoc < 0) throw new NumberFormatException();

                TspdConfigEdoc.setCnpj(String.valueOf(parametros.get("EDOC.CNPJ").toLowerCase()));
                alterouEdoc = true;
            } catch(NumberFormatException e){
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_CNPJ_EDOC_NUMERO, className);
            }
        }

        if (parametros.get("EDOC.TIMEOUTEDOC") != null) {
            try {
                // Must be at least 1; zero, negatives and non-integers end in the catch.
                int timeOut = Integer.parseInt(parametros.get("EDOC.TIMEOUTEDOC"));
                // Int não é nulo, então verifica se é maior que zero ou se é diferente de um INT
                if (timeOut <= 0) throw new NumberFormatException();
                TspdConfigEdoc.setTimeOutEdoc(Integer.parseInt(parametros.get("EDOC.TIMEOUTEDOC")));
                alterouEdoc = true;
            } catch (NumberFormatException e) {
                throw new EspdNeverStopCampoInvalidoException(TspdConstMessages.CAMPO_TIMEOUT_EDOC_NUMERO, className);
            }
        }

        if (alterouEdoc) {
            if(!TspdUtils.isJUnitTest() && MainGuiController.mainGuiController() != null) {
                MainGuiController.mainGuiController().trataAlteracaoModo();
            }
        }
    }

    /**
     * Builds the URI of the ManagerAPIWeb nfce endpoint over HTTP from the NeverStop server and
     * port in TspdConfigNeverStop. A value that makes the URI invalid raises
     * EspdNeverStopRequestHTTPException carrying the parse message.
     */
    public static URI getURIGUIWeb(){
        URI retorno;

        try {
            retorno = new URI("http://"+TspdConfigNeverStop.getServidorNS()+":"+TspdConfigNeverStop.getPortaNS()+"/ManagerAPIWeb/nfce");
        } catch (URISyntaxException e) {
            throw new EspdNeverStopRequestHTTPException(TspdConstMessages.ERRO_CONFIGURACAO_HTTP,CLASSNAME,e.getMessage());
        }

        return retorno;
    }

    /**
     * INFO-level log under the runtime class name, used by dbCleanup.
     */
    private void log(TspdConstMessages message) {
        TspdLog.log(className, Level.INFO, message);
    }

    /**
     * Same as the helper above, passing message arguments through to TspdLog.
     */
    private void log(TspdConstMessages message, Object... args) {
        TspdLog.log(className, Level.INFO, message, args);
    }

    /**
     * Deletes old NFC-e rows after backing up the database. DBCLEANUP must hold a whole number of
     * days, at least 3. The cutoff is the current date minus that many days, so DBCLEANUP=30
     * removes rows registered 30 or more days back. Only rows with the pending issue resolved or
     * null, synchronised with E-Doc, and with a situation outside RECEBIDA, ENVIADA, PENDENTE and
     * REGISTRADA are removed. Every failure is logged and rethrown as
     * EspdNeverStopDbCleanupException.
     */
    private String dbCleanup(TspdCaseInsensitiveHashMap parametros) {
        try {
            log(TspdConstMessages.LOG_DBCLEANUP_INICIANDO);
            log(TspdConstMessages.LOG_DBCLEANUP_PARAMETROS, parametros.toString());
            String retorno = "";
            String dias = parametros.get("DBCLEANUP");

            if(dias == null || dias.isEmpty()){
                throw new EspdNeverStopDbCleanupException(TspdConstMessages.ERRO_DBCLEANUP_PARAMETRO_VAZIO, className);
            }

            int parsedDias;

            try {
                parsedDias = Integer.parseInt(dias);
            } catch (Exception e){
                throw new EspdNeverStopDbCleanupException(TspdConstMessages.ERRO_DBCLEANUP_PARAMETRO_DIAS_INVALIDO, className, dias);
            }


            // The smallest allowed value is 3, which deletes rows dated 3 or more days back and
            // keeps the newer ones.
            if(parsedDias < 3){
                throw new EspdNeverStopDbCleanupException(TspdConstMessages.ERRO_DBCLEANUP_PARAMETRO_DIAS_INVALIDO, className, parsedDias);
            }

            Date dtAtual = new Date();
            // The negated day count moves the date back; with 30 days the limit is the date 30
            // days before now.
            Date dtLimite = TspdUtils.addDays(dtAtual, -parsedDias);

            // yyyy-MM-dd text sorts in date order when compared as strings, which both SQL filters
            // rely on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String dtLimiteString = sdf.format(dtLimite);

            Session.begin();

            try {

                // Only DERBY and H2 are handled. For any other database type, no backup or delete
                // runs and the reply is an empty string.
                switch (Session.getTipoBanco()) {
                    case DERBY: {
                        // DATE(dtcadastro) drops the time of day, so a row registered at any hour
                        // of the cutoff day is included.
                        String whereNotas = String.format("((pendenciaresolvida = 1) OR (pendenciaresolvida IS NULL)) AND sincronizadoedoc = 1 AND SITUACAO NOT IN ('RECEBIDA', 'ENVIADA', 'PENDENTE', 'REGISTRADA') AND DATE(dtcadastro) <= '%s'", dtLimiteString);

                        // The backup name uses the current time to the second, so each run writes
                        // a new folder under ./resources/databasebackup.
                        SimpleDateFormat sdfBackup = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        String dtAtualBackup = sdfBackup.format(dtAtual);
                        String backupFolder = "./resources/databasebackup/" + dtAtualBackup;
                        String backupFile = backupFolder + ".zip";

                        log(TspdConstMessages.LOG_DBCLEANUP_REALIZANDO_BACKUP, backupFile);
                        String backupQuery = String.format("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE('%s')", backupFolder);
                        // The backup runs before the delete, so the removed rows are still in the
                        // archive.
                        Session.sqlQuery(backupQuery).executeUpdate();

                        log(TspdConstMessages.LOG_DBCLEANUP_EXCLUINDO_NOTAS, dtLimiteString);
                        String sql = String.format("DELETE FROM TspdNFCe WHERE %s", whereNotas);

                        // The backup folder is zipped and then deleted, leaving only the .zip
                        // file; this happens before the DELETE runs.
                        TspdUtils.zipFolder(Paths.get(backupFolder), Paths.get(backupFile));
                        TspdUtils.deleteDir(new File(backupFolder));

                        log(TspdConstMessages.LOG_DBCLEANUP_SQL_EXCLUSAO, sql);
                        // executeUpdate returns the number of deleted rows, which becomes the
                        // reply, for example "12 nota(s) excluída(s)".
                        Integer retornoExclusao = Session.query(sql).executeUpdate();
                        retorno = String.valueOf(retornoExclusao) + " nota(s) excluída(s)";
                        log(TspdConstMessages.LOG_DBCLEANUP_NUMERO_NOTAS_EXCLUSAO, String.valueOf(retornoExclusao));
                        
                        // Derby's SYSCS_COMPRESS_TABLE rebuilds the TSPDNFCE table in the APP
                        // schema to give back the space freed by the delete.
                        String compressQuery = "call SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP', 'TSPDNFCE', 0)";
                        Session.sqlQuery(compressQuery).executeUpdate();
                        
                        break;
                    }
                    case H2: {
                        String whereNotas = String.format("((pendenciaresolvida = 1) OR (pendenciaresolvida IS NULL)) AND sincronizadoedoc = 1 AND SITUACAO NOT IN ('RECEBIDA', 'ENVIADA', 'PENDENTE', 'REGISTRADA') AND TO_CHAR(dtcadastro, 'YYYY-MM-DD') <= '%s'", dtLimiteString);

                        SimpleDateFormat sdfBackup = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                        String dtAtualBackup = sdfBackup.format(dtAtual);
                        String backupFolder = "./resources/databasebackup/" + dtAtualBackup;
                        String backupFile = backupFolder + ".zip";

                        log(TspdConstMessages.LOG_DBCLEANUP_REALIZANDO_BACKUP, backupFile);

                        // H2's SCRIPT TO writes the database as an SQL script to the path held in
                        // backupFolder; it runs on the session's JDBC connection through
                        // Hibernate's doWork.
                        final String backupQuery = String.format("SCRIPT TO '%s'", backupFolder);
                        Session.getSession().doWork(new Work() {
                            @Override
                            public void execute(Connection con) throws SQLException{
                                PreparedStatement pstmt = con.prepareStatement(backupQuery);
                                pstmt.execute();
                            }
                        });

                        log(TspdConstMessages.LOG_DBCLEANUP_EXCLUINDO_NOTAS, dtLimiteString);
                        // Declared final so the anonymous Work below can read it.
                        final String sql = String.format("DELETE FROM APP.TspdNFCe WHERE %s", whereNotas);

                        TspdUtils.zipFolder(Paths.get(backupFolder), Paths.get(backupFile));
                        TspdUtils.deleteDir(new File(backupFolder));

                        log(TspdConstMessages.LOG_DBCLEANUP_SQL_EXCLUSAO, sql);
                        // The delete count is passed out through _resutado, since the anonymous
                        // Work cannot set the local retorno.
                        Session.getSession().doWork(new Work() {
                            @Override
                            public void execute(Connection con) throws SQLException{
                                PreparedStatement pstmt = con.prepareStatement(sql);
                                Integer retornoExclusao = pstmt.executeUpdate();
                                _resutado = String.valueOf(retornoExclusao) + " nota(s) excluída(s)";
                                log(TspdConstMessages.LOG_DBCLEANUP_NUMERO_NOTAS_EXCLUSAO, String.valueOf(retornoExclusao));
                            }
                        });

                        retorno = _resutado;
                        break;
                    }
                }
            } catch (Exception erroInterno){
                // Undoes this cleanup's database changes before passing the exception on to the
                // outer catch.
                Session.rollback();
                throw erroInterno;
            } finally {
                Session.commit();
            }

            log(TspdConstMessages.LOG_DBCLEANUP_FINALIZANDO);

            return retorno;
        }catch (Exception e){
            // The parameter checks above are also caught here, so every exception reaches the
            // caller as EspdNeverStopDbCleanupException carrying the inner message.
            TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ERRO_DBCLEANUP, e.getMessage());
            throw new EspdNeverStopDbCleanupException(TspdConstMessages.ERRO_DBCLEANUP, CLASSNAME, e.getMessage());
        }
    }
}
