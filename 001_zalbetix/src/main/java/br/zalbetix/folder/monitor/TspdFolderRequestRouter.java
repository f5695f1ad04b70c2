package br.zalbetix.folder.monitor;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopCenarioErradoException;
import br.zalbetix.exceptions.EspdNeverStopRotaInvalidaException;
import br.zalbetix.types.Atividades;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.log4j.Level;

/**
 * Classe utilizada para redirecionamento de requisições baseadas em uma TspdFolderRequest recebida. As rotas são
 * carregadas pelo método init, chamado automaticamente no primeiro roteamento.
 */
public abstract class TspdFolderRequestRouter {

    private static final CaseInsensitiveMap ROUTES = new CaseInsensitiveMap();
    private static ResourceBundle bundle;
    private static boolean initialized = false;

    /**
     * Carrega o arquivo de propriedades (FolderRoutes) que define as rotas dos request.
     */
    public static void init() {
        if (!initialized) {
            File raizRecursos = new File(TspdConfiguracao.ROOTRESOURCES);
            try {
                URL[] urls = {raizRecursos.toURI().toURL()};
                URLClassLoader loader = new URLClassLoader(urls);
                bundle = ResourceBundle.getBundle("FolderRoutes", Locale.getDefault(), loader);
                for (String key : bundle.keySet()) {
                    ROUTES.put(key, bundle.getString(key));
                }
            } catch (MalformedURLException ex) {
                throw new EspdNeverStopCenarioErradoException(TspdConstMessages.INSTALACAO_ERRADA_OU_CORROMPIDA, "TspdFolderRequestRouter", ex.getMessage());
            }
            initialized = true;
        }
    }

    /**
     * Faz o roteamento de chamadas, processando a atividade definida em ROUTES para a pasta do TspdFolderRequest.
     *
     * @param request O TspdFolderRequest de roteamento
     * @return String com conteúdo do arquivo de retorno
     */
    public static String route(TspdFolderRequest request) {
        if (!initialized) {
            init();
        }
        String atividade;
        String folder = request.getFolder();
        if ((atividade = (String) ROUTES.get(folder)) == null || atividade.isEmpty()) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.ROTA_INVALIDA, folder);
            throw new EspdNeverStopRotaInvalidaException(TspdConstMessages.ROTA_INVALIDA, "TspdFolderRequestRouter", folder);
        }
        return Atividades.getAtividade(atividade).processa(request.getMapaEntradas());
    }

}
