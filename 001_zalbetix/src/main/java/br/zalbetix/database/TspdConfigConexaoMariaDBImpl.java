/*
 * Hands out JDBC connections to a local database, loading the driver class on every call and
 * logging in with credentials from the shared properties.
 */
package br.zalbetix.database;

import br.zalbetix.configuracao.TspdConfiguracao;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class TspdConfigConexaoMariaDBImpl implements TspdConfigConexao {
	
	private static String JDBC= "jdbc:mysql://localhost:65362/NeverStopDBNew";
	private static String Driver= "org.mariadb.jdbc.Driver";
	private static String DataBaseName= "NeverStopDBNew";
	private static String DataBaseFolder= "./resources/database/NeverStopDBNew/";
	/**
	 * Read once when each instance is constructed, so later changes to the properties are not
	 * picked up.
	 */
	private String userName = TspdConfiguracao.getProperties().getProperty("NEVERSTOP.MARIADB.USUARIO");
	private String passWord = TspdConfiguracao.getProperties().getProperty("NEVERSTOP.MARIADB.SENHA");
	/**
	 * Starts true; only getConnection sets it false, and nothing here sets it back.
	 */
	private boolean isDataBaseExists = true;
	
	@Override
	public Connection getConnection() {
		try {
			Class.forName(Driver);
			return DriverManager.getConnection(JDBC, userName ,passWord);
		} catch (ClassNotFoundException | SQLException e) {
			
		}
		// Reached only when loading the driver or connecting threw, so callers must check for
		// null.
		this.isDataBaseExists = false;
		return null;
	}

	@Override
	public String getDataBaseFolder() {
		return DataBaseFolder;
	}

	@Override
	public boolean isDataBaseExists() {
		return isDataBaseExists;
	}

	@Override
	public String getDataBaseName() {
		return DataBaseName;
	}

	@Override
	public void encerraSessao() {
		
	}

}
