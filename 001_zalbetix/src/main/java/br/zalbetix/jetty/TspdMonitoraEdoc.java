/*
 * Runs a background thread that keeps NFC-e rows stored locally through Hibernate in step with the
 * e-Doc service, sleeping for a configured interval between cycles. Each cycle runs a fixed
 * sequence while TspdConfigEdoc reports e-Doc online: send unsynced notes, resolve notes that
 * other notes reference, push scheduled cancellations, query and resolve offline-contingency
 * pendencies, recover RECEBIDA notes, resynchronise configuration every few cycles, and release
 * pendencies. Each step runs a criteria query capped at a batch size, then makes per-note e-Doc
 * calls whose replies are parsed and written back with HQL UPDATEs keyed by chave. Failures are
 * classified by exception class name: a communication failure stops most batches, while other
 * errors are logged and the loop moves on to the next note. Several of the single-note query and
 * update helpers are static and public.
 */
package br.zalbetix.jetty;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdSincronizarConfiguracao;
import br.zalbetix.core.TspdCancelarNFCe;
import br.zalbetix.core.TspdConsultarNFCe;
import br.zalbetix.core.TspdEnviarNFCe;
import br.zalbetix.core.TspdInutilizarNFCe;
import br.zalbetix.core.TspdResolverNFCe;
import br.zalbetix.exceptions.EspdNeverStopCenarioErradoException;
import br.zalbetix.exceptions.EspdNeverStopDataEmissaoEdocInvalidaException;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.exceptions.EspdNeverStopNaoHouveComunicacaoEdocException;
import br.zalbetix.exceptions.EspdNeverStopNotaNaoEncontradaNoEdocException;
import br.zalbetix.exceptions.EspdNeverStopPersistenceException;
import br.zalbetix.exceptions.EspdNeverstopSincronizarConfigEdocException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.io.TspdRetornoEdocConsulta;
import br.zalbetix.io.TspdRetornoEdocEnvio;
import br.zalbetix.io.TspdRetornoEdocInutiliza;
import br.zalbetix.io.TspdRetornoEdocResolve;
import br.zalbetix.io.TspdTrataRetornoEdocCancela;
import br.zalbetix.io.TspdTrataRetornoEdocEnvio;
import br.zalbetix.io.TspdTrataRetornoEdocInutiliza;
import br.zalbetix.io.TspdTrataRetornoEdocResolve;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.telemetria.TspdTelemetria;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdTime;
import br.zalbetix.utils.TspdUnidadeFederativa;
import br.zalbetix.utils.TspdUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;
import org.hibernate.transform.Transformers;

/**
 * Monitoramento do e-Doc, funciona como uma thread autonoma
 * que faz o monitoramento dos dados cadastrados na base de dados
 * verificando as notas cadastradas e não enviadas ou que estão pendentes.
 * Cada ciclo de monitoramento é seguido de uma espera configurável.
 * 
 */
public class TspdMonitoraEdoc extends Thread {

    /**
     * Logger source name passed to TspdLog, and also used as the origin of the persistence and
     * communication exceptions this class raises.
     */
    private static final String className = TspdMonitoraEdoc.class.getName();

    /**
     * Loop flag for run: while it is true the cycle repeats. Setting it false through
     * setMonitoramentoAtivo lets the current cycle finish, and the loop then exits at its next
     * check.
     */
    protected boolean monitoramentoAtivo = true;

    /**
     * Default field list requested from e-Doc when preparaConsultaEdoc receives an empty campos
     * string; TspdRetornoEdocConsulta parses the reply built from these fields.
     */
    public static final String CAMPOS_CONSULTA = "chave,situacao,nnf,codnf,nrecibo," +
                                        "nprotenvio,cnpj,serie,motivo,cstat," +
                                        "dtemissao";

    /**
     * Counts calls to sincronizarConfiguracao, which only runs in online cycles; the configuration
     * sync fires when it reaches 5, and the counter is then reset.
     */
    private int contador = 0;

	/**
	 * Single telemetry instance shared by every instance and by the static helpers, which send it
	 * pings and exception reports.
	 */
	private static TspdTelemetria telemetria = TspdTelemetria.getTelemetria();

   /**
     * Escreve uma mensagem de log, utilizando internamente o sistema de log.
     * 
     * @param chave Chave com mensagem de log gravada no arquivo de propriedades.
     */
    protected void log(TspdConstMessages chave) {

        TspdLog.log(className, Level.INFO, chave);
    }

    /**
     * Escreve uma mensagem de log, utilizando internamente o sistema de log.
     * 
     * @param texto Texto que sera escrito no log.
     */
    protected void log(String texto) {

        TspdLog.log(className, Level.INFO, texto);
    }

    /**
     * Metódo que escreve uma mensagem de log, utilizando internamente o sistema de log, enviando parâmetros.
     * 
     * @param chave Chave com mensagem de log gravada no arquivo de propriedades.
     * @param parametros Objetos do tipo T correspondentes à chave.
     */
    protected static void log(TspdConstMessages chave, Object... parametros) {

        // Static so that static helpers such as consultarNotaEdoc can log. A call that passes only
        // a key resolves to the non-varargs instance overload, because Java prefers fixed-arity
        // methods.
        TspdLog.log(className, Level.INFO, chave, parametros);
    }

    /**
     * Indica se um ciclo de monitoramento está em execução.
     */
    private boolean executandoThread = false;
    
    /**
     * Main loop: runs one cycle, sleeps, and repeats while monitoramentoAtivo is true and no cycle
     * is marked as running. executandoThread is set true at the start of a cycle and reset only
     * after espera returns normally. If the sleep is interrupted the flag stays true, so the loop
     * condition fails and the thread logs its end and terminates.
     */
    @Override
    @SuppressWarnings("SleepWhileInLoop")
    public void run() {

	// Sent once, before the first cycle starts.
	telemetria.SendTelemetriaPing("Thread Monitoramento","NFCE/SAT","","");

        while (monitoramentoAtivo && !executandoThread) {

            try {

                executandoThread = true;

                // In test mode the status check and its log line are skipped, but the cycle still
                // runs if the cached online flag is already set.
                if(!TspdUtils.isTest) {

                    verificarStatusEdoc();
                    logStatusEdoc();
                }

                // The whole sequence depends on the cached flag, which processaEnvia sets true and
                // tratarExcecaoEnvia sets false; while it stays false, no step of the cycle runs.
                if (TspdConfigEdoc.isEdocOnline()) {

                    // Order matters: an exception escaping any step, such as the
                    // EspdNeverStopPersistenceException thrown by a failing batch query, skips
                    // every later step until the next cycle.
                    sincronizaNFCes();
                    consultaEResolveReferenciadasNaoResolvidas();
                    sincronizarCancelamentosAgendados();
                    consultaEResolveNotasPendentes();
                    recuperarNotasRecebidas();
                    sincronizarConfiguracao();
                    liberarPendencias();
                }

            } catch (EspdNeverStopCenarioErradoException e) {
			
                // Scenario errors are logged under the generic error key, and any other exception
                // is logged as an e-Doc connection problem; both are reported to telemetry before
                // the sleep.
                log(TspdConstMessages.LOG_MONITORAEDOC_ERRO, e.getMessage());
                telemetria.SendTelemetriaException("run",className,e.getMessage(),"NFCE/SAT","");		

            } catch (Exception e) {
            
                log(TspdConstMessages.LOG_MONITORAEDOC_ERRO_CONEXAO_EDOC, e.getMessage());
                telemetria.SendTelemetriaException("run",className,e.getMessage(),"NFCE/SAT","");

            } finally {
                
                // The sleep sits in finally so that a failing cycle still waits before retrying
                // instead of looping at full speed.
                try {
                    
                    espera();
                    executandoThread = false;

                } catch (InterruptedException e) {
                    
                    log(TspdConstMessages.LOG_MONITORAEDOC_INTERROMPIDA);
                }
                
                log(TspdConstMessages.LOG_MONITORAEDOC_REINICIANDO_MONITORAMENTO);
            }
        }
    
        log(TspdConstMessages.LOG_MONITORAEDOC_FINALIZANDO);

    }

