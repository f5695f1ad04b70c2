/*
 * Cancels an electronic consumer invoice identified by the ChaveNota parameter. It either posts
 * the request to the Edoc service or marks the local TspdNFCe row as cancelled with a scheduled
 * flag; the second path is taken when Edoc is offline, when the note is not yet synchronized, or
 * when the HTTP call fails. processa hands keys that are not NFC-e keys to TspdCancelarCFeSat. For
 * NFC-e, input is validated and defaulted in place in the parameter map, the local situation is
 * checked, and only then is cancela or agendaCancelamento chosen. Edoc status codes decide whether
 * the local row becomes CANCELADA or stays AUTORIZADA, and each database change runs in its own
 * Session.begin/commit block that rolls back and rethrows on failure.
 */
package br.zalbetix.core;

import br.zalbetix.comunicacao.TspdRequisicaoHTTP;
import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoCancelarException;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.exceptions.EspdNeverStopNFCeSituacaoNaoPodeCancelarException;
import br.zalbetix.exceptions.EspdNeverStopNotaNaoEncontradaException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.io.TspdTrataRetornoEdocCancela;
import br.zalbetix.persistence.Session;
import br.zalbetix.persistence.TspdNFCe;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdSituacao;
import br.zalbetix.types.TspdTipoAutor;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUnidadeFederativa;
import br.zalbetix.utils.TspdUtils;

import org.apache.log4j.Level;

public class TspdCancelarNFCe implements TspdAtividade {

    /**
     * Simple class name, used as the log source and as the origin passed to most exceptions.
     */
    private final String className = getClass().getSimpleName();

    @Override
    public final String processa(TspdCaseInsensitiveHashMap parametros) {
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_IDENTIFICANDO_TIPO_CANCELAMENTO);

