/*
 * Contract every database backend implements: connect, name its storage, report existence, end
 * session.
 */
package br.zalbetix.database;

import java.sql.Connection;

public interface TspdConfigConexao {
	
	public Connection getConnection();
	public String getDataBaseFolder();
	public String getDataBaseName();
	public boolean isDataBaseExists();
	public void encerraSessao();

}
