/*
 * Embedded H2 backend with a fixed file URL and no shutdown step; it infers existence from whether
 * a connection could be opened.
 */
package br.zalbetix.database;

import br.zalbetix.utils.TspdLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.log4j.Level;

public class TspdConfigConexaoH2Impl implements TspdConfigConexao {
	
	private static String JDBC= "jdbc:h2:./resources/database/NeverStopH2/neverstop.db";
	private static String Driver= "org.h2.Driver";
	private static String DataBaseName= "neverstop.db";
	private static String DataBaseFolder= "./resources/database/NeverStopH2/";
	private static String userName = "admin";
	private static String passWord = "123mudar";
	/**
	 * Starts true and only turns false after getConnection fails, so it reads true before any
	 * connection attempt.
	 */
	private boolean isDataBaseExists = true;
	
	@Override
	public Connection getConnection() {
		try {
			Class.forName(Driver);
			return DriverManager.getConnection(JDBC, userName ,passWord);
		} catch (ClassNotFoundException | SQLException e) {
			// Failures are logged at INFO and fall through to mark the database absent and return
			// null.
			TspdLog.log(this.getClass().getSimpleName(), Level.INFO, e.getMessage());
		}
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
