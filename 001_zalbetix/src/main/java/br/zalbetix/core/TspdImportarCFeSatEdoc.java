/*
 * Imports a CFe SAT record's stored XML into the Edoc service and marks it as synchronized in the
 * local database. importaCFeSatNoEdoc is the entry point. It runs the send import when the send
 * flag is 0 and the send XML exists. It then runs the cancellation import when the record is
 * CANCELADA, its cancellation flag is 0 and the cancellation XML exists. Each import goes through
 * processarImportacao, which posts the XML and, on any exception, asks Edoc whether the key is
 * already there before deciding to rethrow. The matching flag is set to 1 and saved in a Session
 * transaction only after a successful post or a positive lookup.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.exceptions.EspdNeverStopImportaEdocException;
import br.zalbetix.io.TspdTrataRetornoEdocImporta;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import org.apache.log4j.Level;

public class TspdImportarCFeSatEdoc {

    /**
     * Queries Edoc for at most one record with this key, asking only for its situacao field. For a
     * cancellation the filter also requires the cancelled state, e.g. "chave=K AND
     * situacao=CANCELADA". Returns true only when the reply contains AUTORIZADA or CANCELADA, so
     * for a send check a cancelled record also counts as imported.
     */
    private boolean isCFeImportadaEdoc(String chave, boolean isCancelamento) {
    	
    	TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO,
		                String.format("Consultando a CFe no Edoc para identificar se foi importada, chave: %s", chave));
    	
        TspdCaseInsensitiveHashMap params = new TspdCaseInsensitiveHashMap();
        String filtro = String.format("chave=%s", chave);

        if (isCancelamento) {
            filtro += " AND situacao=CANCELADA";
        }

        params.put("filtro", filtro);
        params.put("limite", "1");
        params.put("campos", "situacao");

        String ret = new TspdConsultarCFeSat().processa(params);
        
        TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, String.format("Retorno da consulta: %s", ret));
        
        // The not-found text is matched ignoring case and is checked first, so it wins even if a
        // status word also appears.
        if (ret.toLowerCase().contains("nenhum registro encontrado")) {
        	return false;
        }else if (ret.contains("AUTORIZADA") || ret.contains("CANCELADA")) {
            return true;
        }else {
        	return false;
        }
    }
    
    private void processarImportacao(TspdCFeSat cfe, boolean isCancelamento) {
    	try {
            if (isCancelamento) {
                importaCancelamentoEdoc(cfe);
            } else {
                importaEnvioEdoc(cfe);
            }
        } catch (Exception e) {
        	// A failed import is rethrown only when the lookup below finds no matching record in
        	// Edoc. If one is found, control falls through and the record is marked synchronized
        	// as if the post had succeeded.
        	TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, "Ocorreu uma exceção na importação de notas: " + e.getMessage());
            if (!isCFeImportadaEdoc(cfe.getChave(), isCancelamento)) {
                throw e;
            }
        }
        atualizarCFeSincronizado(cfe, isCancelamento);
    }

    /**
     * Both branches can run in one call, so a cancelled record that was never sent is first
     * imported and then has its cancellation imported.
     */
    public void importaCFeSatNoEdoc(TspdCFeSat cfe) {
        if (cfe.getSincronizadoenvioedoc() == 0 && cfe.getXmlad() != null) {
        	processarImportacao(cfe, false);
        }

        if (cfe.getSituacao() == TspdSituacao.CANCELADA && cfe.getSincronizadocancelamentoedoc() == 0 && cfe.getXmladc() != null) {
            processarImportacao(cfe, true);
        }
    }

    private void atualizarCFeSincronizado(TspdCFeSat cfe, boolean isCancelamento) {
    	TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, "Atualizando CFe SAT " + cfe.getChave() + " no banco de dados para sincronizada.");
    	
        Session.begin();
        try {
            if (isCancelamento == false) {
                cfe.setSincronizadoenvioedoc(1);
            } else {
                cfe.setSincronizadocancelamentoedoc(1);
            }
            Session.update(cfe);
            Session.commit();
        } catch (Exception e) {
            Session.rollback();
            TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, TspdConstMessages.ERRO_PROBLEMA_ATUALIZAR_CFESINCRONIZADO, e.getMessage());
        }
    }

    private void importaEnvioEdoc(TspdCFeSat  cfe) {
        TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_IMPORTA_ENVIO_EDOC, cfe.getChave());
        String complemento = "";
        String xml = new String(cfe.getXmlad());

        if (cfe.getXmlTagManager() != null) {
            complemento = new String(cfe.getXmlTagManager());

            // A tag-manager payload that itself holds a full CFe document is dropped, and only the
            // send XML is posted. The cancellation import below appends the payload without this
            // check.
            if (complemento.contains("<CFe><infCFe")) {
            	complemento = "";
            }
        }

        enviaRequisicaoImporta((xml + complemento).toCharArray());
        TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_IMPORTA_ENVIO_EDOC_SUCESSO, cfe.getChave());
    }

    private void importaCancelamentoEdoc(TspdCFeSat  cfe) {
        TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_IMPORTA_CANCELAMENTO_EDOC, cfe.getChave());
        String complemento = "";
        String xml = new String(cfe.getXmladc());
        
        if (cfe.getXmlTagManager() != null) {
            complemento = new String(cfe.getXmlTagManager());
        }
        
        enviaRequisicaoImporta((xml + complemento).toCharArray());
        TspdLog.log(TspdImportarCFeSatEdoc.class.getSimpleName(), Level.INFO, TspdConstMessages.LOG_IMPORTA_CANCELAMENTO_EDOC_SUCESSO, cfe.getChave());
    }

    /**
     * Posts the XML as the "arquivo" field to the "importa" action for "cfesat". Any transport
     * exception is wrapped in EspdNeverStopImportaEdocException, which processarImportacao
     * catches.
     */
    private void enviaRequisicaoImporta(char[] xml) {
        String responseContent = "";
        TspdCaseInsensitiveHashMap xmlParams = new TspdCaseInsensitiveHashMap();
        xmlParams.put("arquivo", String.valueOf(xml));
        xmlParams.put("encode", "true");
        
        try {
            responseContent = TspdRequisicaoHTTP.doRequestPost("importa",xmlParams, "cfesat");
        } catch (Exception e) {
            throw new EspdNeverStopImportaEdocException(TspdConstMessages.ERRO_IMPORTA_EDOC, TspdImportarCFeSatEdoc.class.getSimpleName(), e.getMessage());
        }

        TspdTrataRetornoEdocImporta resultado = new TspdTrataRetornoEdocImporta(responseContent);
        String retorno = TspdUtils.DynamicRemoveAccents(resultado.getRetornoOriginalManager(),"çã");

        // The success text is matched both with and without accents after "ç" and "ã" are removed.
        // Any reply lacking it throws, with the unaltered manager return as the detail.
        if (!retorno.contains("OK,Importacao realizada com sucesso") &&
            !retorno.contains("OK,Importação realizada com sucesso")) {

            throw new EspdNeverStopImportaEdocException(TspdConstMessages.ERRO_IMPORTA_EDOC, TspdImportarCFeSatEdoc.class.getSimpleName(), resultado.getRetornoOriginalManager());
        }
    }

}
