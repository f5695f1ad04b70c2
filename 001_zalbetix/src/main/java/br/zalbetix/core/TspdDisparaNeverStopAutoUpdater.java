/*
 * Runs an external updater as a separate JVM process on its own thread. It passes the current
 * process id so the updater knows which process it is updating. run first takes the pid, then
 * calls verificaSO to fill the static path fields from os.name, and only then builds the command.
 * That order matters because the command reads caminhoUpdater and rootAutoUpdater. The child
 * process is started and not waited on. A launch failure is logged and rethrown as an
 * EspdNeverStopErroInstaladorAtualizacaoException.
 */
package br.zalbetix.core;

import br.zalbetix.exceptions.EspdNeverStopErroInstaladorAtualizacaoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.log4j.Level;

public class TspdDisparaNeverStopAutoUpdater extends Thread {
    
    public static final String className = TspdDisparaNeverStopAutoUpdater.class.getName();
    public static Boolean isWindows;
    public static String caminhoUpdater;
    public static String rootDir = System.getProperty("user.dir");
    public static String rootAutoUpdater;

    /**
     * Both branches resolve to user.dir/NeverStopAutoUpdater3 and the jar inside it. Windows
     * builds them with Paths.get, and other systems use '/' concatenation.
     */
    private static void verificaSO(){
                
        TspdLog.log(className, "Identificando sistema operacional.", Level.ALL);
        
        if(System.getProperty("os.name").toLowerCase().indexOf("windows") > -1 ){
            
            isWindows = true;
            caminhoUpdater = Paths.get(System.getProperty("user.dir"), "NeverStopAutoUpdater3", "NeverStopAutoUpdater3.jar").toString();
            rootAutoUpdater = Paths.get(rootDir, "NeverStopAutoUpdater3").toString();
            TspdLog.log(className, "SO - WINDOWS", Level.ALL);
        } else{
            
            isWindows = false;
            caminhoUpdater = System.getProperty("user.dir") + "/NeverStopAutoUpdater3/NeverStopAutoUpdater3.jar";
            rootAutoUpdater = rootDir + "/NeverStopAutoUpdater3";
            TspdLog.log(className, "SO - UNIX", Level.ALL);
            
        }
        
    }

    @Override
    public final void run(){

        RuntimeMXBean runtime  = ManagementFactory.getRuntimeMXBean();
        // The RuntimeMXBean name is split at '@' and the first part is kept, e.g. "4321@host"
        // gives "4321".
        String pid = runtime.getName().split(Pattern.quote("@"))[0];
        TspdLog.log(className, org.apache.log4j.Level.ALL, 
                    TspdConstMessages.LOG_INICIANDO_CHAMADA_INSTALADOR_NEVERSTOP);
        verificaSO();

            try {
                ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", caminhoUpdater, "-pid", pid, "-nomearquivo", "NeverStopAtualizacao.jar");
                processBuilder.directory(new File(rootAutoUpdater).getAbsoluteFile());
                // stderr is merged into stdout. The returned Process is discarded, so its output
                // is not read here.
                processBuilder.redirectErrorStream(true);
                processBuilder.start();
            } catch (Exception e) {
                        TspdLog.log(className, org.apache.log4j.Level.ALL, 
                                    TspdConstMessages.ERRO_CHAMADA_INSTALADOR_NOVAVERSAO_NEVERSTOP);
                        throw new EspdNeverStopErroInstaladorAtualizacaoException(TspdConstMessages.ERRO_CHAMADA_INSTALADOR_NOVAVERSAO_NEVERSTOP, 
                                                className, e.getLocalizedMessage());
            }
    }
        
}
