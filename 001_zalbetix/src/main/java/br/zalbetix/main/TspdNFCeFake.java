/*
 * Sends a bundled sample note once per process under a placeholder CNPJ, then deletes the note and
 * numbering records saved under that CNPJ. send swaps the configured CNPJ for the placeholder,
 * runs the sample through the regular send flow, cleans up by the placeholder, and restores the
 * real CNPJ in finally.
 */
package br.zalbetix.main;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import org.apache.log4j.Level;

public class TspdNFCeFake {

	/**
	 * The flag is set after the first attempt even when that attempt failed, so later calls do
	 * nothing.
	 */
	private static boolean sent = false;
	private static final String className = TspdNFCeFake.class.getName(); 
	
	protected static void log(String message) {
		TspdLog.log(className, message, Level.INFO);
	}
	
	public static void send(){
		if(!sent && TspdEnviarNFCe.podeEnviarProEdoc()){
			log("Iniciando envio de nota padrão");
			String cnpj = TspdConfigEdoc.getCnpj();
			String cnpjFake = "00000000000000";
			
			// If processing throws, both deletions are skipped.
			try{
				TspdConfigEdoc.setCnpj(cnpjFake);
				processFakeNFCe();			
				deleteFakeNFCe(cnpjFake);
				deleteFakeNumeration(cnpjFake);
			}catch(Exception e){
				log("Erro ao enviar nota padrão: "+e.getMessage());
			}finally{
				TspdConfigEdoc.setCnpj(cnpj);
			}
			sent = true;
			log("Finalizando envio de nota padrão");
		}
	}
	
	private static void deleteFakeNumeration(String cnpj){
		log("Deletando numeração padrão");
		Session.begin();
		try{
			// A failed delete is rolled back and swallowed, and the log line after it still
			// reports the deletion.
			Session.delete((TspdNumAutomatico)Session.get("FROM TspdNumAutomatico where cnpj = '"+cnpj+"'"));
			Session.commit();
		}catch(Exception e){
			Session.rollback();
		}
		log("Numeração padrão deletada");
		
	}
	
	private static void deleteFakeNFCe(String cnpj){
		log("Deletando nota padrão");
		Session.begin();
		try{
			Session.delete((TspdNFCe)Session.get("FROM TspdNFCe where cnpj = '"+cnpj+"'"));
			Session.commit();
		}catch(Exception e){
			Session.rollback();
		}
		log("Nota padrão deletada");

	}
	
	private static void processFakeNFCe(){
		TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();
		// The sample content is read from a fixed relative resource path and passed under the
		// "arquivo" key.
		String xmlNfce = TspdUtils.readTextFile("resources/nfce_exemplo.tx2");
		parametros.put("arquivo",xmlNfce );
		log("Processando nota padrão");
		new TspdEnviarNFCe().processa(parametros);
		log("Finalizando processamento da nota padrão");
	} 
	
}
