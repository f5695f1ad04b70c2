/*
 * Copies the data of an older Derby database into the current persistence layer on a Swing
 * background thread, then backs up and removes the old database folder. doInBackground runs a
 * fixed sequence: it writes a Derby service.properties if it is missing, runs a TspdModoNFCe
 * cleanup, copies seven tables row by row from JDBC ResultSets into entity objects saved through
 * Session, then backs up the old folder, reloads the configuration and reactivates the server. The
 * constructor stores its arguments in static fields that the static synchronized step methods
 * share. Each row gets its own Session transaction, so a failing row is rolled back and logged
 * while the rest keep going.
 */
package br.zalbetix.database;

import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.core.TspdModoNFCe;
import br.zalbetix.gui.desktop.MainGuiController;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdAtualizacao;
import br.zalbetix.persistence.TspdCFeSat;
import br.zalbetix.persistence.TspdCFeSatLicenca;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.persistence.TspdNFCeDescartada;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.persistence.TspdNumeracaoReaproveitada;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;

/**
 * Worker whose result is count on success or -1 when an exception escapes the migration steps.
 */
class GuiWorker2 extends SwingWorker<Integer, Integer> {

    /**
     * Divisor for the progress percentage: progress = 100 * count / MAX_COUNT, so count 0 gives 0
     * and count 50 would give 50.
     */
    private static final int MAX_COUNT = 100;
    /**
     * Value returned by doInBackground when every step finishes without throwing.
     */
    private int count = 0;
    /**
     * Old-database connection source; each table method asks it for a fresh Statement, and
     * geraBackUpBaseAntiga uses its folder and name.
     */
    private static TspdConfigConexao _conexao;
    /**
     * Logger category passed to every TspdLog call in the step methods.
     */
    private static String className = "";
    /**
     * Holds the Statement most recently created by a table method; each method replaces it before
     * running its own query.
     */
    private static Statement _stm;
    /**
     * Dialog whose progress bar text is updated at the start of each step, so it must be non-null
     * before doInBackground runs.
     */
    private static DialogPanelMigration dialogPanelMigration;
    /**
     * When false, DTAUTORIZACAO is neither selected from nor read out of APP.TSPDNFCE.
     */
    private static boolean isTodosCamposNFCeOk;

    /**
     * Every construction overwrites the static fields, so the values used by the static steps are
     * those of the most recently built worker.
     */
    public GuiWorker2(TspdConfigConexao conexao, String className, Statement stm, DialogPanelMigration dialogPanel, boolean isTodosCamposNFCeOk) {
        _conexao = conexao;
        this.className = className;
        this._stm = stm;        
        this.dialogPanelMigration = dialogPanel;
        this.isTodosCamposNFCeOk = isTodosCamposNFCeOk;
    }
     
    /**
     * Returns true only when File.exists reports the path; any exception, such as a null path
     * making the File constructor throw, is caught and reported as false.
     */
    private Boolean isFileExists(String path) {
        boolean result = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {         
             result  = false;
        }
        return result;
    }
    
