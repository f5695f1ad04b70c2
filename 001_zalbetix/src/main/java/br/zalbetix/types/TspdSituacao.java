/*
 * Status values such as authorized, rejected, pending or cancelled, with no data attached to them.
 */
package br.zalbetix.types;

/** 
 * @Projeto: Neverstop
 */	
public enum TspdSituacao {
    AUTORIZADA,
    REJEITADA,
    RECEBIDA,
    ENVIADA,
    PENDENTE,
    EXCEPTION,
    INUTILIZADA,
    CANCELADA,
    REGISTRADA,
    DENEGADA,
}
