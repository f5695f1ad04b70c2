/*
 * Embedded Derby backend that connects through a fixed URL, which creates the database when it is
 * absent, and checks existence by looking for its folder on disk.
 */
package br.zalbetix.database;

import br.zalbetix.utils.TspdLog;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Level;

public class TspdConfigConexaoDerbyImpl implements TspdConfigConexao{

	private String dbJDBC = "jdbc:derby:resources/database/NeverStopDB;create=true";
	private String dbName = "NeverStopDB";
	private String dbBaseDown = "jdbc:derby:resources/database/NeverStopDB;shutdown=true";
	private String dbFolder = "./resources/database/";
	private String dbDriver = "org.apache.derby.jdbc.EmbeddedDriver";
	private String dbUser = "admin";
	private String dbPassWord = "123mudar";

	@Override
	public Connection getConnection() {
		try {
			Class.forName(dbDriver);
			// On a missing driver or an SQL failure, the error is logged and null is returned, so
			// callers must check for null.
			return DriverManager.getConnection(dbJDBC, dbUser, dbPassWord);
		} catch (ClassNotFoundException | SQLException e) {
			TspdLog.log(this.getClass().getSimpleName(), Level.ERROR, e.getMessage());
		}

		return null;
	}

	@Override
	public String getDataBaseFolder() {
		return dbFolder;
	}

	@Override
	public boolean isDataBaseExists() {
		// Existence means the directory ./resources/database/NeverStopDB is present, without
		// following a symbolic link.
		return Files.isDirectory(Paths.get(dbFolder + dbName), LinkOption.NOFOLLOW_LINKS);
	}
	
	@Override
	public String getDataBaseName() {
		return dbName;
	}
	
	@Override
	public void encerraSessao() {
		try {
	        // Derby reports a completed shutdown by throwing SQLException, so exceptions here are
	        // swallowed.
	        DriverManager.getConnection(dbBaseDown, dbName, dbPassWord);
		} catch (SQLException e) {}
		
	}

}
