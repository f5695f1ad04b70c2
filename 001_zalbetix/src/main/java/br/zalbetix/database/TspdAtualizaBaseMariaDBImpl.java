/*
 * Adapter that runs the inherited base update when called through the TspdAtualizaBanco interface.
 */
package br.zalbetix.database;

public class TspdAtualizaBaseMariaDBImpl extends TspdCarregarValoresBancoEAtualiza implements TspdAtualizaBanco {

	public TspdAtualizaBaseMariaDBImpl(TspdConfigConexao conexao) {
		super(conexao);
	}

	@Override
	public void atualizar() {
		
		this.atualizaBase();
	}

}
