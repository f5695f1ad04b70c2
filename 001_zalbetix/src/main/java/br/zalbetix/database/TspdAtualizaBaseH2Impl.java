/*
 * Implements the update contract in the same way as its sibling: it stores the settings in the
 * superclass and delegates to it.
 */
package br.zalbetix.database;

public class TspdAtualizaBaseH2Impl extends TspdCarregarValoresBancoEAtualiza implements TspdAtualizaBanco {

    public TspdAtualizaBaseH2Impl(TspdConfigConexao tspdConfigConexao) {
        super(tspdConfigConexao); 
    }
    
    @Override
    public void atualizar() {
        atualizaBase();
    }
    
}
