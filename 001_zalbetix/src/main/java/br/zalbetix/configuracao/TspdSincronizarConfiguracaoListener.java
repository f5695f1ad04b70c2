package br.zalbetix.configuracao;

/**
 * Listener de evento de sincronização das configurações do <i>NeverStop</i>.
 * <br>É disparado no momento em que configurações são salvas após sincronização.
 * @see TspdSincronizarConfiguracaoListener#configuracaoSincronizada()
 */
public interface TspdSincronizarConfiguracaoListener {
    void configuracaoSincronizada();
}
