/*
 * Resends a pending note's stored XML on its own thread, then picks one outcome: the normal
 * success handling, resolving the note (optionally deleting it), or recording the exception state.
 * run wraps the whole flow, so any failure is logged there and, when asked, counted as a recovery
 * attempt. Each database update goes through a Session begin, commit or rollback sequence in its
 * own helper.
 */
package br.zalbetix.main;

import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.core.TspdResolverNFCe;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.io.TspdTrataRetornoEdocEnvio;
import br.zalbetix.io.TspdTrataRetornoEdocResolve;
import br.zalbetix.jetty.TspdMonitoraEdoc;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import org.apache.log4j.Level;

public class TspdLiberaPendenciasNotaNormal  extends Thread {

	private final String className = TspdLiberaPendenciasNotaNormal.class.getName();

	/**
	 * The note and both flags are fixed at construction and read only by run.
	 */
	private TspdNFCe nfce = null;
	private boolean eliminarNota = false;
	private boolean deveIncrementarQtdeRecuperacao = false;

	private void log(String message) {
		TspdLog.log(className, Level.INFO, message);
	}
	
	public TspdLiberaPendenciasNotaNormal(TspdNFCe nfce, boolean eliminarNota, boolean deveIncrementarQtdeRecuperacao){
		this.nfce = nfce;
		this.eliminarNota = eliminarNota;
		this.deveIncrementarQtdeRecuperacao = deveIncrementarQtdeRecuperacao;
	}

	@Override
	public final void run() {
		// Any exception from the flow ends here. The recovery count goes up only when the
		// constructor flag is set.
		try {
			liberaPendenciaNotaNormal(nfce, eliminarNota, deveIncrementarQtdeRecuperacao);
		} catch (Exception e) {
			log(String.format("Erro ao liberar nota pendente em modo NORMAL com chave %s: %s", nfce.getChave(), e.getMessage()));
			if(deveIncrementarQtdeRecuperacao)
				new TspdMonitoraEdoc().incrementarQtdRecuperacao(nfce);
		}
	}
	
	private void resolveEliminandoNota(TspdNFCe nfce){
		Session.begin();
		try{
			new TspdMonitoraEdoc().resolverEliminandoNota(nfce);
			Session.commit();
		}catch(Exception e){
			// The transaction is rolled back before rethrowing, so the failure still reaches run's
			// handler.
			Session.rollback();
			throw e;
		}
	}

