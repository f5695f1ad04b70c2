/*
 * Handles a request that either checks the latest NeverStop version or downloads and launches an
 * update. processa first checks that Edoc is online and validates the operacao parameter. For
 * CONSULTA, it answers from the last stored TspdAtualizacao record when a check ran recently.
 * Otherwise it queries the ultimons service and stores the returned version, description and check
 * time. For ATUALIZA, it queries ultimons, fetches the binary from atualizans, writes it to a jar
 * under the working directory and then starts TspdDisparaNeverStopAutoUpdater; any failure reaches
 * the caller as response text rather than a thrown error.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopCampoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopConsumoIndevidoException;
import br.zalbetix.exceptions.EspdNeverStopErroConsultarUltimaVersaoException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopSalvarBinarioAtualizacaoException;
import br.zalbetix.exceptions.http.EspdNeverStopConnectException;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.io.TspdRetornoAtualizarNeverStop;
import br.zalbetix.io.TspdTrataRetornoAtualizarNeverStop;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdAtualizacao;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdTipoOperacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Level;
import org.codehaus.plexus.util.FileUtils;

public class TspdAtualizarNeverStop implements TspdAtividade {
    
    /**
     * Simple class name, passed as the source to every log call and exception built in this class.
     */
    private final String className = getClass().getSimpleName();
    
    /**
     * Returns the response text. Any Exception from the steps below is converted by
     * TspdExceptionOutputConverter and logged at ERROR, and in that case no updater is started.
     */
    @Override
    public String processa(TspdCaseInsensitiveHashMap parametros){
        
        String resposta = "";
        
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_INICIANDO);
        
        try {
            
            // Checked before the parameters, so an offline Edoc is reported even when operacao is
            // missing.
            if(!TspdConfigEdoc.isEdocOnline()) throw new EspdNeverStopConnectException(
                TspdConstMessages.ERRO_COMUNICACAO_EDOC, className, "Edoc não está online");
            
            verificaEntrada(parametros);
            
            // verificaEntrada has already accepted only CONSULTA or ATUALIZA in any letter case,
            // so the else branch handles ATUALIZA.
            if(parametros.get("operacao").toUpperCase().equals(TspdTipoOperacao.CONSULTA.toString()))
            {
                // A recent check is answered from the stored record as version, delimiter and
                // description, without calling the service.
                if(isConsumoIndevido())
                {
                    TspdAtualizacao atualizacao = TspdAtualizacao.getLastAtualizacao();
                    
                    resposta = atualizacao.getVersion()+TspdConfigNeverStop.getDelimitadorCampo()+atualizacao.getDescription();
                }
                else
                {
                    resposta = verificaUltimaVersaoNeverStop(parametros);
                }
            }
            else
            {
                resposta = atualizaParaUltimaVersaoNeverStop(parametros);
                
                // The updater thread starts only when the returned text does not contain
                // EXCEPTION; an error reply passed back unchanged from the service is such text.
                if(!resposta.contains("EXCEPTION"))
                {
                    new TspdDisparaNeverStopAutoUpdater().start();
                }
            }
        } catch (Exception ex) {
            resposta = TspdExceptionOutputConverter.convert(ex);
            TspdLog.log(className, resposta, Level.ERROR);
        }
        
        return resposta;
    }
    
    private void verificaEntrada(TspdCaseInsensitiveHashMap parametros){

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_VERIFICANDO_ENTRADA);

        // Only operacao is required, and checkParam also limits its value.
        checkParam(parametros,"operacao",TspdConstMessages.ATUALIZARNEVERSTOP_OPERACAO_NAOENCONTRADA);       

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_OPERACAO, parametros.get("operacao"));        
    }
    
    private void checkParam(TspdCaseInsensitiveHashMap parametros, String nomeDoParametro, TspdConstMessages mensagem){

        // A missing key or empty value raises the not-found exception. A value that is neither
        // CONSULTA nor ATUALIZA after upper-casing raises the invalid-field exception with the
        // same message.
        if ((!parametros.containsKey(nomeDoParametro)) || (parametros.get(nomeDoParametro).isEmpty())){

            throw new EspdNeverStopParametroNaoEncontradoException(mensagem, className);
        }else if(!parametros.get(nomeDoParametro).toUpperCase().equals(TspdTipoOperacao.CONSULTA.toString()) && 
                !parametros.get(nomeDoParametro).toUpperCase().equals(TspdTipoOperacao.ATUALIZA.toString()))
        {
            throw new EspdNeverStopCampoInvalidoException(mensagem, className);
        }
    }
    
    /**
     * Returns true when a check already ran recently, judged by comparing calendar fields of the
     * stored check time with now. Any error inside is rethrown as
     * EspdNeverStopConsumoIndevidoException.
     */
    private Boolean isConsumoIndevido()
    {
        try
        {
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CONSULTA_ULTIMONS_VERIFICANDO_CONSUMO_INDEVIDO);
            
            TspdAtualizacao atualizacao = TspdAtualizacao.getLastAtualizacao();
            
            // No earlier check is recorded, so the service must be queried.
            if(atualizacao.getDataUltimaVerificacao() == null)
                return false;
            
            Calendar cUltimaVerificacao = Calendar.getInstance();
            Calendar cAtual = Calendar.getInstance();
            
            cUltimaVerificacao.setTime(atualizacao.getDataUltimaVerificacao());
            cAtual.setTime(new Date());
            
            // A different year or day of year always counts as not recent, so a check at 23:30
            // followed by one at 00:10 queries again.
            if((cUltimaVerificacao.get(Calendar.YEAR) == cAtual.get(Calendar.YEAR)) && (cUltimaVerificacao.get(Calendar.DAY_OF_YEAR) == cAtual.get(Calendar.DAY_OF_YEAR)))
            {
                // Only the hour fields are subtracted. For example, last check 09:50 and now 13:10
                // gives 13 - 9 = 4, so the service is queried after 3h20, while 09:05 and 12:55
                // gives 3 and stays cached.
                if(cAtual.get(Calendar.HOUR_OF_DAY) - cUltimaVerificacao.get(Calendar.HOUR_OF_DAY) >= 4)
                return false;
                else
                return true;
            }
            else
               return false; 
        }
        catch(Exception ex)
        {
            throw new EspdNeverStopConsumoIndevidoException(TspdConstMessages.ERRO_CONSUMO_INDEVIDO_NEVERSTOP, className, ex.getMessage());
        }
    }
    
    /**
     * Returns the raw manager reply from ultimons. Only a reply without an exception updates the
     * stored record, and that update uses the reply's first entry.
     */
    private String verificaUltimaVersaoNeverStop(TspdCaseInsensitiveHashMap parametros) 
    {
        String resposta = "";
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_INICIANDO);
        try
        {
            String metodoHTTP = TspdRequisicaoHTTP.doRequestGet("ultimons", parametros);
            
            TspdTrataRetornoAtualizarNeverStop retornoAtualizacao = new TspdTrataRetornoAtualizarNeverStop(metodoHTTP);
            
            if(!retornoAtualizacao.getContemExcecao())
            {
                salvarDadosUltimaVersao((TspdRetornoAtualizarNeverStop) retornoAtualizacao.getRetornosAtualizarNeverStop().get(0));
            }
            
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_RESULTADO, retornoAtualizacao.getRetornoOriginalManager());
            resposta = retornoAtualizacao.getRetornoOriginalManager();            
        }
        catch(Exception ex)
        {
            // Any failure, including one from salvarDadosUltimaVersao, is rewrapped keeping only
            // its message.
            throw new EspdNeverStopErroConsultarUltimaVersaoException(TspdConstMessages.ERRO_CONSULTANDO_ULTIMA_VERSAO_NEVERSTOP, className, ex.getMessage());
        }
        
        return resposta;
    }
    
    /**
     * Overwrites the latest TspdAtualizacao record with the new version, description and current
     * time inside a Session transaction, and rolls back before rethrowing on failure.
     */
    private void salvarDadosUltimaVersao(TspdRetornoAtualizarNeverStop retornoAtualizarNeverStop)
    {
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CONSULTAULTIMONEVERSTOP_GRAVA_DADOS, "");
        TspdAtualizacao atualizacao = TspdAtualizacao.getLastAtualizacao();
        Session.begin();
        
        try
        {
            Date data = new Date();         
            
            DateFormat sdfFormato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            
            // Formatting and parsing again drops the milliseconds, so the stored time keeps whole
            // seconds.
            atualizacao.setDataUltimaVerificacao(sdfFormato.parse(sdfFormato.format(data)));
            atualizacao.setVersion(retornoAtualizarNeverStop.getVersao());
            atualizacao.setDescription(retornoAtualizarNeverStop.getDescricao());
            Session.saveOrUpdate(atualizacao);
            Session.commit();
        }
        catch(Exception e)
        {
            Session.rollback();
            throw new EspdNeverStopErroConsultarUltimaVersaoException(TspdConstMessages.ERRO_SALVAR_DADOS_ULTIMONEVERSTOP, className, e.getMessage());
        }
    }
    
    private String atualizaParaUltimaVersaoNeverStop(TspdCaseInsensitiveHashMap parametros)
    {
        String resposta = "";
        // The target is NeverStopAutoUpdater3/NeverStopAtualizacao.jar below the current working
        // directory.
        File arquivoNeverStopUpdater = new File(Paths.get(new java.io.File(".").getAbsolutePath(), "NeverStopAutoUpdater3", "NeverStopAtualizacao.jar").toString());
        String nomePathArquivo = arquivoNeverStopUpdater.toString();
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_INICIANDO);
        try
        {
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_CONSULTA_VERSAO);
            String metodoHTTP = TspdRequisicaoHTTP.doRequestGet("ultimons", parametros);
            
            TspdTrataRetornoAtualizarNeverStop retornoAtualizacao = new TspdTrataRetornoAtualizarNeverStop(metodoHTTP);
            
            // An error reply from ultimons is returned as is, and no binary is requested.
            if(retornoAtualizacao.getContemExcecao())
            {
                resposta = retornoAtualizacao.getRetornoOriginalManager();
            }
            else
            {
                TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_VERSAO_CONSULTADA, ((TspdRetornoAtualizarNeverStop) retornoAtualizacao.getRetornosAtualizarNeverStop().get(0)).getVersao());
                
                // Adds the installed version to the caller's map, so it is sent with the
                // atualizans request and stays in that map afterwards.
                parametros.put("Version", TspdUtils.getVersaoAtualNeverStop());
                
                byte[] binarioAtualizacao = TspdRequisicaoHTTP.doRequestGetBinary("atualizans", parametros);
                
                // ISO-8859-1 maps each byte to exactly one character, so any binary can be
                // searched for the EXCEPTION text without decoding errors.
                String resultadoRequisicao = new String(binarioAtualizacao, "ISO-8859-1");
                
                if(resultadoRequisicao.contains("EXCEPTION")) 
                {
                    retornoAtualizacao = new TspdTrataRetornoAtualizarNeverStop(resultadoRequisicao);
                    resposta = retornoAtualizacao.getRetornoOriginalManager();
                }
                else
                {                   
                    TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_INICIANDO_GRAVACAO_ARQUIVO);
                    // Any earlier jar is deleted before the new bytes are written.
                    if (arquivoNeverStopUpdater.exists()) 
                    {
                        FileUtils.forceDelete(arquivoNeverStopUpdater);
                    }
                    
                    FileOutputStream fos = new FileOutputStream(nomePathArquivo);
                    fos.write(binarioAtualizacao);
                    fos.close();
                    TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZARNEVERSTOP_GRAVACAO_ARQUIVO_FINALIZADA);
                    
                    // retornoAtualizacao is still the ultimons reply here, so the version reported
                    // is the one that was consulted.
                    String versao = ((TspdRetornoAtualizarNeverStop) retornoAtualizacao.getRetornosAtualizarNeverStop().get(0)).getVersao();
                    String descricao = "Atualização Manager NeverStop Iniciada.";
                    
                    resposta = versao + TspdConfigNeverStop.getDelimitadorCampo() + descricao;
                }
                
            }
            
        }
        catch(Exception ex)
        {
            // Every failure in this method, including the HTTP calls, surfaces as the save-binary
            // exception carrying the original message.
            throw new EspdNeverStopSalvarBinarioAtualizacaoException(TspdConstMessages.ERRO_SALVARBINARIO_ATUALIZACAO_NEVERSTOP, className, ex.getMessage());
        }
        
        return resposta;
    }
}
