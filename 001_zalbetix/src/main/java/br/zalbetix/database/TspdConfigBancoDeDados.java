/*
 * Central entry point for database setup, held as a lazily created singleton that reports H2 as
 * the active database. Outside JUnit runs, migrate checks whether the old Derby folder exists. If
 * it does, migrate raises the migration flag and hands a Derby connection to the updater chosen
 * for the new type.
 */
package br.zalbetix.database;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.utils.TspdUtils;

public class TspdConfigBancoDeDados {

	private static TspdConfigBancoDeDados instance;

	public synchronized static TspdConfigBancoDeDados getInstance() {
		if (instance == null) {
			instance = new TspdConfigBancoDeDados();
		}

		return instance;
	}

	public TspdTipoBancoDeDados banco() {
		return TspdTipoBancoDeDados.H2;
	}

	public TspdConfigBancoDeDados migrate() {

		if (instance == null)
			getInstance();

		if (!TspdUtils.isJUnitTest() && retornaConexao(TspdTipoBancoDeDados.DERBY).isDataBaseExists()) {
			
			TspdConfiguracao.NEVERSTOP_MIGRATION = true;

			atualizaBaseDedosSeExistirBaseAntiga(TspdTipoBancoDeDados.DERBY, TspdTipoBancoDeDados.H2);
		}

		return this;
	}

	private void atualizaBaseDedosSeExistirBaseAntiga(TspdTipoBancoDeDados tipoAntigo, TspdTipoBancoDeDados tipoNovo) {

		// The updater is picked by the target type but always receives a connection for the source
		// type, so DERBY to H2 builds an H2 updater that reads the Derby store.
		switch (tipoNovo) {
		case DERBY:
			new TspdAtualizaBaseDerbyImpl(retornaConexao(tipoAntigo)).atualizar();
			break;
		case H2:
			new TspdAtualizaBaseH2Impl(retornaConexao(tipoAntigo)).atualizaBase();
			break;
		case MARIADB:
			new TspdAtualizaBaseMariaDBImpl(retornaConexao(tipoAntigo)).atualizaBase();
		default:
			break;
		}

	}

	private TspdConfigConexao retornaConexao(TspdTipoBancoDeDados dados) {

		switch (dados) {
		case DERBY:
			return new TspdConfigConexaoDerbyImpl();
		case H2:
			return new TspdConfigConexaoH2Impl();
		case MARIADB:
			return new TspdConfigConexaoMariaDBImpl();
		default:
			return null;
		}

	}

}