    /**
     * Creates the Derby service.properties under ROOTRESOURCES only when the file is absent; an
     * existing file is left untouched.
     */
    private void CriaPropertiesDerbySeNaoExistir()  {        
        String caminho = TspdConfiguracao.ROOTRESOURCES + "/database/NeverStopDB/service.properties";
        
        boolean result = isFileExists(caminho);
        if (!result) {
            Properties p = new Properties();       
        
            try {
                
                // The property values are written exactly as listed; they are not computed here.
                p.setProperty("SysschemasIndex2Identifier", "225");
                p.setProperty("SyscolumnsIdentifier", "144");
                p.setProperty("SysconglomeratesIndex1Identifier", "49");
                p.setProperty("SysconglomeratesIdentifier", "32");
                p.setProperty("SyscolumnsIndex2Identifier", "177");
                p.setProperty("SysschemasIndex1Identifier", "209");
                p.setProperty("SysconglomeratesIndex3Identifier", "81");
                p.setProperty("SystablesIndex2Identifier", "129");
                p.setProperty("SyscolumnsIndex1Identifier", "161");
                p.setProperty("derby.serviceProtocol", "org.apache.derby.database.Database");
                p.setProperty("SysschemasIdentifier", "192");
                p.setProperty("derby.storage.propertiesId", "16");
                p.setProperty("SysconglomeratesIndex2Identifier", "65");
                p.setProperty("derby.serviceLocale", "pt_BR");
                p.setProperty("SystablesIdentifier", "96");
                p.setProperty("SystablesIndex1Identifier", "113");
                
                
                File file = new File(TspdConfiguracao.ROOTRESOURCES + "/database/NeverStopDB/service.properties");

                // Properties.store writes a comment line followed by a timestamp line and then the
                // key=value pairs, with characters escaped as Properties requires.
                FileOutputStream fileOut = new FileOutputStream(file);
                p.store(fileOut, "service.properties");
                fileOut.close();


            } catch (Exception e) {
                // Any failure while writing is only printed, so the migration continues even if
                // the file could not be created.
                e.printStackTrace();
            }            
        }
    }
    
    
    @Override
    protected Integer doInBackground() throws Exception {
        // Progress is set once, before any step; with count at 0 this reports 0 percent.
        setProgress(100 * count / MAX_COUNT);

        try {
            
            // Runs before any table method opens a Statement on the old database, so the
            // properties file is in place first.
            CriaPropertiesDerbySeNaoExistir();
            
            // Cleanup runs before the tables are read, so the copy sees the data as processa
            // leaves it.
            realizaCleanUp();
            
            // The tables are copied in this fixed order; each method catches its own SQLException,
            // so a table that cannot be queried is logged and the next one still runs.
            atualizaTabelaTspdatualizacao();
            atualizaTabelaTspdcfesat();
            atualizaTabelaTspdcfesatlicenca();
            atualizaTabelaTspdNFCe();
            atualizaTabelaTspdNFCeDescartada();
            atualizaTabelaTspdNumAutomatico();
            atualizaTabelaTspdNumeracaoReaproveitada();
                        
            // Backup runs last because it ends the old connection's session and deletes the source
            // folder, which would leave nothing for the table methods to read if it ran earlier.
            geraBackUpBaseAntiga();
            
            // After the data has moved, the main controller reloads its configuration and starts
            // the server again.
            MainGuiController mainGuiController = MainGuiController.mainGuiController();
            mainGuiController.loadConfig();
            mainGuiController.AtivarServidorAposMigracao();
            // Reached only when every preceding step returned without throwing, so the migration
            // flag stays set after a failed run.
            TspdConfiguracao.NEVERSTOP_MIGRATION = false; 
            
            
        } catch (Exception e) {
            try {
                // On an escaped exception, the message is logged and the worker result becomes -1.
                TspdLog.log(className, Level.ERROR, e.getMessage());
                finalize();
                return -1;
            } catch (Throwable t) {
                // If finalize throws, the Throwable is printed and control falls through to return
                // count instead of -1.
                t.printStackTrace();
            }
        }
        return count;
    }

    
    /**
     * Delegates to TspdModoNFCe.processa with a single case-insensitive parameter, dbcleanup set
     * to "10"; what that value does is decided by processa.
     */
    private static synchronized void realizaCleanUp() {                
        final TspdModoNFCe nfce = new TspdModoNFCe();
        final TspdCaseInsensitiveHashMap params = new TspdCaseInsensitiveHashMap();
        params.put("dbcleanup", "10");
        nfce.processa(params);
    }
    
    
    
