/*
 * Handles one request file: it reads the file into a TspdFolderRequest, deletes it, routes it by
 * its folder name, and writes the route's result into a Retorno folder beside it under the same
 * file name. Most exceptions and errors become the response text instead of escaping, while an
 * EspdNeverStopIntegracaoPorPastaException suppresses the response. The static ultimoNomeArquivo
 * is shared by every call and remembers the last consumed path. When duplicate blocking is
 * configured, a repeat of that path in an Envia folder is deleted without a response.
 */
package br.zalbetix.folder.monitor;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopIntegracaoPorPastaException;
import br.zalbetix.io.TspdExceptionOutputConverter;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.Level;

/**
 * Classe que trata de gerar uma String como retorno e escrever o resultado nos arquivos na pasta.
 */
public abstract class TspdFolderRequestProcessor {

    /**
     * Starts empty, so the first file never counts as a duplicate; it is set only after the
     * request has been read and deleted.
     */
    private static String ultimoNomeArquivo = "";

    /**
     * Processa o arquivo recebido utilizando como base um TspdFolderRequest, gera uma String com uma resposta e grava o
     * conteúdo desta String em um arquivo
     *
     * @param caminhoArquivo O caminho do arquivo a ser processado
     */
    public static void process(String caminhoArquivo) {
        TspdLog.log("TspdFolderRequestProcessor", Level.INFO, TspdConstMessages.LOG_FOLDERPROCESSOR_INICIANDO, caminhoArquivo);
        String saida = "";
        // Cleared only for duplicates and unavailable files; the finally block uses it to choose
        // between logging and writing the Retorno file.
        boolean enviarRetorno = true;
        try {
            if (TspdConfigNeverStop.isBloquearArquivosDuplicados()) {
                try {
                    if (isArquivoRemovido(caminhoArquivo)) {
                        enviarRetorno = false; /* Arquivo excluído, sem retorno. */
                    } else {
                        saida = processarArquivo(caminhoArquivo);
                    }
                } catch (Exception ex) {
                    TspdLog.log("TspdFolderRequestProcessor", ex);
                    // If processarArquivo already deleted the file, the request is consumed, so
                    // the original exception reaches the outer handlers and becomes an error
                    // response. If the file still exists, it was not consumed, and rethrowing as
                    // EspdNeverStopIntegracaoPorPastaException sends no response and leaves the
                    // file in its folder.
                    if (!new File(caminhoArquivo).exists()) {
                        throw ex; /* Requisição já consumida: gera retorno de erro. */
                    }
                    throw new EspdNeverStopIntegracaoPorPastaException(TspdConstMessages.ARQUIVO_NAO_PODE_SER_LIDO, "TspdFolderRequest");
                }
            } else {
                try {
                    saida = processarArquivo(caminhoArquivo);
                } catch (Exception ex) {
                    TspdLog.log("TspdFolderRequestProcessor", ex);
                    if (!new File(caminhoArquivo).exists()) {
                        throw ex; /* Requisição já consumida: gera retorno de erro. */
                    }
                    throw new EspdNeverStopIntegracaoPorPastaException(TspdConstMessages.ARQUIVO_NAO_PODE_SER_LIDO, "TspdFolderRequest");
                }
            }

        } catch (EspdNeverStopIntegracaoPorPastaException ignored) {
            enviarRetorno = false; /* Arquivo está indisponível */
        } catch (Exception ex) {
            saida = TspdMessages.get(TspdConstMessages.LOG_FOLDERPROCESSOR_ERRO, ex.getMessage());
            saida = TspdExceptionOutputConverter.convert(saida, ex);
            TspdLog.log("TspdFolderRequestProcessor", ex);
        } catch (Error ex) {
            saida = TspdMessages.get(TspdConstMessages.LOG_FOLDERPROCESSOR_ERRO, ex.getMessage());
            saida = TspdExceptionOutputConverter.convert(saida, ex);
            TspdLog.log("TspdFolderRequestProcessor", ex);
        } finally {
            if (enviarRetorno == false) {
                TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);
            } else {
                criaArquivoRetorno(saida, caminhoArquivo);
            }
           
        }
        
    }
    
    private static String processarArquivo(String caminhoArquivo) {
        String resultadoProcessamento;
        TspdFolderRequest requisicao = new TspdFolderRequest(caminhoArquivo);
        // Because the file is deleted before routing, a failed route is reported only through the
        // Retorno file and is never reprocessed; if deletion fails, ultimoNomeArquivo is not
        // updated.
        removeArquivo(caminhoArquivo);
        ultimoNomeArquivo = caminhoArquivo;
        resultadoProcessamento = TspdFolderRequestRouter.route(requisicao);
        return resultadoProcessamento;
    }

    private static boolean isArquivoRemovido(String caminhoArquivo) {
        TspdLog.log("TspdFolderRequestProcessor", Level.INFO, "Verificando se o arquivo é duplicado para fluxo do ENVIO.");
        /* Valida apenas para o fluxo de ENVIO */
        if (new File(caminhoArquivo).getParent().toLowerCase().contains("envia")) {
            if (caminhoArquivo.equals(ultimoNomeArquivo)) {
                TspdLog.log("TspdFolderRequestProcessor", Level.INFO, "Identificado arquivo duplicado: " + ultimoNomeArquivo);
                removeArquivo(caminhoArquivo);
                return true;
            }
        }
        return false;
    }

    private static void removeArquivo(String caminho) {
        TspdLog.log("TspdFolderRequestProcessor", Level.INFO, TspdConstMessages.LOG_FOLDERPROCESSOR_REMOVENDO, caminho);
        File arquivo = new File(caminho);
        // A failed delete surfaces as a RuntimeException; in process the file then still exists,
        // so it gets no response.
        if (!arquivo.delete()) {
            throw new RuntimeException(TspdMessages.get(TspdConstMessages.LOG_FOLDERPROCESSOR_ERRO_REMOVENDO, caminho));
        }
    }

    /**
     * Escreve o conteúdo de retorno como arquivo na pasta Retorno da pasta do arquivo original
     *
     * @param conteudoRetorno O resultado do processamento do request, a ser escrito como arquivo.
     * @param caminhoOriginal O caminho do arquivo original
     */
    private static void criaArquivoRetorno(String conteudoRetorno, String caminhoOriginal) {
        FileOutputStream fos = null;
        try {
            String nomeArquivo = getOutputPath(caminhoOriginal);
            TspdLog.log("TspdFolderRequestProcessor", Level.INFO, "Conteúdo do arquivo retorno: " + conteudoRetorno);
            TspdLog.log("TspdFolderRequestProcessor", Level.INFO, TspdConstMessages.LOG_FOLDERPROCESSOR_RETORNO, nomeArquivo);
            File saida = new File(nomeArquivo);
            fos = new FileOutputStream(saida);
            // The bytes use the platform default charset, and an existing file with the same name
            // is overwritten; write failures are only logged.
            fos.write(conteudoRetorno.getBytes());
        } catch (Exception ex) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_ERRO_RETORNO, ex.getMessage());
        } finally {
            if (fos != null) 
                try {
                    fos.close();
                } catch (IOException ex) {
                    TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_ERRO_RETORNO, ex.getMessage());
                }
            
            
        }
    }

    /**
     * Example: /raiz/Envia/nota.txt gives /raiz/Envia, then the separator, Retorno, the separator
     * and nota.txt. mkdir creates only the Retorno level, and its result is ignored.
     */
    private static String getOutputPath(String origem) {
        String nomeArquivo = null;
        final String mensagemErro = TspdMessages.get(TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);

        if (origem == null) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);
            throw new RuntimeException(mensagemErro);
        }

        String separadorArquivo = System.getProperty("file.separator");
        Path arquivoPath = Paths.get(origem);
        if (arquivoPath == null) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);
            throw new RuntimeException(mensagemErro);
        }

        Path dirPath = arquivoPath.getParent();
        if (dirPath == null) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);
            throw new RuntimeException(mensagemErro);
        }

        Path fileNamePath = arquivoPath.getFileName();
        if (fileNamePath == null) {
            TspdLog.log("TspdFolderRequestProcessor", Level.ERROR, TspdConstMessages.LOG_FOLDERPROCESSOR_SEM_RETORNO);
            throw new RuntimeException(mensagemErro);
        }

        nomeArquivo = dirPath.toString() + separadorArquivo + "Retorno" + separadorArquivo;
        new File(nomeArquivo).mkdir();
        nomeArquivo += fileNamePath.toString();

        return nomeArquivo;
    }
}
