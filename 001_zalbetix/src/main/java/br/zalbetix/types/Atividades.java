/*
 * Maps each activity name string to one handler object of a TspdAtividade subtype, so a caller can
 * turn a text command into the object that carries it out. getAtividade scans the constants in
 * declaration order and returns the handler whose descricao matches exactly, or throws when none
 * does.
 */
package br.zalbetix.types;

import br.zalbetix.core.TspdAtividade;
import br.zalbetix.core.TspdAtualizarNeverStop;
import br.zalbetix.core.TspdCancelarNFCe;
import br.zalbetix.core.TspdConsultaOffline;
import br.zalbetix.core.TspdConsultarNFCe;
import br.zalbetix.core.TspdConsultarStatusOperacionalCFeSat;
import br.zalbetix.core.TspdEmailNFCe;
import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.core.TspdImprimirNFCe;
import br.zalbetix.core.TspdInutilizarNFCe;
import br.zalbetix.core.TspdModoNFCe;
import br.zalbetix.core.TspdResolverNFCe;
import br.zalbetix.exceptions.EspdNeverStopAtividadeNaoEncontradaException;

/** 
* @Projeto: Neverstop
*/
public enum Atividades {	
	/**
	 * Each handler is built once when the enum initializes, so every lookup of the same name
	 * returns the same shared instance.
	 */
	IMPRIMIR_NFCE			        ("imprimirnfce", new TspdImprimirNFCe()),
	ENVIAR_NFCE				        ("enviarnfce", new TspdEnviarNFCe()),
	INUTILIZAR_NFCE			        ("inutilizarnfce", new TspdInutilizarNFCe()),
	RESOLVER_NFCE			        ("resolvernfce", new TspdResolverNFCe()),
	MODO_NFCE				          ("modonfce", new TspdModoNFCe()),
	CONSULTA_NFCE			        ("consultanfce", new TspdConsultarNFCe()),
        CONSULTAOFFLINE_NFCE            ("consultaofflinenfce", new TspdConsultaOffline()),
	CANCELA_NFCE                    ("cancelarnfce", new TspdCancelarNFCe()),
    ATUALIZAR_NEVERSTOP             ("atualizarneverstop", new TspdAtualizarNeverStop()),
    ENVIAREMAIL_NFCE                ("emailnfce", new TspdEmailNFCe()),
    CONSULTASTATUS_CFE              ("statuscfe", new TspdConsultarStatusOperacionalCFeSat());
	
	private String descricao;
	private TspdAtividade tspdAtividade;
	
	Atividades(String descricao, TspdAtividade tspdAtividade) {
		this.descricao = descricao;
		this.tspdAtividade = tspdAtividade;
	}
	
	public String getDescricao() {
		return this.descricao;
	}
	
	public static TspdAtividade getAtividade(String atividade) {
		// Matching is case-sensitive through equals: "enviarnfce" returns the TspdEnviarNFCe
		// handler, while "EnviarNFCe" finds nothing. A null argument matches no entry and reaches
		// the throw.
		for (Atividades att: Atividades.values())
			if (att.getDescricao().equals(atividade))
				return att.tspdAtividade;
		
		throw new EspdNeverStopAtividadeNaoEncontradaException(TspdConstMessages.ATIVIDADE_NAO_ENCONTRADA, "TspdAtividadeFactory", atividade);
	}
}
