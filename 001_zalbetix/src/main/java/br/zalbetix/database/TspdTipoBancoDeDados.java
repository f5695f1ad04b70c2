/*
 * Lists the database backends that the configuration and migration code switch over.
 */
package br.zalbetix.database;

public enum TspdTipoBancoDeDados {
	
	MARIADB,
	DERBY,
	H2;

}
