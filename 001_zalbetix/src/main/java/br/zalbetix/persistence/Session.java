/*
 * Wraps one shared Hibernate SessionFactory behind static methods that the program uses for
 * transactions, entity writes and queries. Loading the class builds the factory from the
 * configuration file. If that fails, the database folder is zipped as a backup, deleted and
 * rebuilt, and automatic numbering is reapplied. Each write validates the entity, calls begin so
 * the current session has a transaction, and then flushes at once; commit and rollback also call
 * begin first. When begin or commit detects a corrupted database, the system is deactivated,
 * restored and reactivated.
 */
package br.zalbetix.persistence;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.core.TspdModoNFCe;
import br.zalbetix.database.TspdConfigBancoDeDados;
import br.zalbetix.database.TspdTipoBancoDeDados;
import br.zalbetix.exceptions.EspdNeverStopDbCleanupException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdLogger;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.validation.Validation;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.exception.DataException;
import org.hibernate.resource.transaction.spi.TransactionStatus;
import org.hibernate.stat.EntityStatistics;
import org.hibernate.stat.Statistics;

public abstract class Session {
    /**
     * Kept in a field so the catch in configuraHiberate can destroy it when building the factory
     * fails.
     */
    private static StandardServiceRegistry registry;
    /**
     * Every method reaches the database through getCurrentSession on this factory, so each call
     * works on whatever session Hibernate binds to the current context.
     */
    private static SessionFactory sessionFactory;
    /**
     * Starts as H2, is replaced by the migration result after a successful build, and swapForTest
     * forces it back to H2.
     */
    private static TspdTipoBancoDeDados tipoBanco;
    private static String hibernateCfg = TspdConfiguracao.ROOTRESOURCES + "/hibernate.cfg.xml";
    private static String CLASSNAME = Session.class.getSimpleName();
    private static Statistics stats;
    private static String dataBaseFolder = TspdConfiguracao.ROOTRESOURCES + "/database/NeverStopH2";
    /**
     * Lets configuraHiberate start a restore at most once per class load, because nothing here
     * resets it; trataBancoCorrompido calls tryRestoreDatabase directly and bypasses the flag.
     */
    private static Boolean tryRestore = false;
    /**
     * The %s receives the second-resolution timestamp from getDataAtual. The path is relative to
     * the working directory, unlike dataBaseFolder.
     */
    private static final String RESOURCE_BACKUP = "./resources/databasebackup/%s";

    static {
        // Set before configuring, so getTipoBanco returns a value even if configuration fails.
        tipoBanco = TspdTipoBancoDeDados.H2;
        configuraHiberate(hibernateCfg);
    }

