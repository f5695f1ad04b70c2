/*
 * Polls a fixed list of request subfolders under one root on a background thread, checking one
 * subfolder per pause in round-robin order and passing the first entry not named Retorno to
 * TspdFolderRequestProcessor.process. Call setDiretorioMonitorado first, because it creates the
 * folders and stores the root that run reads on every pass. Then ativarMonitoramento starts the
 * thread, and desativarMonitoramento stops it by clearing monitoramentoAtivo, the only state the
 * two threads share.
 */
package br.zalbetix.folder.monitor;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopDesativacaoMonitoramentoException;
import br.zalbetix.types.TspdConstMessages;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class TspdFolderMonitor implements Runnable {

    private Thread threadMonitor;
    private String diretorioMonitorar;
    /**
     * The order of these names is the polling order, and getPastas returns this same list, so
     * changing it alters both folder creation and polling.
     */
    private final List<String> pastas = new ArrayList<>();
    private Boolean monitoramentoAtivo = false;

    public final Boolean getMonitoramentoAtivo() {
        return monitoramentoAtivo;
    }

    public TspdFolderMonitor() {
        pastas.add("Envia");
        pastas.add("Imprime");
        pastas.add("Consulta");
        pastas.add("ConsultaOffline");
        pastas.add("Modo");
        pastas.add("Cancela");
        pastas.add("Atualiza");
        pastas.add("Email");
        pastas.add("Inutiliza");
        pastas.add("Status");

        threadMonitor = new Thread(this);
    }

    /**
     * Primeiro método a ser executado o qual inicia a thread de monitoramento
     */
    public final void ativarMonitoramento() {
        this.monitoramentoAtivo = true;
        // Calls made while the thread runs only set the flag. A Thread can be started only once,
        // so a terminated thread is replaced, while a never-started thread is started as it is.
        if (!threadMonitor.isAlive()) {
            if (threadMonitor.getState() == Thread.State.TERMINATED) {
                this.threadMonitor = new Thread(this);
            }
            this.threadMonitor.start();
        }
    }

    /**
     * Mudar a variável de controle para parar a thread
     */
    public final void desativarMonitoramento() {
        try {
            monitoramentoAtivo = false;
        } catch (Exception ex) {
            throw new EspdNeverStopDesativacaoMonitoramentoException(TspdConstMessages.DESATIVACAO_MONITORAMENTO, "TspdFolderMonitor", ex.getMessage());
        }
    }

    private void verificarPasta(String diretorio) {
        File pasta = new File(diretorio);
        File[] arquivos = pasta.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase() != "" && !file.getName().equalsIgnoreCase("Retorno");
            }
        });

        // Each visit handles only one entry, and any others wait for later visits to this folder;
        // listFiles gives no order guarantee.
        if (arquivos.length > 0) {
            TspdFolderRequestProcessor.process(arquivos[0].getAbsolutePath());
        }
    }

    @Override
    public final void run() {
        int contador = 0;
        while (monitoramentoAtivo) {
            verificarPasta(this.getDiretorioMonitorado() + "/" + pastas.get(contador));
            contador++;
            // With ten names, contador runs from 0 to 9 and then wraps to 0, so each folder is
            // checked once every ten sleeps.
            if (contador == pastas.size()) {
                contador = 0;
            }
            try {
                Thread.sleep(TspdConfigNeverStop.getTempoEsperaMonitoramentoPasta());
            } catch (InterruptedException ex) {
                System.out.println("Thread de monitoramento interrompida: " + ex.getMessage());
                // Clearing the flag ends the loop and the thread terminates, so a later
                // ativarMonitoramento builds a new thread.
                monitoramentoAtivo = false;
            }
        }
    }

    private void criarDiretorio(String diretorio) {
        File diretorioExec = new File(diretorio);
        // Both branches leave a Retorno directory under every subfolder; mkdirs also creates a
        // missing root and subfolder, and its result is ignored.
        if (!diretorioExec.exists()) {
            for (String s : pastas) {
                new File(diretorioExec.getAbsoluteFile() + "/" + s + "/Retorno").mkdirs();
            }
        } else {
            for (String s : pastas) {
                File pasta = new File(diretorioExec.getAbsoluteFile() + "/" + s + "/Retorno");
                if (!pasta.exists()) {
                    pasta.mkdirs();
                }
            }
        }
    }

    public final String getDiretorioMonitorado() {
        return diretorioMonitorar;
    }

    public final void setDiretorioMonitorado(String diretorio) {
        this.criarDiretorio(diretorio);
        this.diretorioMonitorar = diretorio;
    }

    public final List<String> getPastas() {
        return pastas;
    }
}
