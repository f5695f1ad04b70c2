/*
 * Purges old, finished NFCe records from APP.TspdNFCe after taking a compressed backup of the
 * database. Clean first counts the matching rows and, only if there are any, runs the chain
 * carregaQtdeDias → configuraDataDelecao → prepare → backup → delete inside a MyJFrameProgress
 * window. Each step leaves state in fields (qtdeDias, dataExclusao, comandoDelecao, qtdeRegistros)
 * that the next step reads, so the chain order is required. Each of backup and delete opens a
 * Session and raises EspdNeverStopDbCleanupException on failure, so no rows are deleted unless the
 * backup and zip succeed. Defrag is a separate public operation.
 */
package br.zalbetix.database;

import static br.zalbetix.types.TspdConstMessages.*;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopDbCleanupException;
import br.zalbetix.persistence.Session;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.MyJFrameProgress;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Level;
import org.hibernate.jdbc.Work;

public class TspdCleanUpDataBase {
	private Integer qtdeDias;
	private Integer qtdeRegistros;
	private String dataExclusao;
	private String comandoDelecao;

	private static final String SCRIPT_BACKUP = "SCRIPT TO '%s'";
    private static final String SCRIPT_DELETE = "DELETE FROM APP.TspdNFCe WHERE %s";
    private static final String SCRIPT_COUNT = "SELECT COUNT(*) AS TOTAL FROM APP.TspdNFCe where %s";
    /**
     * Dates are compared as text. The fixed 'YYYY-MM-DD' width makes text order match date order,
     * and "<=" includes records registered on the cutoff day itself.
     */
    private static final String SCRIPT_WHERE = "((pendenciaresolvida = 1) OR (pendenciaresolvida IS NULL)) AND sincronizadoedoc = 1 AND SITUACAO NOT IN ('RECEBIDA', 'ENVIADA', 'PENDENTE', 'REGISTRADA') AND TO_CHAR(dtcadastro, 'YYYY-MM-DD') <= '%s'";
    private static final String DEFRAG = "SHUTDOWN DEFRAG";
    private static final String RESOURCE_BACKUP = "./resources/databasebackup/%s";
    private final String className = this.getClass().getSimpleName();

	/**
	 * Values below 3 are rejected with an exception. A null value would fail on unboxing in the
	 * comparison.
	 */
	private TspdCleanUpDataBase carregaQtdeDias() {
		qtdeDias = TspdConfigNeverStop.getDiasDelecao();
		
		if(qtdeDias < 3) {
			throw new EspdNeverStopDbCleanupException(ERRO_DBCLEANUP_PARAMETRO_DIAS_INVALIDO,  className, qtdeDias);
		}
		
		return this;
	}

	/**
	 * This computes the cutoff first, because the WHERE clause depends on dataExclusao. Any
	 * exception while counting is printed and counted as 0, so Clean then does nothing. The commit
	 * in finally runs on both paths.
	 */
	private int getQtdeRegistrosParaDeletar() {
		carregaQtdeDias().configuraDataDelecao();
		
		Session.begin();
		
		try {
	        return ((Number) Session.sqlQuery(String.format(SCRIPT_COUNT, getComandoWhere())).uniqueResult()).intValue();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			return 0;
		} finally {
			Session.commit();
		}
	}

	public void Clean() {
		
		if(getQtdeRegistrosParaDeletar() > 0) {
			
			// A global flag is set before the work starts. The deletion chain recomputes days and
			// cutoff inside the operation, so it uses the values current when the operation runs.
			TspdConfiguracao.NEVERSTOP_MIGRATION = true;
			
			TspdInvoke operacao = new TspdInvoke<Boolean>() {
				
				@Override
				public Boolean invoke() {
					
					return  carregaQtdeDias()
							.configuraDataDelecao()
							.prepare()
							.backup()
							.delete();
				}
			};
		
			MyJFrameProgress<Boolean> progress = new MyJFrameProgress<Boolean>(operacao);
			progress.setErrorMessage("Não foi possível otimizar o banco de dados!.");
			progress.setLabel("Otimizando banco de dados....");
			progress.setMessage("Otimizando banco de dados.");
			progress.setTitle("Otimizando banco de dados. Aguarde...");
			progress.show();
		}
		

	}

	/**
	 * This returns a clause with a literal 'null' date if configuraDataDelecao has not run yet.
	 */
	private String getComandoWhere() {
		return String.format(SCRIPT_WHERE,dataExclusao);
	}

	private TspdCleanUpDataBase prepare() {
		comandoDelecao = String.format(SCRIPT_DELETE,getComandoWhere());
		log(LOG_DBCLEANUP_SQL_EXCLUSAO, comandoDelecao);
		return this;
	}