    /**
     * Builds the registry, then the factory, then statistics, and then runs the migration. Any
     * exception in these steps is logged and not rethrown, so class loading still succeeds when
     * the database is unusable.
     */
    private static void configuraHiberate(String caminhoCfg) {
        try {
            TspdLogger.getInstance().setLogger(CLASSNAME, "Configurando banco de dados.");
            registry = new StandardServiceRegistryBuilder().configure(new File(caminhoCfg)).build();
            sessionFactory = new MetadataSources(registry).getMetadataBuilder().build().getSessionFactoryBuilder().build();
            stats = sessionFactory.getStatistics();
            stats.setStatisticsEnabled(true);
            // The migration runs after sessionFactory is assigned, so a migration failure still
            // leaves the new factory in place while the catch destroys its registry and may start
            // a restore.
            tipoBanco = TspdConfigBancoDeDados.getInstance().migrate().banco();
        } catch (Exception e) {
            TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.PERSISTENCIA_ERRO_BANCOEMUSO, e.getMessage());
            if (registry != null) {
                StandardServiceRegistryBuilder.destroy(registry);
            }
            if (!tryRestore) {
                tryRestoreDatabase();
            }
        }
    }

    /**
     * The order matters: the backup runs before the delete so the data survives, and renumbering
     * runs after the rebuild because it needs the new factory. An exception at any step stops the
     * rest and is only logged.
     */
    private static void tryRestoreDatabase() {
        TspdLog.log(CLASSNAME, Level.INFO, "Iniciando ao Restore do banco de dados.");
        try {
            // Set before the nested configuraHiberate call, so a second failure there logs instead
            // of recursing into another restore.
            tryRestore = true;
            backupDataBase();
            deleteOldDataBase();
            configuraHiberate(hibernateCfg);
            restoreNumerecaoAutomatica();
        } catch (Exception e) {
            TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao recriar o banco de dados: " + e.getMessage());
        }
    }

    private static void restoreNumerecaoAutomatica() {
        // Reapplies numbering for the configured CNPJ, passing an empty list as the second
        // argument.
        TspdNumAutomatico.atualizaNumeracaoConformeIni(TspdConfigEdoc.getCnpj(), new ArrayList<>(0));
    }

    private static void backupDataBase() {
        TspdLog.log(CLASSNAME, Level.INFO, "Realizando backup no banco de dados.");
        String caminhoBackup = String.format(RESOURCE_BACKUP, getDataAtual());
        try {
            TspdUtils.zipFolder(Paths.get(dataBaseFolder), Paths.get(caminhoBackup + ".zip"));
            TspdUtils.deleteDir(new File(caminhoBackup));
        } catch (IOException e) {
            TspdLog.log(CLASSNAME, Level.ERROR, TspdConstMessages.ERRO_DBCLEANUP, e.getMessage());
            // Throwing here aborts tryRestoreDatabase before deleteOldDataBase, so a failed backup
            // leaves the old database folder untouched.
            throw new EspdNeverStopDbCleanupException(TspdConstMessages.ERRO_DBCLEANUP, CLASSNAME, e.getMessage());
        }
    }

    private static void deleteOldDataBase() {
        TspdLog.log(CLASSNAME, Level.INFO, "Deletando base de dados antiga.");
        try {
            // A failure is only printed, and the rebuild then proceeds against whatever files
            // remain.
            FileUtils.deleteDirectory(Paths.get(dataBaseFolder).toFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String getDataAtual() {
        // A new SimpleDateFormat is created per call because instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
    }


    /**
     * Rebuilds the factory from the in-memory test configuration under the install path and sets
     * test mode. It then forces tipoBanco to H2, overriding whatever the migration returned.
     */
    public static void swapForTest() {
        TspdUtils.isTest = true;
        configuraHiberate(Paths.get(TspdUtils.getCaminhoInstalacaoNeverStop() + "/resources/hibernate-teste-memoria.cfg.xml").toString());
        tipoBanco = TspdTipoBancoDeDados.H2;
    }

    /**
     * Starts a transaction only when none is active, so the write methods, commit, rollback and
     * getSession can all call it safely. A DataException with error code 50000, or with the
     * chunk-corruption message, triggers the restore instead of being rethrown. Other
     * DataExceptions are rethrown. Any other exception is only logged, so the caller continues
     * without a transaction.
     */
    public static void begin() {
        try {
            if (!sessionFactory.getCurrentSession().getTransaction().isActive()) {
                sessionFactory.getCurrentSession().beginTransaction();
                TspdLogger.getInstance().setLogger(CLASSNAME, "Iniciando transação no banco de dados.");
                // The statistics string is rebuilt and logged each time a transaction starts.
                TspdLogger.getInstance().setLogger(CLASSNAME, "Statistica Banco de Dados: \n" + getStatics());
            }
        } catch (DataException e) {
            if (e.getErrorCode() == 50000 || e.getSQLException().getMessage().toLowerCase().contains("java.lang.illegalstateexception: file corrupted in chunk")) {
                trataBancoCorrompido();
            } else {
                TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao abrir a sessão " + e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao abrir a sessão " + e.getMessage());
        }
    }

    // Desativa o sistema enquanto a base corrompida é salva e recriada
    public static void trataBancoCorrompido() {
        TspdModoNFCe modoNFCe = new TspdModoNFCe();
        TspdCaseInsensitiveHashMap configuracoes = new TspdCaseInsensitiveHashMap();
        configuracoes.put("NEVERSTOP.DESATIVARSISTEMA", "D3S4T1V4R");
        modoNFCe.desativaNeverStop(configuracoes);
        try {
            sessionFactory.close();
        }catch(Exception ignored){

        }
        tryRestoreDatabase();
        modoNFCe.ativaNeverStop(configuracoes);
    }

    /**
     * Because begin runs first, calling commit with no open transaction starts one and commits it
     * immediately. Unlike in begin, non-DataException failures here are rethrown after logging.
     */
    public static void commit() {
        begin();
        try {
            if (sessionFactory.getCurrentSession().getTransaction().getStatus().isOneOf(TransactionStatus.ACTIVE, TransactionStatus.COMMITTED)) {
                sessionFactory.getCurrentSession().getTransaction().commit();
                TspdLogger.getInstance().setLogger(CLASSNAME, "Conexões abertas: " + stats.getConnectCount());
            }
        } catch (DataException e) {
            if (e.getSQLException().getMessage().toLowerCase().contains("java.lang.illegalstateexception: file corrupted in chunk") || (e.getErrorCode() == 50000)) {
                trataBancoCorrompido();
            } else {
                TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao commitar a sessão " + e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao commitar a sessão " + e.getMessage());
            throw e;
        }
        TspdLogger.getInstance().setLogger(CLASSNAME, "Comitando transações");
    }

    /**
     * begin ensures a transaction exists, and canRollback then skips the rollback for statuses
     * where it is not allowed.
     */
    public static void rollback() {
        begin();
        if (sessionFactory.getCurrentSession().getTransaction().getStatus().canRollback()) {
            sessionFactory.getCurrentSession().getTransaction().rollback();
        }
        TspdLogger.getInstance().setLogger(CLASSNAME, "Rollback transação no banco de dados.");
    }

    /**
     * The flush sends the DELETE inside the current transaction; nothing is permanent until
     * commit.
     */
    public static void delete(TspdValidatable validatable) {
        begin();
        sessionFactory.getCurrentSession().delete(validatable);
        sessionFactory.getCurrentSession().flush();
    }


    /**
     * Validation runs before begin, so an invalid entity throws without opening a transaction or
     * touching the session.
     */
    public static void save(TspdValidatable validatable) {
        validarCampos(validatable);
        begin();
        sessionFactory.getCurrentSession().save(validatable);
        sessionFactory.getCurrentSession().flush();
    }

    public static void saveOrUpdate(TspdValidatable validatable) {
        validarCampos(validatable);
        begin();
        sessionFactory.getCurrentSession().saveOrUpdate(validatable);
        sessionFactory.getCurrentSession().flush();
    }

    public static void update(TspdValidatable validatable) {
        validarCampos(validatable);
        begin();
        sessionFactory.getCurrentSession().update(validatable);
        sessionFactory.getCurrentSession().flush();
    }

    /**
     * A null argument skips validation and goes straight to the session call. A new
     * ValidatorFactory is built on every call. Any non-empty error list becomes a persistence
     * exception carrying the list's text.
     */
    private static void validarCampos(TspdValidatable validatable) {
        if (validatable != null) {
            ArrayList erros = validatable.validate(Validation.buildDefaultValidatorFactory().getValidator());
            if (!erros.isEmpty()) {
                throw new EspdNeverStopPersistenceException(TspdConstMessages.PERSISTENCIA_ERRO_VALIDACAO, CLASSNAME, erros.toString());
            }
        }
    }

    /**
     * These lookups do not call begin, so they rely on a transaction opened earlier by begin or a
     * write. Session.get returns null when no row has that id.
     */
    public static Object getById(Class classe, String id) {
        return sessionFactory.getCurrentSession().get(classe, id);
    }

    public static Object getById(Class classe, Integer id) {
        return sessionFactory.getCurrentSession().get(classe, id);
    }

    public static Object getById(Class classe, Long id) {
        return sessionFactory.getCurrentSession().get(classe, id);
    }

    public static Object get(String hql) {
        return sessionFactory.getCurrentSession().createQuery(hql).uniqueResult();
    }

    /**
     * Builds HQL from the fully qualified class name; for a class X in package p, the query is
     * "FROM p.X".
     */
    public static List listar(Class classe) {
        return sessionFactory.getCurrentSession().createQuery("FROM " + classe.getName()).list();
    }

    public static List list(String hql) {
        return sessionFactory.getCurrentSession().createQuery(hql).list();
    }

    /**
     * quantidade caps the rows returned; for example, 10 yields at most the first 10 results of
     * the query order.
     */
    public static List list(String hql, int quantidade) {
        Query query = sessionFactory.getCurrentSession().createQuery(hql);
        query.setMaxResults(quantidade);
        return query.list();
    }

    /**
     * Returns the query unexecuted, so callers can bind parameters before running it.
     */
    public static Query query(String hql) {
        return sessionFactory.getCurrentSession().createQuery(hql);
    }

    public static Query sqlQuery(String sql) {
        return sessionFactory.getCurrentSession().createSQLQuery(sql);
    }

    /**
     * Calls begin before handing out the session, so callers receive one with an active
     * transaction.
     */
    public static org.hibernate.Session getSession() {
        begin();
        return sessionFactory.getCurrentSession();
    }

    public static TspdTipoBancoDeDados getTipoBanco() {
        return tipoBanco;
    }

    /**
     * The counters cover the current factory only; a rebuild by restore or swapForTest creates new
     * statistics that start at zero.
     */
    public static String getStatics() {
        return "Nº conexões já abertas:  " + stats.getConnectCount() +
                "\nNúmero de Selects:     " + stats.getEntityLoadCount() +
                "\nNúmero de Inserts:     " + stats.getEntityInsertCount() +
                "\nNúmero de Updates:     " + stats.getEntityUpdateCount() +
                "\nNúmero de Delete:      " + stats.getEntityDeleteCount();
    }

    public static String getStaticTable(Class classe) {
        // The lookup key is the fully qualified class name, the same form used by listar.
        EntityStatistics entityStatistics = stats.getEntityStatistics(classe.getName());
        return "Número de Fetchs:   " + entityStatistics.getFetchCount() +
                "\nNúmero de Selects: " + entityStatistics.getLoadCount() +
                "\nNúmero de Inserts: " + entityStatistics.getInsertCount() +
                "\nNúmero de Updates: " + entityStatistics.getUpdateCount() +
                "\nNúmero de Delete:  " + entityStatistics.getDeleteCount();
    }

}