    /**
     * Copies APP.Tspdatualizacao into TspdAtualizacao entities, one transaction per row; unlike
     * the other tables, an SQLException here is only printed, not logged.
     */
    private static synchronized void atualizaTabelaTspdatualizacao() {                 
        
        TspdLog.log(className, Level.INFO, "Início migração tabela Tspdatualizacao");   
        
        try {
            
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela Tspdatualizacao"); 
            
            _stm = _conexao.getConnection().createStatement();
            // The columns are written in lower case in the query and read back in upper case;
            // Derby folds unquoted identifiers to upper case, and JDBC column-label lookup ignores
            // case.
            ResultSet rst = _stm.executeQuery("select s.dataUltimaVerificacao, s.description, s.version from APP.Tspdatualizacao s");
            
            while(rst.next()) {
                
                // begin is called outside the try, so the rollback in the catch always has a
                // transaction that was opened for this row.
                Session.begin();   
                try {
                    final TspdAtualizacao tspdAtualizacao = new TspdAtualizacao();                 
                    tspdAtualizacao.setDataUltimaVerificacao(rst.getDate("DATAULTIMAVERIFICACAO"));
                    tspdAtualizacao.setDescription(rst.getString("DESCRIPTION"));
                    tspdAtualizacao.setVersion(rst.getString("VERSION"));                    
                    // saveOrUpdate followed by commit makes each row durable on its own, so later
                    // rows do not depend on earlier ones succeeding.
                    Session.saveOrUpdate(tspdAtualizacao); 
                    Session.commit();    
                    
                } catch(Exception e) {
                    // Any exception for this row, including a conversion error, undoes only this
                    // row's transaction; the loop then moves on to the next row.
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }
            
            rst.close();
            
        } catch (SQLException ex) {
           ex.printStackTrace();
        }
        
        TspdLog.log(className, Level.INFO, "Fim migração tabela Tspdatualizacao");
         
    }
    
    /**
     * Copies APP.TSPDCFESAT into TspdCFeSat entities, converting dates, times, numeric flags and
     * XML text per row.
     */
    private static synchronized void atualizaTabelaTspdcfesat() {        
        
        try {
        
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela Tspdcfesat"); 
            
            TspdLog.log(className, Level.INFO, "Início migração tabela Tspdcfesat"); 

            _stm = _conexao.getConnection().createStatement();

            // Every column is named explicitly, so a missing column makes the query fail and the
            // whole table is skipped with one logged error.
            ResultSet rst = _stm.executeQuery("SELECT CHAVE,AMBIENTE,ASSINATURAQRCODE,ASSINATURAQRCODECANCELAMENTO,CHAVECANC,CNF,CNPJCONTRIBUINTE,CNPJDESTINATARIO,CNPJSOFTWAREHOUSE,CSTAT,DIGESTVALUE,DTEMISSAO,DTEMISSAOCANCELAMENTO,HEMI,HEMICANCELAMENTO,IDINTEGRACAO,NCFE,NOMEDESTINATARIO,NUMEROCAIXA,SINCRONIZADOCANCELAMENTOEDOC,SINCRONIZADOENVIOEDOC,SITUACAO,XMLAD,XMLADC,XMLENVIO,XMOTIVO FROM APP.TSPDCFESAT");

            while (rst.next()) {

                Session.begin();   
                try { 

                    final TspdCFeSat cfeSat = new TspdCFeSat();
                    cfeSat.setChave(rst.getString("CHAVE"));
                    cfeSat.setAmbiente(rst.getString("AMBIENTE"));
                    cfeSat.setAssinaturaqrcode(rst.getString("ASSINATURAQRCODE"));
                    cfeSat.setAssinaturaqrcodecancelamento(rst.getString("ASSINATURAQRCODECANCELAMENTO"));
                    cfeSat.setChaveCanc(rst.getString("CHAVECANC"));
                    cfeSat.setCnf(rst.getString("CNF"));
                    cfeSat.setCnpjcontribuinte(rst.getString("CNPJCONTRIBUINTE"));
                    cfeSat.setCnpjdestinatario(rst.getString("CNPJDESTINATARIO"));
                    cfeSat.setCnpjsoftwarehouse(rst.getString("CNPJSOFTWAREHOUSE"));
                    cfeSat.setCstat(rst.getString("CSTAT"));
                    cfeSat.setDigestValue(rst.getString("DIGESTVALUE"));

                    // Dates are read as strings and reformatted with the date-only pattern
                    // yyyy-MM-dd; a NULL date leaves the entity field unset instead of passing
                    // null to the formatter.
                    if (rst.getString("DTEMISSAO") != null) {
                        cfeSat.setDtemissao(TspdUtils.formatDateTime("yyyy-MM-dd", rst.getString("DTEMISSAO")));
                    }

                    if (rst.getString("DTEMISSAOCANCELAMENTO") != null) {
                        cfeSat.setDtemissaocancelamento(TspdUtils.formatDateTime("yyyy-MM-dd", rst.getString("DTEMISSAOCANCELAMENTO")));
                    }

                    // HEMI and HEMICANCELAMENTO are read as java.sql.Time; JDBC returns null for
                    // SQL NULL.
                    cfeSat.setHemi(rst.getTime("HEMI"));
                    cfeSat.setHemicancelamento(rst.getTime("HEMICANCELAMENTO"));
                    cfeSat.setIdintegracao(rst.getString("IDINTEGRACAO"));
                    cfeSat.setNcfe(rst.getString("NCFE"));
                    cfeSat.setNomedestinatario(rst.getString("NOMEDESTINATARIO"));
                    cfeSat.setNumerocaixa(rst.getString("NUMEROCAIXA"));
                    // getInt returns 0 for SQL NULL, so a missing synchronization flag is stored
                    // as 0.
                    cfeSat.setSincronizadocancelamentoedoc(rst.getInt("SINCRONIZADOCANCELAMENTOEDOC"));
                    cfeSat.setSincronizadoenvioedoc(rst.getInt("SINCRONIZADOENVIOEDOC"));
                    // SITUACAO is not checked for null; if valueOf rejects the stored text, the
                    // row's exception is caught below and only this row is rolled back.
                    cfeSat.setSituacao(TspdSituacao.valueOf(rst.getString("SITUACAO")));

                    // The three XML columns are stored as char arrays; the null checks stop
                    // toCharArray from throwing and dropping a row that simply lacks that XML.
                    if (rst.getString("XMLAD") != null) {
                        cfeSat.setXmlad(rst.getString("XMLAD").toCharArray());
                    }

                    if (rst.getString("XMLADC") != null) {
                        cfeSat.setXmladc(rst.getString("XMLADC").toCharArray());
                    }

                    if (rst.getString("XMLENVIO") != null) {
                        cfeSat.setXmlenvio(rst.getString("XMLENVIO").toCharArray());
                    }

                    cfeSat.setXmotivo(rst.getString("XMOTIVO"));
                    Session.saveOrUpdate(cfeSat); 
                    Session.commit();
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }

            rst.close();

         } catch (SQLException ex) {      
            TspdLog.log(className, Level.ERROR, ex.getMessage());
         }
        
        TspdLog.log(className, Level.INFO, "Fim migração da tabela Tspdcfesat");     
               
    } 
    
    
    /**
     * Copies APP.TSPDCFESATLICENCA into TspdCFeSatLicenca entities; all three columns pass through
     * as strings with no conversion.
     */
    private static synchronized void atualizaTabelaTspdcfesatlicenca() {        
        
        try {
        
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela Tspdcfesatlicenca");
            
            TspdLog.log(className, Level.INFO, "Início migração da tabela Tspdcfesatlicenca");            

            _stm = _conexao.getConnection().createStatement();

            ResultSet rst = _stm.executeQuery("SELECT CNPJ,DTULTIMAVERIFICACAO,HASHCNPJDATA FROM APP.TSPDCFESATLICENCA");

            while (rst.next()) {

                Session.begin();   
                try { 

                    final TspdCFeSatLicenca cfeSatLicenca = new TspdCFeSatLicenca();

                    cfeSatLicenca.setCnpj(rst.getString("CNPJ"));
                    // DTULTIMAVERIFICACAO is copied as text and not reformatted, unlike the date
                    // columns of the other tables.
                    cfeSatLicenca.setDtultimaverificacao(rst.getString("DTULTIMAVERIFICACAO"));
                    cfeSatLicenca.setHashcnpjdata(rst.getString("HASHCNPJDATA"));                
                    Session.saveOrUpdate(cfeSatLicenca); 
                    Session.commit();
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }

            rst.close();

         } catch (SQLException ex) {      
            // A query failure is logged and the method returns normally, so doInBackground
            // continues with TspdNFCe.
            TspdLog.log(className, Level.ERROR, ex.getMessage());
         }
        
        TspdLog.log(className, Level.INFO, "Fim migração tabela Tspdcfesatlicenca"); 
        
    } 


    /**
     * Copies APP.TSPDNFCE into TspdNFCe entities; SQLExceptions from the query are caught inside,
     * so the declared throws is never reached from the shown body.
     */
    private static synchronized void atualizaTabelaTspdNFCe() throws SQLException {                
        
        try {
            
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela TspdNFCe");
        
            TspdLog.log(className, Level.INFO, "Início atualização tabela TspdNFCe");                      

            _stm = _conexao.getConnection().createStatement();
            // The column list is built at run time: with isTodosCamposNFCeOk true it contains
            // DTAUTORIZACAO between DIGESTVALUE and DTCADASTRO, and with false that column is left
            // out.
            ResultSet rst = _stm.executeQuery("SELECT CHAVE,AMBIENTE,ASSUNTO,CANCELAMENTOAGENDADO,CANCELAMENTOFORADOPRAZO,CHAVENOTAPENDENTE,CNF,CNPJ,CSTAT,DIGESTVALUE," + (isTodosCamposNFCeOk? "DTAUTORIZACAO," : "") + "DTCADASTRO,DTCONTINGENCIA,DTEMISSAO,EMAILCCO,EMAILDESTINATARIO,IMPRESSORA,JUSTIFICATIVACANCELAMENTO,MODELORTM,MODOENTRADA,NNF,NPROTENVIO,PENDENCIARESOLVIDA,QTDECOPIASDANFE,QUANTIDADERECUPERACAO,REFERENCIADA,SERIE,SINCRONIZADOEDOC,SITUACAO,SITUACAOEDOC,TEXTO,VALORRECEBIDO,VALORTROCO,XMLTAGMANAGER,XMLENVIO,XMOTIVO FROM APP.TSPDNFCE");

            while (rst.next()) {                

                Session.begin();  
                try { 

                    final TspdNFCe nfce = new TspdNFCe();

                    nfce.setChave(rst.getString("CHAVE"));
                    nfce.setAmbiente(rst.getString("AMBIENTE"));
                    nfce.setAssunto(rst.getString("ASSUNTO"));
                    nfce.setCancelamentoagendado(rst.getInt("CANCELAMENTOAGENDADO"));
                    nfce.setCancelamentoforadoprazo(rst.getInt("CANCELAMENTOFORADOPRAZO"));
                    nfce.setChavenotapendente(rst.getString("CHAVENOTAPENDENTE"));
                    nfce.setCNf(rst.getString("CNF"));
                    nfce.setCnpj(rst.getString("CNPJ"));
                    nfce.setCstat(rst.getString("CSTAT"));       
                    nfce.setDigestValue(rst.getString("DIGESTVALUE"));
                    
                    // The flag is tested first so that getString("DTAUTORIZACAO") is never called
                    // when the column was not selected, which would throw and roll back every row.
                    if (isTodosCamposNFCeOk && rst.getString("DTAUTORIZACAO") != null) {
                        nfce.setDtautorizacao(rst.getString("DTAUTORIZACAO"));
                    }

                    if (rst.getString("DTCADASTRO") != null) {
                        // NFC-e dates use the full pattern yyyy-MM-dd HH:mm:ss, whereas the CF-e
                        // SAT dates use only yyyy-MM-dd.
                        nfce.setDtcadastro(TspdUtils.formatDateTime("yyyy-MM-dd HH:mm:ss", rst.getString("DTCADASTRO")));
                    }

                    if (rst.getString("DTCONTINGENCIA") != null) {
                        nfce.setDtcontingencia(TspdUtils.formatDateTime("yyyy-MM-dd HH:mm:ss", rst.getString("DTCONTINGENCIA")));
                    }

                    if (rst.getString("DTEMISSAO") != null) {
                        nfce.setDtemissao(TspdUtils.formatDateTime("yyyy-MM-dd HH:mm:ss", rst.getString("DTEMISSAO")));
                    }                       

                    nfce.setEmailCCo(rst.getString("EMAILCCO"));
                    nfce.setEmaildestinatario(rst.getString("EMAILDESTINATARIO"));
                    nfce.setImpressora(rst.getString("IMPRESSORA"));
                    nfce.setJustificativaCancelamento(rst.getString("JUSTIFICATIVACANCELAMENTO"));
                    nfce.setModeloRtm(rst.getString("MODELORTM"));
                    nfce.setModoentrada(rst.getString("MODOENTRADA"));
                    nfce.setNnf(rst.getString("NNF"));
                    nfce.setNprotenvio(rst.getString("NPROTENVIO"));

                    // Checked through getString because getInt would turn NULL into 0; leaving the
                    // setter uncalled keeps the entity's own default for a NULL value.
                    if (rst.getString("PENDENCIARESOLVIDA") != null) {
                        nfce.setPendenciaresolvida(rst.getInt("PENDENCIARESOLVIDA"));
                    }

                    nfce.setQtdeCopiasDanfe(rst.getString("QTDECOPIASDANFE"));
                    nfce.setQuantidaderecuperacao(rst.getInt("QUANTIDADERECUPERACAO"));
                    nfce.setReferenciada(rst.getInt("REFERENCIADA"));
                    nfce.setSerie(rst.getString("SERIE"));
                    nfce.setSincronizadoedoc(rst.getInt("SINCRONIZADOEDOC"));
                    // SITUACAO is converted without a null check, while the optional SITUACAOEDOC
                    // below is guarded before valueOf.
                    nfce.setSituacao(TspdSituacao.valueOf(rst.getString("SITUACAO")));

                    if (rst.getString("SITUACAOEDOC") != null) {
                        nfce.setSituacaoedoc(TspdSituacao.valueOf(rst.getString("SITUACAOEDOC")));
                    }

                    nfce.setTexto(rst.getString("TEXTO"));
                    nfce.setValorRecebido(rst.getString("VALORRECEBIDO"));   
                    
                    // VALORTROCO is copied only when present, so a NULL change amount leaves the
                    // entity default in place.
                    if(rst.getString("VALORTROCO") != null) {
                        nfce.setValorTroco(rst.getString("VALORTROCO"));
                    }
                   

                    if (rst.getString("XMLTAGMANAGER") != null) {
                        nfce.setXmlTagManager(rst.getString("XMLTAGMANAGER").toCharArray());
                    }

                    // XMLENVIO has no null check, so a row with NULL XMLENVIO throws here and is
                    // rolled back and skipped.
                    nfce.setXmlenvio(rst.getString("XMLENVIO").toCharArray());
                    nfce.setXmotivo(rst.getString("XMOTIVO"));
                    
                    Session.saveOrUpdate(nfce);
                    Session.commit();
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }

            rst.close();
        } catch (SQLException ex) {     
            TspdLog.log(className, Level.ERROR, ex.getMessage());
        }

        TspdLog.log(className, Level.INFO, "Fim migração tabela TspdNFCe"); 
        
    }

    
    /**
     * Copies APP.TSPDNFCEDESCARTADA into TspdNFCeDescartada entities; HANDLE is selected but no
     * entity field is set from it.
     */
    private static synchronized void atualizaTabelaTspdNFCeDescartada() {        
        
        try {
            
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela TspdNFCeDescartada");
        
            TspdLog.log(className, Level.INFO, "Início migração tabela TspdNFCeDescartada"); 
            _stm = _conexao.getConnection().createStatement();

            ResultSet rst = _stm.executeQuery("SELECT HANDLE,CHAVE,CNF,CNPJ,CSTAT,DTEMISSAO,MODOENTRADA,NNF,SERIE,XMLENVIO,XMOTIVO FROM APP.TSPDNFCEDESCARTADA");

            while (rst.next()) {

                Session.begin();   
                try { 
                    final TspdNFCeDescartada nfceDescartada = new TspdNFCeDescartada();
                    nfceDescartada.setChave(rst.getString("CHAVE"));
                    nfceDescartada.setCnf(rst.getString("CNF"));
                    nfceDescartada.setCnpj(rst.getString("CNPJ"));
                    nfceDescartada.setCstat(rst.getString("CSTAT"));
                    // The discard timestamp is taken from the DTEMISSAO column, read as a
                    // java.sql.Timestamp.
                    nfceDescartada.setDtdescarte(rst.getTimestamp("DTEMISSAO"));
                    nfceDescartada.setModoentrada(rst.getString("MODOENTRADA"));
                    nfceDescartada.setNnf(rst.getString("NNF"));
                    nfceDescartada.setSerie(rst.getString("SERIE"));
                    // As in TspdNFCe, a NULL XMLENVIO makes this row fail and be rolled back.
                    nfceDescartada.setXmlenvio(rst.getString("XMLENVIO").toCharArray());
                    nfceDescartada.setXmotivo(rst.getString("XMOTIVO")); 
                    
                    Session.saveOrUpdate(nfceDescartada);
                    Session.commit();                    
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    // Row failures for this table are logged at INFO level rather than ERROR.
                    TspdLog.log(className, Level.INFO, e.getMessage());
                }
            }

            rst.close();

         } catch (SQLException ex) {  
            TspdLog.log(className, Level.ERROR, ex.getMessage());            
         }
        
        TspdLog.log(className, Level.INFO, "Fim migração tabela TspdNFCeDescartada");
        
    }
    
    
    /**
     * Copies APP.TSPDNUMAUTOMATICO into TspdNumAutomatico entities using only CNPJ, NUMERO and
     * SERIE.
     */
    private static synchronized void atualizaTabelaTspdNumAutomatico() {        
        
        try {
            
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela TspdNumAutomatico");
        
            TspdLog.log(className, Level.INFO, "Início migração da tabela TspdNumAutomatico");                      

            _stm = _conexao.getConnection().createStatement();

            ResultSet rst = _stm.executeQuery("SELECT HANDLE,CNPJ,NUMERO,SERIE FROM APP.TSPDNUMAUTOMATICO");

            while (rst.next()) {

                Session.begin();   
                try { 
                    final TspdNumAutomatico numAutomatico = new TspdNumAutomatico();

                    numAutomatico.setCnpj(rst.getString("CNPJ"));
                    // NUMERO and SERIE are read as ints, so SQL NULL becomes 0 in the new record.
                    numAutomatico.setNumero(rst.getInt("NUMERO"));
                    numAutomatico.setSerie(rst.getInt("SERIE"));

                    Session.saveOrUpdate(numAutomatico);
                    Session.commit();
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }

            rst.close();

        } catch (SQLException ex) {   
            TspdLog.log(className, Level.ERROR, ex.getMessage());
        }
        
        TspdLog.log(className, Level.INFO, "Fim migração da tabela TspdNumAutomatico");
       
    }
    
    
    /**
     * Public, but it reads the static connection and dialog set by the constructor, so a worker
     * must have been constructed before it is called.
     */
    public static synchronized void atualizaTabelaTspdNumeracaoReaproveitada() {        
        
        try {
            
            dialogPanelMigration.getJProgressBar().setString("Migrando tabela TspdNumeracaoReaproveitada");
        
            TspdLog.log(className, Level.INFO, "Início migração tabela TspdNumeracaoReaproveitada");                       

            _stm = _conexao.getConnection().createStatement();

            // Same column set as TSPDNUMAUTOMATICO; the value of HANDLE is never copied.
            ResultSet rst = _stm.executeQuery("SELECT HANDLE,CNPJ,NUMERO,SERIE FROM APP.TSPDNUMERACAOREAPROVEITADA");

            while (rst.next()) {

                Session.begin();   
                try { 
                    final TspdNumeracaoReaproveitada numeracaoReaproveitada = new TspdNumeracaoReaproveitada();

                    numeracaoReaproveitada.setCnpj(rst.getString("CNPJ"));
                    numeracaoReaproveitada.setNumero(rst.getInt("NUMERO"));
                    // SERIE is read as an int here, with SQL NULL arriving as 0.
                    numeracaoReaproveitada.setSerie(rst.getInt("SERIE"));

                    Session.saveOrUpdate(numeracaoReaproveitada);
                    Session.commit();
                    
                } catch(Exception e) {
                    Session.rollback(); 
                    TspdLog.log(className, Level.ERROR, e.getMessage());
                }
            }

            rst.close();

        } catch (SQLException ex) {            
            TspdLog.log(className, Level.ERROR, ex.getMessage());
        }
        
        TspdLog.log(className, Level.INFO, "Fim migração tabela TspdNumeracaoReaproveitada");
       
    }

    
    /**
     * Returns false only when copying or deleting throws IOException; if the source is not a
     * directory, nothing is copied or deleted and it still returns true.
     */
    private static synchronized boolean geraBackUpBaseAntiga(){

        File backDb;
        File originDB;

        try {
            
            dialogPanelMigration.getJProgressBar().setString("Gerando backup do banco de dados");
            
            TspdLog.log(className, Level.INFO, "Início método de geração de backup Derby");            
            // The old connection's session is ended before its files are copied and deleted.
            _conexao.encerraSessao();

            // Paths are concatenated with no separator added, e.g. folder "data/" and name "Base"
            // give "data/Base_Backup", so the folder value must end with its own separator.
            backDb = new File(_conexao.getDataBaseFolder() + _conexao.getDataBaseName() + "_Backup");

            originDB = new File(_conexao.getDataBaseFolder() + _conexao.getDataBaseName());
            if(originDB.isDirectory()){
                // copyDirectory runs before forceDelete, so if the copy throws, the original
                // folder is left in place and the method returns false.
                FileUtils.copyDirectory(originDB, backDb);
                // forceDelete removes the old database folder recursively once the copy has
                // finished.
                FileUtils.forceDelete(originDB);
            }

        } catch (IOException ex) {       
            TspdLog.log(className, Level.ERROR, ex.getMessage());
            return false;
        }

        TspdLog.log(className, Level.INFO, "Fim método de geração de backup Derby");

        return true;
    }
}
