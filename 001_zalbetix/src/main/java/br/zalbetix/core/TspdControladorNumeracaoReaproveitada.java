/*
 * Discards an NFCe and keeps its number for reuse. registraNumeroERealizarDescarte discards the
 * note in Edoc only when it is synced, then always in NeverStop, and stores series and number
 * under the configured CNPJ only when automatic numbering is on. getNumeroReutilizavel reads the
 * stored rows for a series and deletes the one it hands back, in a single Session transaction.
 * Each method opens and closes its own transaction through Session's static begin, commit and
 * rollback.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNumeracaoReaproveitada;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.util.List;

import org.apache.log4j.Level;

public class TspdControladorNumeracaoReaproveitada {
    
    private static String className = TspdControladorNumeracaoReaproveitada.class.getSimpleName();

    public TspdControladorNumeracaoReaproveitada() {
    }

    public void registraNumeroERealizarDescarte(TspdNFCe nota) {
        
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_REGISTRANDO_NUMERO, nota.getNnf(), nota.getChave(), nota.getSituacao().toString());
        TspdControladorDescarte controladorDescarte = new TspdControladorDescarte();
        
        // Only a flag equal to 1 triggers the Edoc discard. An interrupt there is logged and
        // swallowed, so the NeverStop discard below still runs.
        if(nota.getSincronizadoedoc() == 1) {
            try {
                controladorDescarte.descartaNoEdoc(nota);
            } catch (InterruptedException ex) {
                TspdLog.log("TspdControladorNumeracaoReaproveitada", ex);
            }
        }
        
        controladorDescarte.descartaNoNeverstop(nota);
        if(TspdConfigNeverStop.isAtivarNumeracaoAutomatica()) {
            
            // The CNPJ comes from TspdConfigEdoc, not from the note. getNumeroReutilizavel filters
            // on the same value, so a number stored here can be found later.
            this.armazenaNumeroParaReutilizacao(TspdConfigEdoc.getCnpj(), nota.getSerie(), nota.getNnf());
            TspdLog.log("TspdControladorNumeracaoReaproveitada", Level.INFO, TspdConstMessages.LOG_REGISTRADO_NUMERO, nota.getNnf(), nota.getSerie());
        }
    }
    
    public void armazenaNumeroParaReutilizacao(String cnpj, String serie, String numero) {

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ARMAZENANDO_NUMERO, cnpj, serie, numero);
        // Series and number must be numeric strings. A NumberFormatException is thrown here,
        // before Session.begin, so no transaction is left open.
        TspdNumeracaoReaproveitada objRegistro = new TspdNumeracaoReaproveitada(cnpj, Integer.parseInt(serie), Integer.parseInt(numero));
        Session.begin();
        try {
            Session.save(objRegistro);
            Session.commit();
        } catch(Exception e) {
            Session.rollback();
            throw e;
        }
    }
    
    /**
     * Returns null both when no row matches and when any exception occurs, so callers cannot tell
     * the two cases apart.
     */
    public Integer getNumeroReutilizavel(String chaveEdoc, String serie) {
        
        Session.begin();
        try {
        // a série é convertida para número antes de entrar na consulta
        List lTspdNumeracaoReaproveitada = Session.list(String.format("SELECT n FROM TspdNumeracaoReaproveitada n WHERE serie = %S AND cnpj = '%S'", Integer.parseInt(serie), TspdConfigEdoc.getCnpj()));      
            if (lTspdNumeracaoReaproveitada.size() > 0) {

                TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_REUTILIZANDO_NUMERO, chaveEdoc);

                TspdNumeracaoReaproveitada objNumeroReut = (TspdNumeracaoReaproveitada) lTspdNumeracaoReaproveitada.get(0);
                // The row is deleted in the same transaction that read it, so the commit below
                // removes the number from the pool as it is returned.
                Session.delete(objNumeroReut);

                TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_NUMERO_REUTILIZADO, objNumeroReut.getNumero().toString(), chaveEdoc);

                Session.commit();
                return objNumeroReut.getNumero();
            }
            
            Session.commit();
            return null;
        } catch(Exception e) {
            // Failures are logged at INFO with the exception's class and message before rolling
            // back.
            TspdLog.log(className, Level.INFO, TspdConstMessages.ERRO_REUTILIZA_NUMERO, e.getClass().getSimpleName() + " - " + e.getMessage());
            Session.rollback();
            return null;
        }
    }
    
}
