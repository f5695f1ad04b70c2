/*
 * Runs as a background thread that loops while TspdConfigHiveBoards reports sync as active. Each
 * cycle it reads parsed telemetry, posts it to HiveBoards only when it holds at least one item,
 * logs the reply and then waits the configured number of minutes.
 */
package br.zalbetix.hiveboards;

import br.zalbetix.configuracao.TspdConfigHiveBoards;
import br.zalbetix.utils.TspdLog;

import org.apache.log4j.Level;
import org.json.JSONArray;

public class TspdHiveBoardsSync extends Thread{

    private final String className = TspdHiveBoardsSync.class.getName();
    private final TspdTelemetryParser telemtryParser = new TspdTelemetryParser();

    protected void log(String msg){
        TspdLog.log(className, msg, Level.INFO);
    }

    protected void log(String msg, Object... params){
        TspdLog.log(className, msg, Level.INFO, params);
    }

    @Override
    public final void run(){
        while(TspdConfigHiveBoards.isActiveSync()){
            try{
                JSONArray telemtryData = telemtryParser.getTelemetryData();

                if(telemtryData.length() > 0){
                    String response = TspdHiveBoardsHTTPClient.postData(telemtryData.toString());

                    log("Resposta do hiveboards:" + response);
                }
            }
            catch(Exception ex){
                log("Erro ao enviar dados para a telemetria: " + ex.getMessage());
            }

            sleep();
        }
    }

    /**
     * Minutes are converted to milliseconds, so 5 becomes 300000. An interrupt only ends the
     * current wait, after which run checks isActiveSync again.
     */
    private void sleep(){
        try {
            log(String.format("Esperando %s minutos para enviar dados para a telemetria", TspdConfigHiveBoards.getMinutesToSync()));
            Thread.sleep(TspdConfigHiveBoards.getMinutesToSync() * 60000);
        } catch (InterruptedException ex) {
            log("Envio de dados para a telemetria interrompido");
        }
    }
}