	private void liberaPendenciaNotaNormal(TspdNFCe nfce, boolean eliminarNota, boolean deveIncrementarQtdeRecuperacao) {
		
		TspdCaseInsensitiveHashMap hashEnvio = new TspdCaseInsensitiveHashMap();
		// The stored bytes are decoded with the platform default charset.
		String xmlEnvio = new String(nfce.getXmlenvio());

		// An empty CPF is passed to the send parameters.
		String cpf = "";
		String camposRetorno = TspdEnviarNFCe.getCamposRetorno();
		
		String aParametros = TspdEnviarNFCe.getParametrosEnvio("xml", cpf, camposRetorno, xmlEnvio);
		
		// The tag-manager XML is merged into the parameters only when the note carries one.
		if(nfce.getXmlTagManager() != null) {
			aParametros = TspdEnviarNFCe.trataXmlManager(new String(nfce.getXmlTagManager()), aParametros);
		}
		
		hashEnvio.put("arquivo", aParametros);
			
		TspdTrataRetornoEdocEnvio retornoEnvioEdoc = TspdEnviarNFCe.executaRequisicaoEnvioEdoc(hashEnvio);
		if (!retornoEnvioEdoc.getContemExcecao()) {
			try {
				// The returned text is trimmed and discarded; only the side effects of the success
				// handling matter. If that handling throws, the note is resolved instead, and
				// deleted as well when eliminarNota is set.
				TspdEnviarNFCe.tratarRetornoSucessoEnviaEdoc(retornoEnvioEdoc, nfce.getImpressora(), false, eliminarNota).trim();	
			} catch (Exception e) {
				TspdLog.log("TspdLiberaPendenciasNotaNormal", Level.INFO, "Ocorreu um erro ao tentar enviar a nota na liberação de pendências: " + e.getMessage());
				
				if(eliminarNota)
					resolveEliminandoNota(nfce);
				else 
					resolveEAtualizaNFCe(nfce);
			}
		} else {	
			// On a duplicate, the note's data is refreshed first, and the refreshed situation
			// decides the next step. With eliminarNota set, the note is deleted unless it is
			// CANCELADA or INUTILIZADA. Otherwise it is resolved only when it is not yet in a
			// final state. For example, a CANCELADA note with eliminarNota set is left as is.
			if (TspdUtils.isExceptionDuplicidadeDeNota(retornoEnvioEdoc.getClasseException())) {
				atualizaDadosNotaPendenteNormal(nfce);
				if(eliminarNota && (nfce.getSituacaoedoc() != TspdSituacao.CANCELADA && nfce.getSituacaoedoc() != TspdSituacao.INUTILIZADA))
					resolveEliminandoNota(nfce);
				else if(!this.isSituacaoFinal(nfce) ){
					TspdLog.log("TspdLiberaPendenciasNotaNormal", Level.INFO, "Nota não está em situação final, disparando resolução para a chave: " + nfce.getChave());
					resolveEAtualizaNFCe(nfce);
				}
			}else {
				// Any other exception syncs the note's situation from the returned exception,
				// passing ENVIADA and EXCEPTION.
				TspdEnviarNFCe.sincronizaSituacaoComRetornoException(retornoEnvioEdoc, nfce.getChave(), TspdSituacao.ENVIADA,TspdSituacao.EXCEPTION);
				if (deveIncrementarQtdeRecuperacao) new TspdMonitoraEdoc().incrementarQtdRecuperacao(nfce);
			}
		}
	}
	
	/**
	 * Exactly four situations count as final: AUTORIZADA, CANCELADA, INUTILIZADA and DENEGADA.
	 */
	private boolean isSituacaoFinal(TspdNFCe nfce){
		return nfce.getSituacaoedoc() == TspdSituacao.AUTORIZADA  ||
				nfce.getSituacaoedoc() == TspdSituacao.CANCELADA  ||
				nfce.getSituacaoedoc() == TspdSituacao.INUTILIZADA ||
				nfce.getSituacaoedoc() == TspdSituacao.DENEGADA;
	}
	
	private void resolveEAtualizaNFCe(TspdNFCe nfce){
		TspdLog.log("TspdLiberaPendenciasNotaNormal", Level.INFO, "Resolvendo NFC-e: " + nfce.getChave());
		TspdCaseInsensitiveHashMap aParametrosResolverNFce = new TspdCaseInsensitiveHashMap();		
		aParametrosResolverNFce.put("chavenota",nfce.getChave());
		TspdResolverNFCe aResolverNcce = new TspdResolverNFCe(); 
		String aRetornoResolve = aResolverNcce.processa(aParametrosResolverNFce); 
		
		TspdTrataRetornoEdocResolve retornoEdocResolve = new TspdTrataRetornoEdocResolve(aRetornoResolve);
		
		// A failed resolve is counted whatever the constructor flag says, and the data is
		// refreshed in either case.
		if (retornoEdocResolve.getContemExcecao())
			new TspdMonitoraEdoc().incrementarQtdRecuperacao(nfce);
		
		atualizaDadosNotaPendenteNormal(nfce);
	}
	
	private void atualizaDadosNotaPendenteNormal(TspdNFCe nfce){
		Session.begin();
		try {
			TspdMonitoraEdoc.consultaEAtualizaNota(nfce);
			Session.commit();
		} catch (Exception ex) {
			Session.rollback();
			// A refresh failure is rolled back and rethrown as a persistence exception that
			// carries the cause's message.
			throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_ATUALIZAR_CONTEUDO, className, ex.getMessage());
		} 
	}
}
