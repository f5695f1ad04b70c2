/*
 * Cancels a stored sale identified by the "chavenota" parameter and turns the outcome into a
 * delimited text reply. processa runs license, input, CNPJ and stored-situation checks, then sends
 * the request either through the MFe path or as an XML built from a template to the SAT singleton.
 * The pipe-separated reply is parsed: a 12-field reply is persisted as a cancellation, may be
 * printed, and is backed up to disk, while other replies are only formatted. Database steps each
 * run inside their own Session begin/commit/rollback block.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdComunicacaoSAT;
import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.exceptions.EspdNeverStopCFeSatSituacaoNaoPodeCancelarException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverStopParseException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.main.TspdValidaLicencaCFeSat;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.nio.file.Paths;

import org.apache.log4j.Level;
import org.apache.xml.security.utils.Base64;

public class TspdCancelarCFeSat implements TspdAtividade {

    private String className = this.getClass().getSimpleName();
    /**
     * Shared communication singleton, used only on the non-MFe path.
     */
    private TspdComunicacaoSAT sat = TspdComunicacaoSAT.getInstance();
    /**
     * Used instead of the XML path when TspdConfigSat.isMfeAtivo() is true; processa passes this
     * instance to it along with the parameters.
     */
    private TspdEnviarMFeSat mfe = new TspdEnviarMFeSat();

    private void log(TspdConstMessages mensagem){
        TspdLog.log(className, Level.INFO, mensagem);
    }

    private void log(TspdConstMessages mensagem, Object... parametros){
        TspdLog.log(className, Level.INFO, mensagem, parametros);
    }

    @Override
    public String processa(TspdCaseInsensitiveHashMap parametros) {

        // The checks run before anything is sent, so a missing key, CNPJ mismatch or
        // non-authorized record stops the cancellation; every Exception is turned into a returned
        // string, so callers get a reply rather than a thrown Exception.
        try{
            TspdValidaLicencaCFeSat.verificaLicencaValida();
            verificaEntrada(parametros);
            TspdUtils.verificaCnpjEntradaCancelamento(parametros);
            verificaSituacaoParaCancelar(parametros);

            if (TspdConfigSat.isMfeAtivo()){
                return tratarRespostaRetorno(parametros, mfe.processaCancelamento(parametros, this));
            }else{
                return tratarRespostaRetorno(parametros, enviarCancelamentoParaSat(parametros, montarXmlCancelamento(parametros)));
            }

        }catch(Exception ex){
            return TspdExceptionOutputConverter.convert(ex);
        }
    }

    private void verificaEntrada(TspdCaseInsensitiveHashMap parametros){

        log(TspdConstMessages.LOG_CANCELARNFCE_VERIFICANDO_ENTRADA);

        // containsKey is tested first so isEmpty is never called on a missing entry.
        if ((!parametros.containsKey("chavenota")) || (parametros.get("chavenota").isEmpty())){
            throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.CANCELARNFCE_CHAVENOTA_NAOENCONTRADA, className);
        }else{
        	log(TspdConstMessages.LOG_CANCELARNFCE_CHAVENOTA, parametros.get("chavenota"));
        }
    }

    private String tratarRespostaRetorno(TspdCaseInsensitiveHashMap parametros, String resultadoRequisicao){

        // The pipe is escaped because split takes a regex; split also drops trailing empty
        // strings, so a reply ending in empty fields yields fewer elements.
        String[] resultadoSeparado = resultadoRequisicao.split("\\|");

        // Fewer than two fields means there is no status at index 1, so the reply is rejected as
        // unparseable.
        if (resultadoSeparado.length < 2){
            throw new EspdNeverStopParseException(TspdConstMessages.ERRO_SAT_PARSEARRETORNOCANCELAMENTO, className, resultadoRequisicao);
        }else if (resultadoSeparado.length == 12){
            return tratarRespostaCancelamentoAutorizado(parametros, resultadoSeparado);
        }else{
            return formataResposta(resultadoSeparado);
        }
    }

    private String tratarRespostaCancelamentoAutorizado(TspdCaseInsensitiveHashMap parametros, String[] resultado){

        // Persistence runs first; if it throws, neither printing nor the backup happens and the
        // exception reaches processa.
        salvarDadosCancelamento(parametros, resultado);
        enviarImpressaoCancelamento(resultado, parametros);
        salvarCopiaDeSeguranca(resultado[6]);

        return formataResposta(resultado);
    }

    private void salvarCopiaDeSeguranca(String arquivoCancelamento){

        // Failures here are only logged, so a backup problem never changes the reply already
        // obtained.
        try{

            TspdUtils.forceDirectory(Paths.get("resources/copiaseguranca").toString());
            TspdUtils.forceDirectory(Paths.get("resources/copiaseguranca/Zip").toString());

            String conteudoCancelamento = new String(Base64.decode(arquivoCancelamento), "UTF-8");

            // Backups go into a subfolder named by TspdUtils.getCurrentDate(), with file name
            // "ADC" plus the key extracted from the decoded XML.
            String diretorio = Paths.get("resources/copiaseguranca/", TspdUtils.getCurrentDate()).toString();
            String nomeArquivo = String.format("ADC%s.xml", TspdProcessadorDeChave.getChaveCFe(conteudoCancelamento));

            TspdUtils.saveToFile(conteudoCancelamento, diretorio, nomeArquivo);

        }catch(Exception ex){
            log(TspdConstMessages.ERRO_SALVAR_COPIA_SEGURANCA, ex.getMessage());
        }
    }

    private void enviarImpressaoCancelamento(String[] resultado, TspdCaseInsensitiveHashMap parametros){

        // Printing happens only for the exact status "07000".
        if (resultado[1].contentEquals("07000")){
            imprimirCFe(parametros);
        }
    }

    public final void imprimirCFe(TspdCaseInsensitiveHashMap parametros) {
        
        // With automatic printing off, nothing is printed; print errors are logged under the name
        // "TspdEnviarCFe" and swallowed.
        if (TspdConfigImpressao.isImpressaoAutomatica() ){

            String chaveNota = parametros.get("chavenota");
            
            try{
                log(TspdConstMessages.LOG_ENVIARSAT_PREPARANDO_IMPRESSAO, chaveNota);
                
                TspdImprimirNFCe imprimir = new TspdImprimirNFCe();
                
                String retornoImpressao = imprimir.processa(parametros);

                log(TspdConstMessages.LOG_ENVIARSAT_RESPOSTA_IMPRESSAO, retornoImpressao);
                
            } catch (Exception e){
                TspdLog.log("TspdEnviarCFe", Level.INFO, TspdConstMessages.LOG_ENVIARSAT_ERRO_IMPRESSAO, chaveNota, e.getMessage());
            }
        }
    }

    /**
     * Needs at least four fields since index 3 is read. Example:
     * {"a","07000","b","ok","c","d","e"} has 7 fields, so the reply is "000000000000000" +
     * delimiter + "07000" + delimiter + "ok"; with 8 or more fields the protocol comes from index
     * 7.
     */
    public String formataResposta(String[] resultado){

        int numeroDeCampos = resultado.length;
        int numeroMinimoDeCampos = 7;

        String protocoloEvento = "000000000000000";
        String statusRetorno = resultado[1];
        String descritivoStatus = resultado[3];

        if (numeroDeCampos > numeroMinimoDeCampos){
        	protocoloEvento = resultado[7];
        }

        String delimitador = TspdConfigNeverStop.getDelimitadorCampo();

        return protocoloEvento + delimitador + statusRetorno + delimitador + descritivoStatus;
    }

    private void salvarDadosCancelamento(TspdCaseInsensitiveHashMap parametros, String[] resultado){

        // The record load and update share one transaction; any failure rolls it back and is
        // rethrown as a persistence exception carrying the original message.
        Session.begin();       
        try{
            TspdCFeSat cfe = TspdUtils.getCFeNeverstopDB(parametros.get("chavenota"));

            String cfeCancelamento = resultado[6];
            String cfeCancelamentoDecodificado = new String(Base64.decode(cfeCancelamento), "UTF-8");

            // Cancellation date and time come from ide/dEmi and ide/hEmi of the decoded XML in
            // field 6, not from the local clock.
            String dataEventoRetornoSefaz = TspdUtils.getValueTagFilho(cfeCancelamentoDecodificado, "ide", "dEmi");
            String horaEventoRetornoSefaz = TspdUtils.getValueTagFilho(cfeCancelamentoDecodificado, "ide", "hEmi");
            String nNFCancelada = TspdProcessadorDeChave.getChaveCFe(cfeCancelamentoDecodificado);
            
            cfe.setDtemissaocancelamento(TspdUtils.demiCFeToDate(dataEventoRetornoSefaz));
            cfe.setHemicancelamento(TspdUtils.hemiCFeToDate(horaEventoRetornoSefaz));
            cfe.setChaveCanc(nNFCancelada);
            
            cfe.setXmladc(cfeCancelamentoDecodificado.toCharArray());
            // Field 11, the last of the 12, is stored as the cancellation QR signature.
            cfe.setAssinaturaqrcodecancelamento(resultado[11]);                  
            
            // Marking the record CANCELADA makes a later cancel attempt fail in
            // verificaSituacaoParaCancelar.
            cfe.setSituacao(TspdSituacao.CANCELADA);
            cfe.setCstat(resultado[1]);
            cfe.setXmotivo(resultado[3]);

            Session.update(cfe);
            Session.commit();

        }catch(Exception ex){
            Session.rollback();
        	throw new EspdNeverStopPersistenceException(TspdConstMessages.ERRO_SAT_SALVAR_DADOSCANCELAMENTO, ex.getMessage());
        }
    }

    private String enviarCancelamentoParaSat(TspdCaseInsensitiveHashMap parametros, String xml){

       log(TspdConstMessages.LOG_INICIANDO_COMUNICACAO_DLL, xml);
       // The key is sent prefixed with "CFe", together with a session number from TspdUtils.
       return sat.cancelarUltimaVenda(TspdUtils.getNumeroSessao(),
            "CFe" + parametros.get("chavenota"), xml);
    }

    public String montarXmlCancelamento(TspdCaseInsensitiveHashMap parametros){
    
        Session.begin();       
        try{
            log(TspdConstMessages.LOG_MONTANDO_XML_CANCELAMENTO_CFE);
            
            TspdCFeSat cfe = TspdUtils.getCFeNeverstopDB(parametros.get("chavenota"));
            
            // The transaction covers only the record read; it is committed before the XML is
            // assembled.
            Session.commit();
            
            String docDestinatario = tratarTagDocDestinatario(cfe);
            
            // Template placeholders are filled in order: key, software-house CNPJ, signAC,
            // cash-register number, dest element.
            return String.format(TspdUtils.readTextFile("resources/cfesat/Templates/envio_cancelamento.xml"), 
                    cfe.getChave(), cfe.getCnpjsoftwarehouse(), TspdConfigSat.getSignAC(), cfe.getNumerocaixa(), docDestinatario);
        } catch (Exception ex) {
            Session.rollback();
            throw ex;
        }
        
    }


    public String tratarTagDocDestinatario(TspdCFeSat cfe){

        String cnpjDestinatario = cfe.getCnpjdestinatario();
        String docDestinatario;

        // Only schema ve0006 distinguishes documents, by length: 11 digits give a CPF element, 14
        // give a CNPJ element, any other length an empty dest; other schema versions always get a
        // self-closing dest.
        if (TspdConfigSat.getVersaoEsquemaSat() == TspdVersaoEsquemaSat.ve0006){
            if (cnpjDestinatario.length() == 11){
                docDestinatario = "<dest><CPF>" + cnpjDestinatario + "</CPF></dest>";
            }else if (cnpjDestinatario.length() == 14){
                docDestinatario = "<dest><CNPJ>" + cnpjDestinatario + "</CNPJ></dest>";
            }else{
                docDestinatario = "<dest></dest>";
            }
        }else{
            docDestinatario = "<dest/>";
        }
        return docDestinatario;
    }

    private void verificaSituacaoParaCancelar(TspdCaseInsensitiveHashMap parametros){

        Session.begin();       
        try{
            TspdCFeSat cfe = TspdUtils.getCFeNeverstopDB(parametros.get("chavenota"));

            // Only AUTORIZADA records may be cancelled; the exception thrown here passes through
            // the catch, which rolls back and rethrows it unchanged.
            if (cfe.getSituacao() != TspdSituacao.AUTORIZADA){
                throw new EspdNeverStopCFeSatSituacaoNaoPodeCancelarException(TspdConstMessages.ERRO_NOTA_SITUACAO_NAO_PODE_CANCELAR, className, parametros.get("chavenota"));
            }
            Session.commit();
        } catch (Exception ex) {
            Session.rollback();
            throw ex;
        }
    }
}
