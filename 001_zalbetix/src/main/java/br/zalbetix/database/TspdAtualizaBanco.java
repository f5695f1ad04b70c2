/*
 * Declares one operation with no arguments that brings a database up to date.
 */
package br.zalbetix.database;

public interface TspdAtualizaBanco {

    void atualizar();
    
}