	private String getDataAtual(){
	    // The format has no colons or spaces and sorts in time order, which makes it usable as a
	    // backup folder name.
	    return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	}
	
	/**
	 * The folder is zipped into a sibling "<folder>.zip" and then removed. An IOException is
	 * logged and rethrown, which stops the chain before delete.
	 */
	private void zipFolder(String caminhoPasta) {
		try {
			TspdUtils.zipFolder(Paths.get(caminhoPasta), Paths.get(caminhoPasta + ".zip"));
			TspdUtils.deleteDir(new File(caminhoPasta));
		} catch (IOException e) {
			TspdLog.log(className, Level.ERROR,ERRO_DBCLEANUP,e.getMessage());
			throw new EspdNeverStopDbCleanupException(ERRO_DBCLEANUP,className,e.getMessage());
		}
		
	}

	/**
	 * A failure here is logged and rolled back but not rethrown, so callers are not told the
	 * defrag failed.
	 */
	public void Defrag() {
		TspdLog.log(className, Level.INFO,"Realizando o Defrag no banco de dados");
	    Session.begin();
	    try{
	    	Session.getSession().doWork( 
					new Work(){
				        public void execute( Connection connection ) throws SQLException  {
							PreparedStatement defrag = connection.prepareStatement( DEFRAG );
							defrag.execute();
						}
					} 
				);
	    } catch (Exception e) { 
	    	TspdLog.log(className, "Erro ao realizar o Defrag no banco de dados",Level.ERROR);
	    	Session.rollback(); 
	    } 
	    
	}
	
    private TspdCleanUpDataBase backup() {
    	// For example, a timestamp folder under ./resources/databasebackup/ is written by SCRIPT
    	// TO and ends up as "<timestamp>.zip" after zipFolder.
    	String caminhoBackup = String.format(RESOURCE_BACKUP, getDataAtual());
    	log(LOG_DBCLEANUP_REALIZANDO_BACKUP, caminhoBackup+ ".zip");
		String select = String.format(SCRIPT_BACKUP, caminhoBackup);
    	Session.begin();
	    try{
	    	Session.getSession().doWork( 
					new Work(){
				        public void execute( Connection connection ) throws SQLException  {
							PreparedStatement preparedStatement = connection.prepareStatement( select );
							preparedStatement.execute();
						}
					} 
				);
	    } catch (Exception e) { 
	    	TspdLog.log(className, Level.ERROR,ERRO_DBCLEANUP,e.getMessage());
	    	Session.rollback(); 
	    	// The exception is rethrown so the chain ends here and delete never runs without a
	    	// backup.
	    	throw new EspdNeverStopDbCleanupException(ERRO_DBCLEANUP,className,e.getMessage());
	    } 
	    
	    log(LOG_DBCLEANUP_EXCLUINDO_NOTAS, dataExclusao);
	    zipFolder(caminhoBackup);
	    return this;
	}

	private boolean delete() {
		boolean sucesso = true;
		
		Session.begin();
	    try{
	    	Session.getSession().doWork( 
	    			new Work(){
	    				public void execute( Connection connection ) throws SQLException  {
							PreparedStatement preparedStatement = connection.prepareStatement( comandoDelecao );
							// The executeUpdate count is kept in qtdeRegistros and exposed through
							// getQtdeRegistros.
							qtdeRegistros = preparedStatement.executeUpdate();
							log(LOG_DBCLEANUP_NUMERO_NOTAS_EXCLUSAO, String.valueOf(qtdeRegistros));
						}
	    			} 
	    	);
	    } catch (Exception e) { 
	    	sucesso = false;
	    	Session.rollback(); 
	    	TspdLog.log(className, Level.ERROR,ERRO_DBCLEANUP,e.getMessage());
	    	// On failure the session is rolled back and the exception propagates to the progress
	    	// operation, so the method returns only when the delete succeeded.
	    	throw new EspdNeverStopDbCleanupException(ERRO_DBCLEANUP,className,e.getMessage());
	    } 
	
	    return sucesso;
	}

	private TspdCleanUpDataBase configuraDataDelecao() {
		// qtdeDias must already be loaded. Subtracting it from today gives the cutoff; with 30 the
		// cutoff is 30 days ago.
		Date date = TspdUtils.addDays(new Date(),-qtdeDias);
		dataExclusao = new SimpleDateFormat("yyyy-MM-dd").format(date);
		return this;
	}

	public Integer getQtdeRegistros() {	
		return qtdeRegistros;
	}

	private void log(TspdConstMessages message, Object... parameters) {
		TspdLog.log(className, Level.INFO, message, parameters);
	}

}
