/*
 * Fulfils the update contract entirely through the inherited base class, which receives the
 * connection settings at construction.
 */
package br.zalbetix.database;

public class TspdAtualizaBaseDerbyImpl extends TspdCarregarValoresBancoEAtualiza implements TspdAtualizaBanco {
    
    public TspdAtualizaBaseDerbyImpl(TspdConfigConexao tspdConfigConexao) {
        super(tspdConfigConexao); 
    }

    @Override
    public void atualizar() {
        // The whole update is delegated to inherited logic.
        atualizaBase();
    }
   
}