    /**
     * Recovers notes left as RECEBIDA in normal mode and not yet synced. For each one it asks
     * e-Doc whether it knows the key: if not, the note is sent now; otherwise e-Doc's state is
     * copied into the local row. Notes that another row references through chavenotapendente, or
     * that TspdUtils.acabouDeSerEnviada flags, are left alone. Each note gets its own transaction;
     * a communication error ends the batch, while other errors only skip that note.
     */
    @SuppressWarnings("unchecked")
    private synchronized void recuperarNotasRecebidas() {

        for (TspdNFCe nota : getNFCesRecebidasParaRecuperar()) {

            Session.begin();

            try {

                if (!isNotaReferenciada(nota) && !TspdUtils.acabouDeSerEnviada(nota)) {

                    TspdCaseInsensitiveHashMap parametrosConsulta = preparaConsultaEdoc(nota.getChave(), "");

                    String retornoConsulta = new TspdConsultarNFCe().processa(parametrosConsulta);

                    TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Retorno da consulta na recuperação de notas recebidas: " + retornoConsulta);

                    // The 'nenhum registro encontrado' marker means e-Doc has no such key, so the
                    // note is sent through the same path that sincronizaNFCes uses.
                    if (isNenhumRegistro(retornoConsulta)) {

                        enviarNFCeThreadMonitoramento(nota);

                    } else {

                        TspdRetornoEdocConsulta consulta = new TspdRetornoEdocConsulta(retornoConsulta);

                        // Builds the result from this reply directly instead of calling
                        // consultarNotaEdoc, since the not-found case was already handled above.
                        atualizaNotaConsultadaNeverstop(nota, consulta);
                    }

                } else {

                    TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Notas que possuem referenciada ou foram enviadas em menos de 5 minutos não podem ser liberadas: " + nota.getChave());
                }
                
                Session.commit();

            } catch (Exception e) {

                // On a communication error the rest of the batch is abandoned; the remaining notes
                // are picked up by a later cycle, because the selection query returns them again
                // while they still match.
                Session.rollback();

                if (!erroDeComunicacao(e)) {

                    log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());

                } else {

                    log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);
                    break;
                }
            }
        }
    }

    /**
     * True when at least one row stores this note's key in chavenotapendente, meaning another note
     * points to it as pending. The projection and setMaxResults(1) keep the check to one small
     * row; the projected values themselves are not read.
     */
    @SuppressWarnings("unchecked")
    private boolean isNotaReferenciada(final TspdNFCe nota) {

        Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);
        criteria.add(Restrictions.eq("chavenotapendente", nota.getChave())).setMaxResults(1);

        ProjectionList projecao = Projections.projectionList();
            projecao.add(Projections.property("chave"),                  "chave");
            projecao.add(Projections.property("serie"),                   "serie");
            projecao.add(Projections.property("nnf"),                       "nnf");
            projecao.add(Projections.property("ambiente"),              "ambiente");
            projecao.add(Projections.property("digestvalue"),        "digestvalue");

        criteria.setProjection(projecao);

        criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));
        
        return criteria.list().size() > 0;
    }

    /**
     * Selects up to 100 rows with no resolved pendency, situacao RECEBIDA, modoentrada NORMAL and
     * sincronizadoedoc 0. aliasToBean fills only the projected properties, so every other field
     * keeps whatever value the TspdNFCe constructor gives it. Runs in its own transaction, and
     * after a rollback wraps any failure in EspdNeverStopPersistenceException.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesRecebidasParaRecuperar() {

        Session.begin();

        try {

            Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);
            criteria.add(Restrictions.isNull("pendenciaresolvida"))
                    .add(Restrictions.eq("situacao", TspdSituacao.RECEBIDA))
                    .add(Restrictions.eq("modoentrada", "NORMAL"))
                    .add(Restrictions.eq("sincronizadoedoc", new Integer(0)))
                    .setMaxResults(100);

            ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("chave"),               "chave");
                projecao.add(Projections.property("dtcadastro"),     "dtcadastro");
                // xmlenvio and xmlTagManager are loaded because createParamsEnvio rebuilds the
                // send request from them when e-Doc has no record of the note.
                projecao.add(Projections.property("xmlenvio"),           "xmlenvio");
                projecao.add(Projections.property("xmlTagManager"), "xmlTagManager");
                projecao.add(Projections.property("situacao"),             "situacao");
                projecao.add(Projections.property("modoentrada"),       "modoentrada");
                projecao.add(Projections.property("dtemissao"),           "dtemissao");
                projecao.add(Projections.property("situacaoedoc"),     "situacaoedoc");
                projecao.add(Projections.property("serie"),                   "serie");
                projecao.add(Projections.property("nnf"),                       "nnf");
                projecao.add(Projections.property("ambiente"),              "ambiente");
                projecao.add(Projections.property("digestvalue"),        "digestvalue");

            criteria.setProjection(projecao);
    
            criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

            List<TspdNFCe> notas = criteria.list();
            
            if (!notas.isEmpty()) {

                log("Foram encontradas " + notas.size() + " notas com situação RECEBIDA para recuperar");
            }
            
            Session.commit();

            return notas;
            
        } catch (Exception e) {

            Session.rollback();

            throw new EspdNeverStopPersistenceException("Erro ao consultar notas recebidas para recuperação: " + e.getMessage(), className);
        }
    }


    /**
     * Works through offline-contingency notes that are still pending, querying each on e-Doc. A
     * final state (AUTORIZADA, INUTILIZADA, CANCELADA, REJEITADA) is copied locally. Any other
     * state triggers a resolve without elimination, a retry-counter increment when the resolve
     * reply carries an exception, and then a fresh query and update.
     */
    @SuppressWarnings("unchecked")
    private synchronized void consultaEResolveNotasPendentes() {

        List<TspdNFCe> nfcesPendentes = getNFCesPendentes();

        if (!nfcesPendentes.isEmpty()) {

            log(TspdConstMessages.LOG_MONITORAEDOC_CONSULTAERESOLVEPENDENTES);
        }

        for (TspdNFCe nota : nfcesPendentes) {

            Session.begin();

            try {

                TspdRetornoEdocConsulta consulta = consultarNotaEdoc(nota);

                switch (consulta.getSituacao()) {

                    case AUTORIZADA:
                    case INUTILIZADA:
                    case CANCELADA:
                    case REJEITADA:
                        
                        atualizaNotaConsultadaNeverstop(nota, consulta);
                        break;

                    default :

                        log(TspdConstMessages.LOG_RESOLVENDO_NOTA_PENDENTE_DEFAULT, consulta.getSituacao());
                        
                        // Passing false asks e-Doc to resolve without eliminating the note, unlike
                        // resolverEliminandoNota, which passes true.
                        TspdTrataRetornoEdocResolve resposta = processaResolveNota(nota.getChave(), false);

                        if (resposta.getContemExcecao()) {

                            // Each failed resolve moves the note closer to the limit of 6 used by
                            // getNFCesPendentes; for example, a note loaded with 5 is written as 6
                            // and is no longer selected.
                            incrementarQtdRecuperacao(nota);

                        }
                            
                        log(TspdConstMessages.LOG_CONSULTARESOLVEPENDENTE_RETORNO_RESOLVER, resposta.getRetornoOriginalManager());
                        consultaEAtualizaNota(nota);
                }
            
                Session.commit();

            } catch (Exception e) {

                // A note missing from e-Doc is committed rather than rolled back, so writes
                // already made in this iteration are kept. consultarNotaEdoc raises this exception
                // when the reply says no record was found.
                if (e instanceof EspdNeverStopNotaNaoEncontradaNoEdocException) {
                    
                    Session.commit();
                    
                } else {

                    Session.rollback();
                }

                // A missing note is not a communication error, so it is only logged and the loop
                // continues with the next note.
                if (!erroDeComunicacao(e)) {
                    
                    log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());

                } else {

                    log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);
                    break;
                }
            }
        }
    }

    private void inutilizaSeNecessario(final TspdTrataRetornoEdocResolve retorno, final TspdNFCe nota) {
        
        log(TspdConstMessages.LOG_EXPURGANDO_NOTA_SE_NECESSARIO_INICIANDO, nota.getChave());

        Pattern pattern = Pattern.compile("Rejeição|Rejeicao", Pattern.CASE_INSENSITIVE);

        Matcher matcher = pattern.matcher(retorno.getRetornoOriginalManager());

        if (matcher.find() 
            && !retorno.getRetornoOriginalManager().matches("Duplicidade") 
            && !retorno.getRetornoOriginalManager().toLowerCase().contains("exception")) {

            log(TspdConstMessages.LOG_RESOLVE_INUTILIZA_CANCELA_NOTA, nota.getChave());

            resolverEliminandoNota(nota);

        } else if (retorno.getContemExcecao()) {

            trataRetornoExceptionResolve(nota, retorno);
        }

        log(TspdConstMessages.LOG_EXPURGANDO_NOTA_SE_NECESSARIO_FINALIZANDO, nota.getChave());
    }

    /**
     * Selects up to 100 offline-contingency notes to reconcile, loading the fields needed for the
     * query, the resolve and the retry counter.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesPendentes() {

        Session.begin();

	try {

            Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

            // Conjunction meaning situacao RECEBIDA with a non-null situacaoedoc; Restrictions.or
            // with a single argument just wraps that one condition.
            Conjunction seQuerRecuperarAguardando = Restrictions.conjunction();

            seQuerRecuperarAguardando.add(Restrictions.or(Restrictions.eq("situacao", TspdSituacao.RECEBIDA)));
            seQuerRecuperarAguardando.add(Restrictions.isNotNull("situacaoedoc"));

            // Receber apenas notas que não foram autorizadas, inutilizadas e canceladas
            Disjunction disjunctionSituacoes = Restrictions.disjunction();
                disjunctionSituacoes.add(Restrictions.not(Restrictions.in("situacao", new TspdSituacao[] { TspdSituacao.AUTORIZADA, TspdSituacao.INUTILIZADA, TspdSituacao.CANCELADA })));
                disjunctionSituacoes.add(seQuerRecuperarAguardando);

            // Receber apenas notas que não são rejeitadas por duplicidade
            Disjunction disjunctionCstat = Restrictions.disjunction();
                disjunctionCstat.add(Restrictions.not(Restrictions.in("cstat", new String[] { "301", "539", "204", "218", "205", "206" })));
                // The isNull branch is needed because SQL NOT IN is not true for a NULL cstat, so
                // notes that have no status code yet would otherwise be excluded.
                disjunctionCstat.add(Restrictions.or(Restrictions.isNull("cstat")));

            // All conditions are ANDed. quantidaderecuperacao below 6 caps retries. In SQL, a row
            // whose cancelamentoforadoprazo is NULL does not satisfy the ne condition either.
            criteria.add(Restrictions.isNull("pendenciaresolvida"))
                    .add(disjunctionSituacoes)
                    .add(disjunctionCstat)
                    .add(Restrictions.lt("quantidaderecuperacao", new Integer(6)))
                    .add(Restrictions.eq("modoentrada","CONTINGENCIAOFFLINE"))
                    .add(Restrictions.ne("situacao", TspdSituacao.REJEITADA))
                    .add(Restrictions.ne("cancelamentoforadoprazo", new Integer(1)))
                    .setMaxResults(100);

            ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("chave"),                                          "chave");
                projecao.add(Projections.property("justificativacancelamento"), "justificativacancelamento");
                projecao.add(Projections.property("situacaoedoc"),                                "situacaoedoc");
                projecao.add(Projections.property("serie"),                                              "serie");
                projecao.add(Projections.property("nnf"),                                                  "nnf");
                projecao.add(Projections.property("ambiente"),                                         "ambiente");
                projecao.add(Projections.property("digestvalue"),                                   "digestvalue");
                projecao.add(Projections.property("quantidaderecuperacao"),              "quantidaderecuperacao");

            criteria.setProjection(projecao);
    
            criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

            List<TspdNFCe> notas = criteria.list();

            if (!notas.isEmpty()) {

                log(TspdConstMessages.LOG_MONITORAEDOC_NOTAS_ENCONTRADAS_PENDENTES, notas.size());
            }

            Session.commit();

            return notas;
            
        } catch (Exception e) {
            
            Session.rollback();

            throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA, className, e.getMessage());
	}
    }

    /**
     * Sends each scheduled cancellation to e-Doc, one note at a time with no transaction around
     * the loop; cancelaNotaPendente opens its own.
     */
    @SuppressWarnings({"unchecked"})
    private synchronized void sincronizarCancelamentosAgendados(){

        List<TspdNFCe> nfcesCanceladas = getNFCesNaoSincronizadasCanceladas();

        if (!nfcesCanceladas.isEmpty()) {

            log(TspdConstMessages.LOG_MONITORAEDOC_NOTAS_ENCONTRADAS_CANCELAR_OFFLINE, nfcesCanceladas.size());
        }

        for(TspdNFCe nota : nfcesCanceladas){

            try {

                // cancelaNotaPendente catches any failure raised while handling the reply, so only
                // exceptions from the cancel request itself reach this catch and can stop the
                // batch.
                cancelaNotaPendente(nota);

            } catch (Exception e) {
                
                log(TspdConstMessages.LOG_MONITORAEDOC_ERRO, e.getMessage());

                if (!erroDeComunicacao(e)) {
                    
                    log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());

                } else {

                    log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);
                    break;
                }
            }
        }
    }

    /**
     * The cancel request is sent before the transaction opens. Only the handling of an exception
     * reply runs inside the transaction, and any failure there is rolled back and logged,
     * including the communication exceptions that trataRetornoExceptionCancela throws.
     */
    private void cancelaNotaPendente(final TspdNFCe nota) {

        log(TspdConstMessages.LOG_CANCELARNFCE_INICIANDO, nota.getChave());

        TspdTrataRetornoEdocCancela retornoCancelamento = processaCancelaNota(nota);

        Session.begin();

        try {

            if(retornoCancelamento.getContemExcecao()) {

                trataRetornoExceptionCancela(nota, retornoCancelamento);
            }
            Session.commit();

        }catch(Exception e) {

            log("Ocorreu um erro ao sincronizar o cancelamento: " + e.getMessage());
            Session.rollback();
        }
    }

    /**
     * Builds the cancel parameters from the note's key and justification. The referenced-note key
     * is added only when present, and Orgao, Versao and Autor are added only inside that branch
     * and only when non-null. The raw reply is wrapped for parsing.
     */
    private TspdTrataRetornoEdocCancela processaCancelaNota(final TspdNFCe nota) {

        TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();

        parametros.put("chavenota", nota.getChave());
        parametros.put("justificativa", nota.getJustificativaCancelamento());

        if (nota.getChaveNotaReferenciada() != null) {

            parametros.put("ChaveNotareferenciada", nota.getChaveNotaReferenciada());

            if (nota.getOrgao() != null) {

                parametros.put("Orgao", nota.getOrgao());
            }

            if (nota.getVersao() != null) {

                parametros.put("Versao", nota.getVersao());
            }

            if (nota.getAutor() != null) {

                parametros.put("Autor", nota.getAutor());
            }
        }

        TspdCancelarNFCe cancelar = new TspdCancelarNFCe();

        String retorno = cancelar.processa(parametros);

        return new TspdTrataRetornoEdocCancela(retorno);
    }

    /**
     * Timeout and SEFAZ communication exceptions become
     * EspdNeverStopNaoHouveComunicacaoEdocException after logging; any other exception class leads
     * to querying e-Doc and copying its state locally.
     */
    private void trataRetornoExceptionCancela(final TspdNFCe nota, final TspdTrataRetornoEdocCancela retornoCancelamento) {

        if(retornoCancelamento.getClasseException().equals("EspdNeverStopTimeOutException")) {

            trataRetornoTimeoutResolve(nota.getChave());

        } else if(retornoCancelamento.getClasseException().equals("EspdManNFCeComunicaoWebServiceSefazException")) {

            log(TspdConstMessages.LOG_CANCELARNFCE_ERRO_COMUNICACAO, retornoCancelamento.getMensagemException());
            throw new EspdNeverStopNaoHouveComunicacaoEdocException(TspdConstMessages.SINCRONIZACAO_ERRO_COMUNICACAO, className);

        }else {

            consultaEAtualizaNota(nota);

        }
    }

    /**
     * Selects up to 100 notes whose cancellation is scheduled (cancelamentoagendado 1) and whose
     * justification is non-empty; under SQL comparison rules, ne against an empty string also
     * drops NULL justifications. It also loads the referenced-note fields that processaCancelaNota
     * forwards.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesNaoSincronizadasCanceladas(){

        Session.begin();

        try{

            Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

            criteria.add(Restrictions.ne("justificativacancelamento", ""))
            .add(Restrictions.eq("cancelamentoagendado", new Integer(1)))
            .setMaxResults(100);

            ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("chave"),                                          "chave");
                projecao.add(Projections.property("justificativacancelamento"), "justificativacancelamento");
                projecao.add(Projections.property("situacaoedoc"),                                "situacaoedoc");
                projecao.add(Projections.property("serie"),                                              "serie");
                projecao.add(Projections.property("nnf"),                                                  "nnf");
                projecao.add(Projections.property("ambiente"),                                         "ambiente");
                projecao.add(Projections.property("digestvalue"),                                   "digestvalue");
                projecao.add(Projections.property("ChaveNotaReferenciada"),                 "ChaveNotaReferenciada");
                projecao.add(Projections.property("Orgao"),                                                "Orgao");
                projecao.add(Projections.property("VersaoAplicativo"),                          "VersaoAplicativo");
                projecao.add(Projections.property("Autor"),                                                "Autor");

            criteria.setProjection(projecao);

            criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

            List<TspdNFCe> NFCesNaoSincronizadasCanceladas = criteria.list();

            Session.commit();

            return NFCesNaoSincronizadasCanceladas;
            
        }catch(Exception e){

            Session.rollback();
            throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CANCELA, className, e.getMessage());
        }
    }

    /**
     * Logs the status when TspdConfigEdoc.checkEdocIsOnline returns true while the cached
     * isEdocOnline flag is still false; checkEdocIsOnline is called on every invocation.
     */
    protected synchronized void verificarStatusEdoc() {
        
        if(TspdConfigEdoc.checkEdocIsOnline() && !TspdConfigEdoc.isEdocOnline()){
            
            logStatusEdoc();
        }
    }

    /**
     * Runs the configuration sync on one call in every five. contador starts at 0, so calls 1 to 5
     * raise it to 5; call 6 syncs, resets it to 0 and increments it to 1; the next sync then
     * happens on call 11.
     */
    private synchronized void sincronizarConfiguracao(){

        if (contador == 5) {

           if(TspdConfigEdoc.isEdocOnline()) {

               try{

                   // Syncs with true first and, only when
                   // TspdConfigNeverStop.isObterConfiguracoesEdoc allows it, again with false. The
                   // online flag is set only after both calls return without the caught exception.
                   TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(true);
                   if(TspdConfigNeverStop.isObterConfiguracoesEdoc()) {
                       TspdSincronizarConfiguracao.sincronizarConfiguracoesComEdoc(false);
                   }
                   TspdConfigEdoc.setEdocOnline(true);

               }catch(EspdNeverstopSincronizarConfigEdocException e){

                   log(TspdConstMessages.ERRO_SINCRONIZAR_CONFIG_EDOC, e.getMessage());
               }
           }

           // The reset happens even when the sync failed, so after a failure the next attempt
           // waits another five calls instead of retrying every cycle.
           contador = 0;

        }
        contador++;
    }

    /**
     * Hands up to 10 eligible notes to TspdEnviarNFCe.liberarNotaPendente in a single call; any
     * failure is logged and swallowed, so the cycle still ends normally.
     */
    private synchronized void liberarPendencias() {
            
        try {
            
            List<TspdNFCe> nfcesLiberadas = getNFCesParaLiberarPendencia();
            
            if (!nfcesLiberadas.isEmpty()) {
            
                TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Foram encontradas " + Integer.toString(nfcesLiberadas.size()) + " notas para liberar pendência.");
                TspdEnviarNFCe.liberarNotaPendente(nfcesLiberadas);
            }
		
	} catch (Exception e) {
			
            TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Ocorreu um problema na liberação de pendências realizada pela thread de monitoramento: " + e.getMessage());

            if (erroDeComunicacao(e)) {
                        
                log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);

            } else {
                        
                log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());
            }
	}
    }

    /**
     * Logs the cached flag as 'Sim' or 'Não' under a single message key.
     */
    protected synchronized void logStatusEdoc() {
        
        if (TspdConfigEdoc.isEdocOnline()) {
            
            log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_ATIVO, "Sim");
            
        } else {
            
            log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_ATIVO, "Não");
        }

    }

    /**
     * For each note that another note points to through chavenotapendente, resolves it on e-Doc
     * with elimination. If the note's situacaoedoc afterwards is INUTILIZADA or CANCELADA, the
     * pendency is marked resolved. Notes for which TspdUtils.isNFCeSaoPaulo is true are skipped.
     * Unlike the other loops, a communication error here does not stop the batch.
     */
    @SuppressWarnings("unchecked")
    private synchronized void consultaEResolveReferenciadasNaoResolvidas() {

        List<TspdNFCe> nfcesReferenciadasNaoResolvidas = getNFCesReferenciadasNaoResolvidas();

        for (TspdNFCe nota : nfcesReferenciadasNaoResolvidas) {

            if(!TspdUtils.isNFCeSaoPaulo(nota.getChave())){

                Session.begin();

                try {

                    resolverEliminandoNota(nota);
                    
                    // Reads situacaoedoc from the in-memory note, which consultaEAtualizaNota
                    // refreshes. On the timeout, out-of-deadline and inutilization paths of
                    // resolverEliminandoNota, that refresh does not happen, so the field keeps its
                    // loaded value.
                    setPendenciaResolvida(nota);

                    Session.commit();

                } catch (Exception e) {

                    Session.rollback();                    

                    if (erroDeComunicacao(e)) {

                        log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);

                    } else {

                        log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Writes pendenciaresolvida 1 only for INUTILIZADA or CANCELADA. Other states leave it null,
     * so the note stays eligible for this query and the pending query; a null situacaoedoc simply
     * gives false from contains.
     */
    private void setPendenciaResolvida(TspdNFCe nota) {
        
        boolean inutilizadaOuCancelada = Arrays.asList(TspdSituacao.INUTILIZADA, TspdSituacao.CANCELADA).contains(nota.getSituacaoedoc());
            
        if (inutilizadaOuCancelada) {

            Session.getSession()
                .createQuery("UPDATE TspdNFCe n SET n.pendenciaresolvida = :pendenciaresolvida WHERE n.chave = :chave")
                .setParameter("pendenciaresolvida", 1)
                .setParameter("chave", nota.getChave())
                .executeUpdate();
        }
    }

    /**
     * Selects up to 100 notes whose key appears in some row's chavenotapendente. Each must also
     * have no resolved pendency, fewer than 6 recovery attempts, a cstat that is null or outside
     * the duplicate list, and cancelamentoforadoprazo different from 1.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesReferenciadasNaoResolvidas() {

        Session.begin();
        
        try {

            ProjectionList projecaoChave = Projections.projectionList()
                .add(Projections.property("chavenotapendente"), "chavenotapendente");

            // Subquery listing every non-empty, non-null chavenotapendente; the outer IN then
            // matches the notes that another note refers to.
            DetachedCriteria notasReferenciadas = DetachedCriteria
            .forClass(TspdNFCe.class)
                    .add(Restrictions.ne("chavenotapendente", ""))
                    .add(Restrictions.isNotNull("chavenotapendente"))
                    .setProjection(projecaoChave);

            Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);

            Disjunction disjunctionCstat = Restrictions.disjunction();
                disjunctionCstat.add(Restrictions.not(Restrictions.in("cstat", new String[] { "301", "539", "204", "218", "205", "206" })));
                disjunctionCstat.add(Restrictions.or(Restrictions.isNull("cstat")));

            criteria.add(Restrictions.isNull("pendenciaresolvida"))
                    .add(Restrictions.lt("quantidaderecuperacao", new Integer(6)))
                    .add(disjunctionCstat)
                    .add(Restrictions.ne("cancelamentoforadoprazo", new Integer(1)))
                    .add(Subqueries.propertyIn("chave", notasReferenciadas))
                    .setMaxResults(100);
            

            ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("chave"),                         "chave");
                projecao.add(Projections.property("referenciada"),           "referenciada");
                projecao.add(Projections.property("quantidaderecuperacao"), "quantidaderecuperacao");
                projecao.add(Projections.property("situacao"),                 "situacao");
                projecao.add(Projections.property("situacaoedoc"),         "situacaoedoc");
                projecao.add(Projections.property("modoentrada"),           "modoentrada");
                projecao.add(Projections.property("serie"),                         "serie");
                projecao.add(Projections.property("nnf"),                             "nnf");
                projecao.add(Projections.property("ambiente"),                    "ambiente");
                projecao.add(Projections.property("digestvalue"),              "digestvalue");

            criteria.setProjection(projecao);
        
            criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

            List<TspdNFCe> notas = criteria.list();
            
            if (!notas.isEmpty()) {

                log(TspdConstMessages.LOG_MONITORAEDOC_NOTAS_ENCONTRADAS_REFERENCIADAS_NAO_RESOLVIDAS, notas.size());
            }

            Session.commit();

            return notas;
            
        } catch (Exception e) {

            Session.rollback();
            
            throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA, className, e.getMessage());
        }
    }

    /**
     * Selects at most 10 normal-mode notes that are under the retry limit, in no final state, and
     * not referenced by any row's chavenotapendente.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesParaLiberarPendencia() {
        
        Session.begin();

        try {

                ProjectionList projecaoChave = Projections.projectionList().add(Projections.property("chavenotapendente"), "chavenotapendente");
                
                // The isNotNull filter matters because SQL NOT IN over a subquery that returns a
                // NULL matches no rows at all, which would leave this query always empty.
                DetachedCriteria resolvidas = DetachedCriteria
                    .forClass(TspdNFCe.class)
                    .add(Restrictions.ne("chavenotapendente", ""))
                    .add(Restrictions.isNotNull("chavenotapendente"))
                    .setProjection(projecaoChave);
                    
                Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);
                
                criteria.add(Restrictions.eq("modoentrada", "NORMAL"))
                    .add(Restrictions.lt("quantidaderecuperacao", new Integer(6)))
                    .add(Restrictions.not(Restrictions.in("situacao", new TspdSituacao[] { TspdSituacao.AUTORIZADA, TspdSituacao.REJEITADA, TspdSituacao.CANCELADA, TspdSituacao.INUTILIZADA, TspdSituacao.DENEGADA })))
                    .add(Restrictions.not(Subqueries.propertyIn("chave", resolvidas)))
                    .setMaxResults(10);
                
                ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("dtcadastro"),                          "dtcadastro");
                projecao.add(Projections.property("dtemissao"),                             "dtemissao");
                projecao.add(Projections.property("modoentrada"),                         "modoentrada");
                projecao.add(Projections.property("chave"),                                         "chave");
                projecao.add(Projections.property("situacao"),                                 "situacao");
                projecao.add(Projections.property("xmlenvio"),                                 "xmlenvio");
                projecao.add(Projections.property("xmlTagManager"),                       "xmlTagManager");
                projecao.add(Projections.property("impressora"),                               "impressora");
                projecao.add(Projections.property("situacaoedoc"),                         "situacaoedoc");
                projecao.add(Projections.property("referenciada"),                         "referenciada");
                projecao.add(Projections.property("quantidaderecuperacao"), "quantidaderecuperacao");
                projecao.add(Projections.property("serie"),                                       "serie");
                projecao.add(Projections.property("nnf"),                                           "nnf");
                projecao.add(Projections.property("ambiente"),                                  "ambiente");
                projecao.add(Projections.property("digestvalue"),                            "digestvalue");

                criteria.setProjection(projecao);

                criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

                List<TspdNFCe> nfcesLiberadas = criteria.list();

                Session.commit();

                return nfcesLiberadas;

        } catch(Exception e){

            Session.rollback();
            throw new EspdNeverStopPersistenceException("Ocorreu um problema ao obter notas para liberar pendências: " + e.getMessage(), "TspdMonitoraEdoc");
        }
    }

    /**
     * Matches on the simple class name only, so a subclass of
     * EspdNeverStopNaoHouveComunicacaoEdocException would not count. The batch loops use this
     * check to choose between stopping and continuing.
     */
    protected boolean erroDeComunicacao(Exception exception){

        return exception.getClass().getSimpleName().equals("EspdNeverStopNaoHouveComunicacaoEdocException");
    }

    /**
     * Rebuilds the send request from the stored XML: TspdEnviarNFCe.getParametrosEnvio formats it
     * with the configured return fields, and the result goes through trataXmlManager together with
     * the optional tag-manager XML (null when absent). The output is placed under 'arquivo', next
     * to the configured cnpj and grupo.
     */
    private Map<String, String> createParamsEnvio(TspdNFCe nota) {
        
        Map<String, String> request = new TspdCaseInsensitiveHashMap();
        
        String xmlEnvio = TspdEnviarNFCe.getParametrosEnvio("xml", "0", TspdEnviarNFCe.getCamposRetorno(), new String(nota.getXmlenvio()));
        String xml = TspdEnviarNFCe.trataXmlManager((nota.getXmlTagManager() != null) ? new String(nota.getXmlTagManager()) : null, xmlEnvio);

        request.put("cnpj", TspdConfigEdoc.getCnpj());
        request.put("grupo", TspdConfigEdoc.getGrupo());
        request.put("arquivo", xml);
        
        log(TspdConstMessages.LOG_MONITORAEDOC_DADOS, TspdConfigEdoc.getCnpj(), TspdConfigEdoc.getGrupo());
        
        return request;
    }

    /**
     * Sends each unsynced note whose situacao is AUTORIZADA, PENDENTE or CANCELADA, up to 100 per
     * cycle, each in its own transaction; a communication error stops the rest of the batch.
     */
    @SuppressWarnings("unchecked")
    private synchronized void sincronizaNFCes() {

	telemetria.SendTelemetriaPing("sincronizaNFCes","NFCE/SAT","","");

        List<TspdNFCe> notas = getNFCesNaoSincronizadas();
        
        if (!notas.isEmpty()) {

            log(TspdConstMessages.LOG_MONITORAEDOC_NOTAS_ENCONTRADAS_ENVIO, notas.size());
        }

        for (TspdNFCe nota : notas) {

            Session.begin();
            
            try {

                log(TspdConstMessages.LOG_MONITORAEDOC_ENVIANDO, nota.getChave());
                // enviarNFCeThreadMonitoramento swallows every error except HTTP request failures.
                // Those become a communication exception that reaches the catch below and ends the
                // batch.
                enviarNFCeThreadMonitoramento(nota);

                Session.commit();

            } catch (Exception e) {
                
                Session.rollback();

                if (!erroDeComunicacao(e)) {
                    
                    log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, e.getMessage());

                } else {

                    log(TspdConstMessages.LOG_MONITORAEDOC_EDOC_INDISPONIVEL);
                    break;
                }
            }
        }
}

    /**
     * Asks e-Doc to resolve the note with elimination, then takes one of three paths. An exception
     * reply goes to trataRetornoExceptionResolve. A cStat of 770 or 501 marks the row
     * cancelamentoforadoprazo 1, so the pending and referenced queries stop selecting it. Any
     * other reply is followed by a query that copies e-Doc's state locally.
     */
    public void resolverEliminandoNota(final TspdNFCe nota) {

	telemetria.SendTelemetriaPing("resolverEliminandoNota","NFCE",TspdUnidadeFederativa.valueOfCodigo(nota.getChave()).toString(),"");

        log(TspdConstMessages.LOG_RESOLVERNFCE_INICIANDO_FLUXO, nota.getChave());

        TspdTrataRetornoEdocResolve trataRetornoResolve = processaResolveNota(nota.getChave(), true);

        if(trataRetornoResolve.getContemExcecao()) {

            trataRetornoExceptionResolve(nota, trataRetornoResolve);

        } else if (isCancelamentoForaDoPrazo(trataRetornoResolve)) {
            
            Session.begin();
            
            try {

                Session.getSession()
                    .createQuery("UPDATE TspdNFCe n SET n.cancelamentoforadoprazo = :cancelamentoforadoprazo WHERE n.chave = :chave")
                    .setParameter("cancelamentoforadoprazo", 1)
                    .setParameter("chave", nota.getChave())
                    .executeUpdate();
                
                Session.commit();
                
            } catch (Exception e) {
                
                Session.rollback();
                // The update failure is rethrown after the rollback so that the caller can roll
                // back its own transaction and log the failure.
                throw e;
            }

        } else {

            consultaEAtualizaNota(nota);
        }

        log(TspdConstMessages.LOG_RESOLVERNFCE_FINALIZANDO_FLUXO, nota.getChave(), trataRetornoResolve.getRetornoOriginalManager());    
    }

    /**
     * Reads only the first resolve result. String.matches requires the whole cstat to match, so
     * only exactly '770' or '501' qualify; '7701', for example, does not.
     */
    public static boolean isCancelamentoForaDoPrazo(final TspdTrataRetornoEdocResolve retorno) {
        
        TspdRetornoEdocResolve retornoResolve = retorno.getRetornosResolve().get(0);
        
        return retornoResolve.getCstat().matches("770|501");
    }

    /**
     * Routes on the exception class that e-Doc reports. A timeout throws a communication exception
     * at once. A SEFAZ communication or stand-by failure first refreshes the note from e-Doc and
     * then throws. A missing handle on a normal-mode note whose referenciada is 1 tries to
     * inutilize its number. Anything else bumps the retry counter and refreshes the note. The
     * timing telemetry at the end is sent only when no branch throws.
     */
    private void trataRetornoExceptionResolve(final TspdNFCe nota, final TspdTrataRetornoEdocResolve trataRetornoResolve) {

	TspdTime time = new TspdTime();
        telemetria.SendTelemetriaPing("trataRetornoExceptionResolve","NFCE",TspdUnidadeFederativa.valueOfCodigo(nota.getChave()).toString(),"");
        
        if(trataRetornoResolve.getClasseException().equals("EspdNeverStopTimeOutException")) {

            trataRetornoTimeoutResolve(nota.getChave());

        }else if (isExceptionComunicacao(trataRetornoResolve)) {

            consultaEAtualizaNota(nota);
            trataRetornoErroComunicacaoSefazResolve(trataRetornoResolve);
            
        } else if (trataRetornoResolve.getClasseException().equals("EspdManNFCeHandleNotFoundException") 
                && !isContingenciaOffline(nota) && nota.getReferenciada().equals(1)){
            
            inutilizaNumeracaoNotaPendente(nota);
        } else {
            
            incrementarQtdRecuperacao(nota);
            consultaEAtualizaNota(nota);
        }

        telemetria.SendTelemetriaTiming("trataRetornoExceptionResolve",time.getTimeElapsed(),time.startTime(),"NFCE");
    }

    /**
     * Requests inutilization of exactly this note's number (NFIni and NFFin are both nnf) in its
     * series, for the current two-digit year and the configured CNPJ. Only a first result with
     * cStat 102 marks the row INUTILIZADA and synced. An exception reply, any other cStat, or any
     * failure, including one in the update itself, increments the retry counter instead, counting
     * toward the limit of 6 used by the selection queries.
     */
    private void inutilizaNumeracaoNotaPendente(final TspdNFCe nota) {
        try {

            TspdCaseInsensitiveHashMap parametrosInutiliza = new TspdCaseInsensitiveHashMap();

            parametrosInutiliza.put("NFIni", nota.getNnf());
            parametrosInutiliza.put("NFFin", nota.getNnf());
            parametrosInutiliza.put("serie", nota.getSerie());
            parametrosInutiliza.put("justificativa", "Inutilização automatica de NFCe");
            parametrosInutiliza.put("ano", TspdUtils.getAnoDoisDigitos());
            parametrosInutiliza.put("CNPJ", TspdConfigEdoc.getCnpj());

            TspdInutilizarNFCe inutiliza = new TspdInutilizarNFCe();

            TspdTrataRetornoEdocInutiliza retornoInutiliza = new TspdTrataRetornoEdocInutiliza(inutiliza.processa(parametrosInutiliza));

            if(retornoInutiliza.getContemExcecao()) {

                incrementarQtdRecuperacao(nota);
            } else {

                TspdRetornoEdocInutiliza retorno = retornoInutiliza.getRetornosInutiliza().get(0);

                if(retorno.getCstat().equals("102")) {

                    Session.begin();

                    try {

                        Session.getSession()
                            .createQuery("UPDATE TspdNFCe n SET n.situacao = :situacao, n.cstat = :cstat, n.situacaoedoc = :situacaoedoc, n.xmotivo = :xmotivo, n.sincronizadoedoc = :sincronizadoedoc WHERE n.chave = :chave")
                            .setParameter("situacao", TspdSituacao.INUTILIZADA)
                            .setParameter("cstat", retorno.getCstat())
                            .setParameter("situacaoedoc", TspdSituacao.INUTILIZADA)
                            .setParameter("xmotivo", retorno.getMensagem())
                            .setParameter("sincronizadoedoc", 1)
                            .setParameter("chave", nota.getChave())
                            .executeUpdate();

                        Session.commit();

                    }catch (Exception e) {

                        Session.rollback();
                        throw e;
                    }

                } else {

                    incrementarQtdRecuperacao(nota);
                }
            }
            
            
        } catch (Exception e) {
            
            TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Ocorreu um problema na inutilização de notas pendente: " + e.getMessage());
            incrementarQtdRecuperacao(nota);
        }
    }

    /**
     * Writes the in-memory count plus one; for example, a note loaded with 2 is stored as 3. The
     * value comes from the loaded object rather than a fresh read. Runs in its own transaction and
     * rethrows after a rollback.
     */
    public void incrementarQtdRecuperacao(final TspdNFCe nota) {
        Integer quantidaderecuperacao = nota.getQuantidaderecuperacao() + 1;
        
        TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Incrementando quantidade de recuparação da nota: " + nota.getChave() + " Quantidade: " + Integer.toString(quantidaderecuperacao));
        
        Session.begin();
        
        try {

            Session.getSession()
                .createQuery("UPDATE TspdNFCe n SET n.quantidaderecuperacao = :quantidaderecuperacao WHERE n.chave = :chave")
                .setParameter("quantidaderecuperacao", quantidaderecuperacao)
                .setParameter("chave",nota.getChave())
                .executeUpdate();
            
            Session.commit();
            
        } catch (Exception e) {
            
            Session.rollback();
            throw e;
        }
    }
    
    /**
     * Treats SEFAZ web-service failures and stand-by replies the same way, as communication
     * problems.
     */
    public boolean isExceptionComunicacao(final TspdTrataRetornoEdocResolve retorno) {

        return retorno.getClasseException().equals("EspdManNFCeComunicaoWebServiceSefazException") 
               || retorno.getClasseException().equals("EspdManNFCeStandByException");
    }

    /**
     * Never returns normally: it logs the SEFAZ message and throws the communication exception
     * that the batch loops recognise through erroDeComunicacao.
     */
    private void trataRetornoErroComunicacaoSefazResolve(final TspdTrataRetornoEdocResolve retorno) {

        log(TspdConstMessages.LOG_RESOLVERNFCE_ERRO_COMUNICACAO_SEFAZ, retorno.getMensagemException());
        throw new EspdNeverStopNaoHouveComunicacaoEdocException(TspdConstMessages.SINCRONIZACAO_ERRO_COMUNICACAO, className);
    }

    /**
     * Same pattern for timeouts: the key is logged under the timeout message before the
     * communication exception is thrown.
     */
    private void trataRetornoTimeoutResolve(final String chave) {

        log(TspdConstMessages.LOG_RESOLVERNFCE_TIMEOUT, chave);
        throw new EspdNeverStopNaoHouveComunicacaoEdocException(TspdConstMessages.RETORNO_EDOC_TIMEOUT, className);
    }

    /**
     * eliminar is sent as the text 'true' or 'false' under eliminarnota, and the raw e-Doc reply
     * is wrapped in TspdTrataRetornoEdocResolve for parsing.
     */
    private TspdTrataRetornoEdocResolve processaResolveNota(final String chave, final boolean eliminar) {

        TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();

        parametros.put("chavenota", chave);
        parametros.put("eliminarnota", String.valueOf(eliminar));

        TspdResolverNFCe resolve = new TspdResolverNFCe();

        String retorno = resolve.processa(parametros);

        return new TspdTrataRetornoEdocResolve(retorno);
    }

    /**
    * Resolve a nota e a consulta no e-Doc, montando um retorno de envio
    * a partir dos campos da consulta (usado quando o envio retorna cStat 202).
    */
    public TspdTrataRetornoEdocEnvio resolveNotaEConsultaEdoc(String chave) {

        TspdLog.log("TspdMonitoraEdoc", "Iniciando fluxo de resolver e consultar a NFC-e " + chave + " que retornou cStat 202", Level.INFO);

        // The resolve reply is discarded; only the query below decides the result.
        processaResolveNota(chave, false);

        String delimitadorCampo = TspdConfigNeverStop.getDelimitadorCampo();

        // Requests six fields in a fixed order so that the rebuilt line below can be parsed as a
        // send reply.
        TspdCaseInsensitiveHashMap parametros = preparaConsultaEdoc(chave, "codnf,chave,cstat,motivo,nprotenvio,dtautorizacao");

        String retorno = new TspdConsultarNFCe().processa(parametros);

        TspdLog.log("TspdMonitoraEdoc", Level.INFO, String.format("Retorno da consulta da nota com chave %s, Retorno: %s", chave, retorno));

        // The -1 limit keeps trailing empty fields, so blank values at the end still count. A
        // reply with fewer than six fields cannot be mapped and raises a parse exception.
        String[] valores = retorno.split(delimitadorCampo, -1);
    
        if(valores.length < 6){
            
            throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.ERRO_PARSEAR_CONSULTA_EXCEPTION,"TspdMonitoraEdoc", retorno);
        }
    
        // Keeps only the first six fields and ends them with the configured line delimiter. A
        // seven-field reply, for example, loses its last field, so the converted text holds
        // exactly one record.
        String retornoConsultarConvertido = valores[0] + delimitadorCampo +
                                            valores[1] + delimitadorCampo +
                                            valores[2] + delimitadorCampo +
                                            valores[3] + delimitadorCampo +
                                            valores[4] + delimitadorCampo +
                                            valores[5] +
                                            TspdConfigNeverStop.getDelimitadorLinha();
    
        return new TspdTrataRetornoEdocEnvio(retornoConsultarConvertido);
    }

    /**
     * Posts the note to e-Doc. When the first send result has cStat 202, the reply is replaced by
     * the resolve-and-query result for the key e-Doc returned before the usual handling runs. HTTP
     * request failures mark e-Doc offline and escape as a communication exception; every other
     * exception is only logged, so the caller commits and moves on.
     */
    private void enviarNFCeThreadMonitoramento(final TspdNFCe nota) {

        try {

            TspdTrataRetornoEdocEnvio trataRetornoEnvia = processaEnvia(createParamsEnvio(nota));

            // cStat 202: resolve a nota e usa o retorno da consulta no lugar do retorno do envio
            if (!trataRetornoEnvia.getRetornosEnvio().isEmpty() && 
                ((TspdRetornoEdocEnvio)trataRetornoEnvia.getRetornosEnvio().get(0)).getcStat().equals("202")) {
                
                trataRetornoEnvia = resolveNotaEConsultaEdoc(((TspdRetornoEdocEnvio)trataRetornoEnvia.getRetornosEnvio().get(0)).getChaveNota());
            }

            trataRespostaEnvia(nota, trataRetornoEnvia);
            
        } catch (EspdNeverStopRequestHTTPException e) {
            
            tratarExcecaoEnvio(e);

        } catch (Exception e) {
            
            log(TspdConstMessages.LOG_MONITORAEDOC_ERRO, e.getMessage());
        }
    }
    
    /**
     * Marks e-Doc offline before throwing, which makes run skip the whole cycle sequence on later
     * passes for as long as the flag stays false.
     */
    private void tratarExcecaoEnvio(final Exception e){

        TspdConfigEdoc.setEdocOnline(false);
        log(TspdConstMessages.LOG_MONITORAEDOC_ERRO_CONEXAO_EDOC, e.getMessage());
        throw new EspdNeverStopNaoHouveComunicacaoEdocException(TspdConstMessages.SINCRONIZACAO_ERRO_COMUNICACAO, "TspdMonitoraEdoc");
    }

    private void trataRespostaEnvia(final TspdNFCe nota, final TspdTrataRetornoEdocEnvio resposta) {

        if (!resposta.getContemExcecao())
            trataRespostaSemExcecao(resposta);
        else
            trataRespostaComExcecaoEnvia(nota, resposta);
    }

    /**
     * Schema failures are recorded only for offline-contingency notes; a normal-mode note with a
     * schema failure is left as it is. For duplicate-note exceptions, e-Doc's state is copied when
     * the local note is PENDENTE or isMesmaNota finds matching emission dates; otherwise the note
     * is marked EXCEPTION. Any other exception also leads to a query and update.
     */
    private void trataRespostaComExcecaoEnvia(final TspdNFCe nota, final TspdTrataRetornoEdocEnvio resposta) {

        log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, resposta.getRetornoOriginalManager());

        if (TspdEnviarNFCe.isFalhaDeEsquema(resposta)) {

            if (isContingenciaOffline(nota))
                marcarNotaComoException(nota, resposta);

        } else if (TspdUtils.isExceptionDuplicidadeDeNota(resposta.getClasseException())) {

            if (nota.getSituacao().equals(TspdSituacao.PENDENTE) 
                || isMesmaNota(nota))
                consultaEAtualizaNota(nota);
            else
                marcarNotaComoException(nota, resposta);

        } else {
            
            consultaEAtualizaNota(nota);
        }
    }

    /**
     * Upper-cases the entry mode before comparing, so any casing of the offline-contingency value
     * matches.
     */
    private boolean isContingenciaOffline(final TspdNFCe nota) {

        return nota.getModoentrada().toUpperCase().equals("CONTINGENCIAOFFLINE");
    }

    /**
     * Compares the local emission date with the one e-Doc holds for the key. Inside a fixed
     * reference window, only the year and day of year must agree; outside it, the two Date values
     * must be exactly equal. Any failure, including an e-Doc date that cannot be parsed, is logged
     * and counts as a different note.
     */
    private boolean isMesmaNota(final TspdNFCe nota) {

        TspdRetornoEdocConsulta consulta = consultarNotaEdoc(nota);

        log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, consulta.getDtEmissao());

        try {

            Date edocDate = edocDateToDate(consulta.getDtEmissao());
            Date refDateStart = new GregorianCalendar(2018, 04, 01).getTime();
            Date refDateEnd = new GregorianCalendar(2018, 04, 31).getTime();
            
            // Both ends of the window are exclusive, because after and before are strict
            // comparisons.
            if(nota.getDtemissao().after(refDateStart) && nota.getDtemissao().before(refDateEnd)){

                Calendar notaCal = Calendar.getInstance();
                Calendar edocCal = Calendar.getInstance();

                notaCal.setTime(nota.getDtemissao());
                edocCal.setTime(edocDate);

                // Ignores the time of day: two timestamps hours apart on the same calendar day
                // match.
                boolean sameDay = notaCal.get(Calendar.YEAR) == edocCal.get(Calendar.YEAR) &&
                                notaCal.get(Calendar.DAY_OF_YEAR) == edocCal.get(Calendar.DAY_OF_YEAR);

                return sameDay;

            } else {

                return edocDate.equals(nota.getDtemissao());
            }

        } catch (Exception e) {

            log(TspdConstMessages.LOG_DATAEDOC_INVALIDA, e.getMessage());
            return false;
        }
    }

    /**
     * Parses the e-Doc date by fixed character positions, ignoring the separators. A 19-character
     * value takes the day from 0-2, month 3-5, four-digit year 6-10, hour 11-13, minute 14-16 and
     * second 17-19. A 17-character value uses a two-digit year at 6-8, with hour, minute and
     * second at 9-11, 12-14 and 15-17. The parts are reassembled as year-month-day
     * hour:minute:second for TspdUtils.formatDateTime. Any other length returns null, and a null
     * input or parse failure becomes EspdNeverStopDataEmissaoEdocInvalidaException.
     */
    public static Date edocDateToDate(final String data) {

        String dia = "", mes = "", ano = "",
               hora = "", minuto = "", segundo = "";
        Date dateFormatted = null;
        
        
        try {
        
            if (data.length() == 19) {

                dia = data.substring(0, 2);
                mes = data.substring(3, 5);
                ano = data.substring(6, 10);
                hora = data.substring(11, 13);
                minuto = data.substring(14, 16);
                segundo = data.substring(17, 19);
                dateFormatted = TspdUtils.formatDateTime("yyyy-MM-dd HH:mm:ss", String.format("%s-%s-%s %s:%s:%s", ano, mes, dia, hora, minuto, segundo));

            } else if (data.length() == 17) {

                dia = data.substring(0, 2);
                mes = data.substring(3, 5);
                ano = data.substring(6, 8);
                hora = data.substring(9, 11);
                minuto = data.substring(12, 14);
                segundo = data.substring(15, 17);
                dateFormatted = TspdUtils.formatDateTime("yy-MM-dd HH:mm:ss", String.format("%s-%s-%s %s:%s:%s", ano, mes, dia, hora, minuto, segundo));
            }

            // Logs the reassembled text even when the length matched neither layout; in that case
            // every part is empty.
            log(TspdConstMessages.LOG_DATAEDOC_FORMATADA, String.format("%s-%s-%s %s:%s:%s", ano, mes, dia, hora, minuto, segundo));

            return dateFormatted;

        } catch (Exception e) {
            
            throw new EspdNeverStopDataEmissaoEdocInvalidaException(TspdConstMessages.LOG_MONITORAEDOC_ERRO_DATAEMISSAO_EDOC_INVALIDA, className, data);
        }
    }

    /**
     * Stores the e-Doc exception message as xmotivo and sets situacao and situacaoedoc to
     * EXCEPTION, pendenciaresolvida to 1 and sincronizadoedoc to 1. Together these keep the note
     * out of every query here that requires a null pendenciaresolvida or sincronizadoedoc 0.
     */
    public void marcarNotaComoException(final TspdNFCe nota, final TspdTrataRetornoEdocEnvio resposta) {
        
        Session.begin();
        
        try {

            Session.getSession()
                .createQuery("UPDATE TspdNFCe n SET n.situacao = :situacao, n.pendenciaresolvida = :pendenciaresolvida, n.situacaoedoc = :situacaoedoc, n.xmotivo = :xmotivo, n.sincronizadoedoc = :sincronizadoedoc WHERE n.chave = :chave")
                .setParameter("situacao", TspdSituacao.EXCEPTION)
                .setParameter("pendenciaresolvida", 1)
                .setParameter("situacaoedoc", TspdSituacao.EXCEPTION)
                .setParameter("xmotivo", resposta.getMensagemException())
                .setParameter("sincronizadoedoc", 1)
                .setParameter("chave",nota.getChave())
                .executeUpdate();
            
            Session.commit();
            
        } catch (Exception e) {
            
            Session.rollback();
            throw e;
        }
    }

    /**
     * Only the first send result is passed to TspdEnviarNFCe.sincronizaNotaComRespostaDoEdoc; the
     * full original reply is logged afterwards.
     */
    private void trataRespostaSemExcecao(final TspdTrataRetornoEdocEnvio resposta) {

        TspdRetornoEdocEnvio retorno = resposta.getRetornosEnvio().get(0);

        TspdEnviarNFCe.sincronizaNotaComRespostaDoEdoc(retorno);

        log(TspdConstMessages.LOG_MONITORAEDOC_RESPOSTA, resposta.getRetornoOriginalManager());
    }

    /**
     * Reaching the line after doRequestPost means the HTTP call returned, so the cached online
     * flag is set true whatever the reply contains.
     */
    private TspdTrataRetornoEdocEnvio processaEnvia(Map<String, String> request) {

        TspdTrataRetornoEdocEnvio respostaEnvio = new TspdTrataRetornoEdocEnvio(TspdRequisicaoHTTP.doRequestPost("envia", request));
        
        TspdConfigEdoc.setEdocOnline(true);
        
        return respostaEnvio;
    }

    /**
     * Thread.sleep takes milliseconds, so the configured value is a wait in milliseconds. An
     * interrupt ends the sleep with InterruptedException, which run treats as the end of
     * monitoring.
     */
    protected void espera() throws InterruptedException {

        int tempoEsperaSincronia = TspdConfigNeverStop.getTempoEsperaSincronia();

        log(TspdConstMessages.LOG_MONITORAEDOC_AGUARDANDO, tempoEsperaSincronia);

        sleep(tempoEsperaSincronia);
    }

    /**
     * Queries e-Doc for the note's key and copies cstat, motivo and situacao into both the row and
     * the in-memory object. Throws EspdNeverStopNotaNaoEncontradaNoEdocException when e-Doc has no
     * record, leaving the row unchanged.
     */
    public static void consultaEAtualizaNota(final TspdNFCe nota) {

        log(TspdConstMessages.LOG_CONSULTARNFCE_E_ATUALIZAR_SITUACAO, nota.getChave());

        TspdRetornoEdocConsulta consulta = consultarNotaEdoc(nota);

        nota.setSituacao(consulta.getSituacao());

        atualizaNotaConsultadaNeverstop(nota, consulta);

        log(TspdConstMessages.LOG_CONSULTARNFCE_FINALIZANDO_ATUALIZACAO_SITUACAO, nota.getChave(), nota.getSituacao());
    }
    
    /**
     * Writes e-Doc's cstat and motivo, puts its situacao into both situacao and situacaoedoc, and
     * marks the row synced, matching rows by the key from the e-Doc reply. When the note's loaded
     * situacaoedoc is CANCELADA, the scheduled-cancellation flag is cleared in the same update.
     */
    private static void atualizaNotaConsultadaNeverstop(final TspdNFCe nota, final TspdRetornoEdocConsulta consulta) {
        
        TspdLog.log("TspdMonitoraEdoc", Level.INFO, String.format("Atualizando nota consultada %s com situação %s", nota.getChave(), consulta.getSituacao()));

	telemetria.SendTelemetriaPing("atualizaNotaConsultadaNeverstop","NFCE", TspdUnidadeFederativa.valueOfCodigo(nota.getChave()).toString(),"");

        final String QUERY = "UPDATE TspdNFCe n SET n.cstat = :cstat, n.xmotivo = :xmotivo, n.situacao = :situacao, n.situacaoedoc = :situacaoedoc, n.sincronizadoedoc = :sincronizadoedoc WHERE n.chave = :chave";
        
        String query = QUERY;
        boolean cancelada = nota.getSituacaoedoc() != null && nota.getSituacaoedoc().equals(TspdSituacao.CANCELADA);
        
        if(cancelada) {
            
            // Splices the extra assignment in front of WHERE. The matching parameter is bound only
            // in this case, because Hibernate reports an error for a named parameter that does not
            // appear in the query.
            query = QUERY.replace("WHERE", ", n.cancelamentoagendado = :cancelamentoagendado WHERE");
        }

        Session.begin();
        
        try {

            Query update = Session.getSession().createQuery(query)
                .setParameter("cstat", consulta.getCstat())
                .setParameter("xmotivo", consulta.getMotivo())
                .setParameter("situacao", consulta.getSituacao())
                .setParameter("situacaoedoc", consulta.getSituacao())
                .setParameter("sincronizadoedoc", 1)
                .setParameter("chave", consulta.getChave());
            
            if (cancelada) {

                update.setParameter("cancelamentoagendado", 0);
            }
            
            update.executeUpdate();
            
            // The in-memory note is updated only after executeUpdate succeeds, so callers such as
            // setPendenciaResolvida see the new situacaoedoc.
            nota.setSincronizadoedoc(1);
            nota.setCstat(consulta.getCstat());
            nota.setXmotivo(consulta.getMotivo());
            nota.setSituacao(consulta.getSituacao());
            nota.setSituacaoedoc(consulta.getSituacao());
            
            Session.commit();
            
        } catch (Exception e) {
            
            Session.rollback();
            throw e;
        }
    }

    /**
     * Asks for the default field list and turns the not-found marker into
     * EspdNeverStopNotaNaoEncontradaNoEdocException, which consultaEResolveNotasPendentes commits
     * instead of rolling back.
     */
    private static TspdRetornoEdocConsulta consultarNotaEdoc(final TspdNFCe nota) {
        
        TspdCaseInsensitiveHashMap parametros = preparaConsultaEdoc(nota.getChave(), "");

        String retorno = new TspdConsultarNFCe().processa(parametros);

        if (isNenhumRegistro(retorno)) {
            
            throw new EspdNeverStopNotaNaoEncontradaNoEdocException(TspdConstMessages.LOG_MONITORAEDOC_ERRO_NOTA_REMOVIDA, className, nota.getChave());
        }

        TspdRetornoEdocConsulta consulta = new TspdRetornoEdocConsulta(retorno);

        log(TspdConstMessages.LOG_CONSULTARNFCE_NOTA_ENCONTRADA, consulta.getChave(), consulta.getSituacao());
        
        return consulta;
    }

    /**
     * Lower-cases the reply before a substring match, so the marker is found in any casing and at
     * any position.
     */
    public static boolean isNenhumRegistro(String retorno) {

        return retorno.toLowerCase().contains("nenhum registro encontrado");
    }

    /**
     * Builds a one-row query: preparaConsultaEdoc(k, "") gives campos = CAMPOS_CONSULTA, filtro =
     * "chave=" followed by k, and limite = "1". A non-empty campos is passed through unchanged.
     */
    public static TspdCaseInsensitiveHashMap preparaConsultaEdoc(String chave, String campos) {

        TspdLog.log("TspdMonitoraEdoc", Level.INFO, "Preparando consulta da nota com chave: " + chave);
        
        TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();

        if (campos.isEmpty()) {
            
            parametros.put("campos", TspdMonitoraEdoc.CAMPOS_CONSULTA);

        } else {
            
            parametros.put("campos", campos);
        }

        parametros.put("filtro", String.format("chave=%s", chave));
        parametros.put("limite", "1");
        
        return parametros;
    }

    public final boolean isMonitoramentoAtivo() {
        return monitoramentoAtivo;
    }

    /**
     * Starts the thread when monitoring is switched on and the thread is not alive; otherwise it
     * interrupts the thread. An interrupt during espera leaves executandoThread true, which ends
     * the run loop.
     */
    public final void setMonitoramentoAtivo(boolean monitoramentoAtivo) {

        this.monitoramentoAtivo = monitoramentoAtivo;

        if (monitoramentoAtivo && !isAlive()) {
            
            this.start();

        } else {
            
            this.interrupt();
        }
    }

    /**
     * Selects up to 100 unsynced notes in AUTORIZADA, PENDENTE or CANCELADA, together with the XML
     * needed to resend them.
     */
    @SuppressWarnings("unchecked")
    private List<TspdNFCe> getNFCesNaoSincronizadas() {
        
        Session.begin();
        
	try {

            Criteria criteria = Session.getSession().createCriteria(TspdNFCe.class);
            // Ascending order on the mode text puts 'CONTINGENCIAOFFLINE' before 'NORMAL', so
            // offline-contingency notes take the first places in a full batch.
            criteria.add(Restrictions.eq("sincronizadoedoc", new Integer(0)))
                    .add(Restrictions.in("situacao", new TspdSituacao[] { TspdSituacao.AUTORIZADA, TspdSituacao.PENDENTE, TspdSituacao.CANCELADA }))
                    .addOrder(Order.asc("modoentrada"))
                    .setMaxResults(100);

            ProjectionList projecao = Projections.projectionList();
                projecao.add(Projections.property("chave"),                 "chave");
                projecao.add(Projections.property("xmlTagManager"), "xmlTagManager");
                projecao.add(Projections.property("xmlenvio"),           "xmlenvio");
                projecao.add(Projections.property("situacao"),             "situacao");
                projecao.add(Projections.property("situacaoedoc"),     "situacaoedoc");
                projecao.add(Projections.property("modoentrada"),       "modoentrada");
                projecao.add(Projections.property("dtemissao"),           "dtemissao");
                projecao.add(Projections.property("dtcadastro"),         "dtcadastro");
                projecao.add(Projections.property("serie"),                   "serie");
                projecao.add(Projections.property("nnf"),                       "nnf");
                projecao.add(Projections.property("ambiente"),              "ambiente");
                projecao.add(Projections.property("digestvalue"),        "digestvalue");

            criteria.setProjection(projecao);
    
            criteria.setResultTransformer(Transformers.aliasToBean(TspdNFCe.class));

            List<TspdNFCe> nfcesNaoSincronizadas = criteria.list();

            Session.commit();
            
            return nfcesNaoSincronizadas;
            
        } catch (Exception e) {
            
            Session.rollback();
            throw new EspdNeverStopPersistenceException(TspdConstMessages.ENVIARNFCE_ERRO_CONSULTA, className, e.getMessage());
	}
    }
}