        // Only keys accepted by TspdUtils.isChaveNFCe take the NFC-e path; every other key is
        // handed, with the same map, to the CF-e SAT canceller.
        if (TspdUtils.isChaveNFCe(parametros.get("ChaveNota"))) {
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_INICIANDO);
            return processaCancelamentoNFCe(parametros);
        }
        else{
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_INICIANDO_CANCELAMENTO_CFE);
            return new TspdCancelarCFeSat().processa(parametros);
        }
    }

    /**
     * Order matters: verificaEntrada writes dhEvento and fuso into the map before the CNPJ and
     * situation checks, and also orgao, VersaoAplicativo and autor for substitution. The same map
     * later goes to the POST or the scheduling update with those defaults set. A failed check
     * propagates as an exception rather than as a result string.
     */
    public String processaCancelamentoNFCe(TspdCaseInsensitiveHashMap parametros) {
        verificaEntrada(parametros);
        TspdUtils.verificaCnpjEntradaCancelamento(parametros);

        verificaSituacaoParaCancelar(parametros);

        // The online flag is shared state; cancela switches it off when an HTTP request fails, so
        // later calls that find it off take the scheduling branch directly.
        if (TspdConfigEdoc.isEdocOnline()) {
            return cancela(parametros);
        } else {
            return agendaCancelamento(parametros);
        }
    }

    /**
     * Records a pending cancellation locally without contacting Edoc. It answers with the same
     * fixed text whether it writes the row now or finds it already scheduled. The note is loaded
     * before the transaction begins, and each UPDATE is keyed by the stored chave rather than by
     * the input value.
     */
    private String agendaCancelamento(TspdCaseInsensitiveHashMap parametros) {
        TspdNFCe notaNeverstopDB = TspdUtils.getNotaNeverstopDB(parametros.get("chavenota"));

        Session.begin();
        try {
            // Repeated scheduling is a no-op: a row whose cancelamentoagendado is already 1 is
            // left unchanged, and the open transaction is committed before returning.
            if (notaNeverstopDB.getCancelamentoagendado() == 1) {
                TspdLog.log(className, Level.INFO, "Cancelamento já tinha sido agendado para a NFC-e com chave: " + parametros.get("chavenota"));
                Session.commit();
                return "000000000000000,000,Cancelamento agendado pelo Neverstop.";
            }

            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_INICIANDO_AGENDAMENTO, parametros.get("chavenota"));

            String chaveReferenciada = "";
            if (parametros.containsKey("ChaveNotaReferenciada"))
                chaveReferenciada = parametros.get("ChaveNotaReferenciada").toString();

            // An absent or empty ChaveNotaReferenciada selects the plain update; any other value
            // selects the substitution update, which also persists the órgão, application version
            // and author.
            if(chaveReferenciada.isEmpty()) {
                TspdLog.log(className, Level.INFO, "Agendando cancelamento de NFC-e no modo normal");

                Session.getSession()
                        .createQuery("UPDATE TspdNFCe n SET n.situacao = :situacao, "
                                + "n.justificativacancelamento = :justificativacancelamento, "
                                + "n.cancelamentoagendado = :cancelamentoagendado " +
                                "WHERE n.chave = :chave")
                        .setParameter("situacao", TspdSituacao.CANCELADA)
                        .setParameter("justificativacancelamento", parametros.get("justificativa"))
                        .setParameter("cancelamentoagendado", 1)
                        .setParameter("chave", notaNeverstopDB.getChave())
                        .executeUpdate();

            } else {
                TspdLog.log(className, Level.INFO, "Agendando cancelamento de NFC-e por substituição");
                String queryUpdate = "UPDATE TspdNFCe n SET n.situacao = :situacao, " +
                        "n.justificativacancelamento = :justificativacancelamento, " +
                        "n.cancelamentoagendado = :cancelamentoagendado, " +
                        " ChaveNotaReferenciada = :ChaveNotaReferenciada," +
                        " Orgao = :orgao," +
                        " versaoaplicativo = :versaoaplicativo," +
                        " Autor = :autor " +
                        "WHERE n.chave = :chave";

                // verificaEntrada has already placed these values in the map, so the handlers
                // return what is stored; handleAutor also writes its value back again.
                String orgao = handleOrgao(parametros);
                String versao = handleVersao(parametros);
                String autor = handleAutor(parametros);

                Session.getSession()
                        .createQuery(queryUpdate)
                        .setParameter("situacao", TspdSituacao.CANCELADA)
                        .setParameter("justificativacancelamento", parametros.get("justificativa"))
                        .setParameter("cancelamentoagendado", 1)
                        .setParameter("ChaveNotaReferenciada", chaveReferenciada)
                        .setParameter("orgao", orgao)
                        .setParameter("versaoaplicativo", versao)
                        .setParameter("autor", autor)
                        .setParameter("chave", notaNeverstopDB.getChave())
                        .executeUpdate();
            }
            Session.commit();
        } catch (Exception e) {
            Session.rollback();
            throw e;
        }

        return "000000000000000,000,Cancelamento agendado pelo Neverstop.";
    }

    private void verificaSituacaoParaCancelar(TspdCaseInsensitiveHashMap parametros) {
        TspdNFCe notaNeverstopDB = TspdUtils.getNotaNeverstopDB(parametros.get("chavenota"));

        Session.begin();
        try {
            // Cancellation is allowed for an AUTORIZADA note or for one already scheduled. For
            // example, cancelamentoagendado 1 with situacao CANCELADA and situacaoedoc null
            // passes, so a scheduled cancel can later be sent to Edoc. CANCELADA with
            // cancelamentoagendado 0 is rejected.
            if (notaNeverstopDB.getSituacao() != TspdSituacao.AUTORIZADA
                    && !situacaoCancelamentoAgendado(notaNeverstopDB)) {
                throw new EspdNeverStopNFCeSituacaoNaoPodeCancelarException(TspdConstMessages.ERRO_NOTA_SITUACAO_NAO_PODE_CANCELAR, className, parametros.get("chavenota"));
            }
            Session.commit();
        } catch (Exception e) {
            Session.rollback();
            throw e;
        }
    }

    /**
     * True only when all three conditions hold; a null situacaoedoc is treated like AUTORIZADA, so
     * a scheduled cancel that Edoc has not recorded still qualifies.
     */
    private boolean situacaoCancelamentoAgendado(TspdNFCe notaNeverstopDB) {
        return notaNeverstopDB.getCancelamentoagendado() == 1 &&
                notaNeverstopDB.getSituacao() == TspdSituacao.CANCELADA &&
                (notaNeverstopDB.getSituacaoedoc() == TspdSituacao.AUTORIZADA || notaNeverstopDB.getSituacaoedoc() == null);
    }

    /**
     * Serves as the fallback when the cancel response carries an exception. It queries Edoc
     * through TspdConsultarNFCe for one record by chave, requesting nprotcanc, cstat and motivo.
     * The raw reply is returned only when its status shows the note cancelled; otherwise an
     * exception is thrown.
     */
    public String consultarNotaEdoc(String chave) {

        try {
            TspdLog.log(className, Level.INFO, "Consultando a nota no Edoc para identificar sua situação, chave: " + chave);

            TspdCaseInsensitiveHashMap parametros = new TspdCaseInsensitiveHashMap();
            parametros.put("filtro", String.format("chave=%s", chave));
            parametros.put("limite", "1");
            parametros.put("campos", "nprotcanc,cstat,motivo");

            TspdConsultarNFCe consultarNFCe = new TspdConsultarNFCe();
            String retorno = consultarNFCe.processa(parametros);
            
            TspdLog.log(className, Level.INFO, "Retorno da consulta: " + retorno);

            if(retorno.toLowerCase().contains("nenhum registro encontrado")){
                throw new EspdNeverStopNotaNaoEncontradaException(TspdConstMessages.EXCEPTION_NOTA_NAO_ENCONTRADA, className, chave);
            }

            // The -1 limit keeps trailing empty fields. campos[1], the second field, is compared
            // against the codes matched by isEventoRegistradoEVinculado and
            // isCancelamentoNfeHomologado. A reply holding a single field fails at campos[1] and
            // ends in the generic catch below as a parse error.
            String[] campos = retorno.split(TspdConfigNeverStop.getDelimitadorCampo(), -1);

            if(!campos[1].equals("135") && !campos[1].equals("101")) {
                throw new EspdNeverStopErroAoCancelarException("Nota não foi cancelada: " + retorno, className); 
            }

            return retorno;
        } catch (EspdNeverStopErroAoCancelarException ex) {
            throw ex;
        } catch (EspdNeverStopNotaNaoEncontradaException ex) {
            throw ex;
        } catch (Exception ex) {
            TspdLog.log(className, Level.INFO, "Exceção ao consultar a nota após o cancelamento: " + ex.getMessage());
            throw new EspdNeverStopErroAoParsearRetornoException("Nota não foi cancelada: " + ex.getMessage(), className);
        }
    }

    /**
     * Reads only the first entry of the parsed reply. A code matched by any of the four
     * cancellation helpers, such as 573, marks the local note cancelled. The code matched by
     * isAutorizacaoMaisDe24Horas keeps it authorized and stores the whole result text as xmotivo.
     * Any other code leaves the row untouched, and the result text is returned in every case.
     */
    private String trataRespostaCancelamentoSemExcecao(TspdCaseInsensitiveHashMap parametros, TspdTrataRetornoEdocCancela retornoEdocCancela, String chaveReferenciada) {

        String resultado = retornoEdocCancela.getRetornosCancela().get(0).toString();
        String cStat = retornoEdocCancela.getRetornosCancela().get(0).getCodigo();
        String xMotivo = retornoEdocCancela.getRetornosCancela().get(0).getMensagem();

        if (isEventoRegistradoEVinculado(cStat) || isEventoRegistradoNaoVinculado(cStat) || isDuplicidadeDeEvento(cStat) || isCancelamentoNfeHomologado(cStat)) {
            atualizaNFCeComoCanceladaNoNeverstop(parametros.get("chavenota"), xMotivo, retornoEdocCancela.getRetornosCancela().get(0).getCodigo(), parametros.get("justificativa"), chaveReferenciada);
        } else if (isAutorizacaoMaisDe24Horas(cStat)) {
            atualizaNFCeComoAutorizadaNeverstop(parametros.get("chavenota"), resultado);
        }
        
        return resultado;
    }

    /**
     * Sends the cancellation only for notes already synchronized with Edoc and schedules the rest.
     * Exceptions become result strings through TspdExceptionOutputConverter instead of
     * propagating. The one exception is an HTTP request failure, which switches Edoc offline and
     * schedules the cancel.
     */
    private String cancela(TspdCaseInsensitiveHashMap parametros) {
        try {
            String resultado = "";
            if (isNotaSincronizadaEdoc(parametros)) {
                String chaveReferenciada = "";
                if (parametros.containsKey("ChaveNotaReferenciada")) {
                    chaveReferenciada = parametros.get("ChaveNotaReferenciada").toString();
                    TspdLog.log(className, Level.INFO, "Chave nota referenciada para cancelamento por substituição: " + chaveReferenciada);
                }

                TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_ENVIANDO_REQUISICAO);
                // The whole parameter map, including the defaults added during validation, is
                // posted to the cancela operation.
                TspdTrataRetornoEdocCancela retornoEdocCancela = new TspdTrataRetornoEdocCancela(TspdRequisicaoHTTP.doRequestPost("cancela", parametros));
                if(retornoEdocCancela.getContemExcecao()) {
                    String retornoOriginalManager = retornoEdocCancela.getRetornoOriginalManager();
                    TspdLog.log(className, Level.INFO, "Retorno do cancelamento com exceção: " + retornoOriginalManager);

                    // When Edoc answers with an exception, the real state is checked by query and
                    // that reply is parsed again as a cancel response. A query showing no
                    // cancellation throws, and the catch below turns that into output text.
                    resultado = consultarNotaEdoc(parametros.get("ChaveNota").toString());

                    retornoEdocCancela = new TspdTrataRetornoEdocCancela(resultado);

                    // A reply that still contains exception text is returned as it is, without
                    // changing the local row.
                    if (!resultado.toLowerCase().contains("exception"))
                        resultado = trataRespostaCancelamentoSemExcecao(parametros, retornoEdocCancela, chaveReferenciada);
                } else {
                    resultado = trataRespostaCancelamentoSemExcecao(parametros, retornoEdocCancela, chaveReferenciada);
                }
                TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_RESULTADO, resultado);

                return resultado;
            } else {
                resultado = agendaCancelamento(parametros);
                return resultado;
            }
        } catch (Exception ex) {
            // Only request-level HTTP failures fall back to scheduling; an exception thrown by
            // agendaCancelamento itself is not caught here and leaves this method.
            if (ex instanceof EspdNeverStopRequestHTTPException) {
                TspdConfigEdoc.setEdocOnline(false);
                return agendaCancelamento(parametros);
            } else {
                return TspdExceptionOutputConverter.convert(ex);
            }
        }
    }

    private boolean isNotaSincronizadaEdoc(TspdCaseInsensitiveHashMap parametros) {
        // getSincronizadoedoc is compared with equals(1), so only the value 1 counts as
        // synchronized.
        return TspdUtils.getNotaNeverstopDB(parametros.get("chavenota")).getSincronizadoedoc().equals(1);
    }

    private boolean isDuplicidadeDeEvento(String cStat) {
        return cStat.equals("573");
    }

    private boolean isEventoRegistradoNaoVinculado(String cStat) {
        return cStat.equals("136");
    }

    private boolean isEventoRegistradoEVinculado(String cStat) {
        return cStat.equals("135");
    }

    private boolean isCancelamentoNfeHomologado(String cStat) {
        return cStat.equals("101");
    }

    private boolean isAutorizacaoMaisDe24Horas(String cStat) {
        return cStat.equals("501");
    }

    /**
     * Sets both the local and the Edoc situation to CANCELADA and stores the status code, trimmed
     * reason, justification and referenced key. Resetting cancelamentoagendado to 0 marks the
     * scheduled cancel as done, so verificaSituacaoParaCancelar rejects any further attempt on
     * this note.
     */
    private void atualizaNFCeComoCanceladaNoNeverstop(String chavenota, String motivo, String cStat, String justificativa, String chaveReferenciada) {
        TspdNFCe notaNeverstopDB = TspdUtils.getNotaNeverstopDB(chavenota);

        Session.begin();
        try {
            TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_ATUALIZANDO_NFCE_CANCELADA, notaNeverstopDB.getChave());
            notaNeverstopDB.setSituacao(TspdSituacao.CANCELADA);
            notaNeverstopDB.setSituacaoedoc(TspdSituacao.CANCELADA);
            notaNeverstopDB.setCstat(cStat);
            notaNeverstopDB.setXmotivo(motivo.trim());
            notaNeverstopDB.setJustificativaCancelamento(justificativa);
            notaNeverstopDB.setCancelamentoagendado(0);
            notaNeverstopDB.setChaveNotaReferenciada(chaveReferenciada);
            Session.update(notaNeverstopDB);

            Session.commit();
        } catch (Exception e) {
            Session.rollback();
            throw e;
        }
    }

    /**
     * Handles the code matched by isAutorizacaoMaisDe24Horas. It clears the scheduled flag and
     * restores AUTORIZADA in both situation fields, so verificaSituacaoParaCancelar will accept
     * the note again on a later request.
     */
    private void atualizaNFCeComoAutorizadaNeverstop(String chavenota, String motivo) {
        TspdNFCe notaNeverstopDB = TspdUtils.getNotaNeverstopDB(chavenota);

        Session.begin();
        try {
            TspdLog.log(className, Level.INFO, "Atualizando dados na nota: " + chavenota + " porém mantendo como AUTORIZADA pois não foi possível realizar o cancelamento: " + motivo);
            notaNeverstopDB.setSituacao(TspdSituacao.AUTORIZADA);
            notaNeverstopDB.setSituacaoedoc(TspdSituacao.AUTORIZADA);
            notaNeverstopDB.setXmotivo(motivo.trim());
            notaNeverstopDB.setCancelamentoagendado(0);
            Session.update(notaNeverstopDB);
            Session.commit();
        } catch (Exception e) {
            Session.rollback();
            throw e;
        }
    }

    /**
     * Método para verificar os parâmetros necessários para enviar para o Manager e cancelamento de NFE.
     * @param parametros não deve ser nulo.
     */
    private void verificaEntrada(TspdCaseInsensitiveHashMap parametros) {
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_VERIFICANDO_ENTRADA);

        checkParam(parametros, "chavenota", TspdConstMessages.CANCELARNFCE_CHAVENOTA_NAOENCONTRADA);
        checkParam(parametros, "justificativa", TspdConstMessages.CANCELARNFCE_JUSTIFICATIVA_NAOENCONTRADA);
        // Optional values are written into the same map, so later steps see dhEvento and fuso set
        // even when they were absent from the input.
        handleOptionalParams(parametros);

        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_CHAVENOTA, parametros.get("chavenota"));
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_JUSTIFICATIVA, parametros.get("justificativa"));
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_DHEVENTO, parametros.get("dhEvento"));
        TspdLog.log(className, Level.INFO, TspdConstMessages.LOG_CANCELARNFCE_FUSO, parametros.get("fuso"));
    }

    private void handleOptionalParams(TspdCaseInsensitiveHashMap parametros) {
        handleDhEvento(parametros);
        handleFuso(parametros);

        // The substitution fields are defaulted whenever the key is present, even if its value is
        // empty.
        if(parametros.containsKey("ChaveNotaReferenciada")){
            TspdLog.log(className, Level.INFO, "Verificando os parâmetros opcionais do Cancelamento por Substituição");
            handleOrgao(parametros);
            handleVersao(parametros);
            handleAutor(parametros);
        }

    }

    private void handleDhEvento(TspdCaseInsensitiveHashMap parametros) {
        if (!parametros.containsKey("dhEvento")) {
            // The current time is taken without an offset; the offset is supplied separately by
            // handleFuso.
            parametros.put("dhEvento", TspdUtils.getCurrentDateTimeSemFuso());
        }
    }

    private void handleFuso(TspdCaseInsensitiveHashMap parametros) {
        if (!parametros.containsKey("fuso")) {
            parametros.put("fuso", TspdConfigNeverStop.getFusoHorario());
        }
    }

    private String handleOrgao (TspdCaseInsensitiveHashMap parametros) {
        String orgao = "";
        if (!parametros.containsKey("orgao")){
            // The órgão is derived from the note key through TspdUnidadeFederativa.valueOfCodigo,
            // and its IBGE code is stored in the map for the request.
            orgao = TspdUnidadeFederativa.valueOfCodigo(parametros.get("chavenota").toString()).getCodigoIbge();
            parametros.put("orgao", orgao);
        } else {
            orgao = parametros.get("orgao");
        }
        return orgao;
    }

    private String handleVersao (TspdCaseInsensitiveHashMap parametros) {
        String versao = "";
        if (!parametros.containsKey("VersaoAplicativo")) {
            versao = "Manager Neverstop";
            parametros.put("VersaoAplicativo", versao);
        } else {
            versao = parametros.get("VersaoAplicativo").toString();
        }
        return versao;
    }

    private String handleAutor (TspdCaseInsensitiveHashMap parametros) {
        String autor = "";
        // A missing author defaults to the integer of TspdTipoAutor.EmpresaEmitente, while a given
        // one goes through validaTipoAutor. Either way the numeric text replaces the map entry.
        if (!parametros.containsKey("autor")) {
            autor = String.valueOf(TspdTipoAutor.EmpresaEmitente.asInt());
        } else {
            autor = validaTipoAutor(parametros.get("autor").toString());
        }
        parametros.put("autor", autor);
        return autor;
    }

    private String validaTipoAutor (String tipoAutor) {
        // Maps the given author text through TspdTipoAutor.valueOfString and returns that type's
        // integer as text.
        return String.valueOf(TspdTipoAutor.valueOfString(tipoAutor).asInt());
    }

    private void checkParam(TspdCaseInsensitiveHashMap parametros, String paramName, TspdConstMessages message) {
        // A key that is present but holds an empty value is treated the same as a missing key.
        if ((!parametros.containsKey(paramName) || parametros.get(paramName).isEmpty())) {
            throw new EspdNeverStopParametroNaoEncontradoException(message, "TspdCancelarNFCe");
        }
    }
}
