/*
 * Builds the telemetry payload from a JSON array read from telemetry.json under
 * TspdConfiguracao.ROOTRESOURCES, or from supplied text. Each element becomes a {"tag","value"}
 * pair of strings. Each side is an object with a MessageFormat pattern in "text" and an optional
 * "query" array. Each query is resolved by its type ("sql" for a single-value SELECT in its own
 * transaction, "config" for a property lookup, "neverstop" for the active flag or unique token),
 * and the results fill the placeholders in order. Elements that fail are logged and left out, so
 * the result can be shorter than the input.
 */
package br.zalbetix.hiveboards;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopArquivoNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverstopTelemetryParserException;
import br.zalbetix.exceptions.EspdNeverstopTelemetryParserInvalidConfigQueryException;
import br.zalbetix.exceptions.EspdNeverstopTelemetryParserInvalidNeverstopQueryException;
import br.zalbetix.exceptions.EspdNeverstopTelemetryParserInvalidQueryTypeException;
import br.zalbetix.exceptions.EspdNeverstopTelemetryParserInvalidSqlQueryException;
import br.zalbetix.persistence.Session;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.json.JSONArray;
import org.json.JSONObject;

public class TspdTelemetryParser {

    private static String className = TspdTelemetryParser.class.getSimpleName();

    protected void log(String msg){
        TspdLog.log(className, msg, Level.INFO);
    }

    protected void log(String msg, Object... params){
        TspdLog.log(className, msg, Level.INFO, params);
    }

    /**
     * Any failure is rewrapped as EspdNeverstopTelemetryParserException with the original message,
     * including a missing or blank file and text that is not a JSON array.
     */
    public JSONArray getTelemetryData(){
        try{
            String fileContent = getTelemetryContent();

            JSONArray jsonArray = new JSONArray(fileContent);

            return getParsedData(jsonArray);
        }
        catch(Exception ex){
            throw new EspdNeverstopTelemetryParserException("Erro ao parsear dados da telemetria: " + ex.getMessage(), className);
        }
    }

    /**
     * Same parsing on the given text; no file is read.
     */
    public JSONArray getTelemetryData(String telemetryContent){
        try{
            JSONArray jsonArray = new JSONArray(telemetryContent);
            return getParsedData(jsonArray);
        }
        catch(Exception ex){
            throw new EspdNeverstopTelemetryParserException("Erro ao parsear dados da telemetria: " + ex.getMessage(), className);
        }
    }

    private String getTelemetryContent(){
        String filePath = TspdConfiguracao.ROOTRESOURCES + "/telemetry.json";
        File file = new File(filePath);

        // The file must exist and contain more than whitespace. Both checks throw before any JSON
        // parsing.
        if(file.exists()){
            String fileContent = TspdUtils.readTextFile(filePath);

            if(fileContent.trim().isEmpty())
                throw new EspdNeverstopTelemetryParserException("Arquivo com dados da telemtria não pode ser vazio", className);

            return fileContent;
        }

        throw new EspdNeverStopArquivoNaoEncontradoException("Arquivo com dados da telemtria não existe", className);
    }

    private JSONArray getParsedData(JSONArray jsonArray){
        JSONArray arrayToSend = new JSONArray();

        // Each element has its own try. An element missing "tag" or "value", or with a failing
        // query, is logged by index and skipped, and later elements still run.
        for(Integer i = 0; i < jsonArray.length(); i++){
            try{
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                JSONObject tag = jsonObject.getJSONObject("tag");
                JSONObject value = jsonObject.getJSONObject("value");

                String parsedTag = parseDataQuery(tag);
                String parsedValue = parseDataQuery(value);

                arrayToSend.put(createTelemtryJsonObject(parsedTag, parsedValue));
            }
            catch(Exception ex){
                log("Não foi possível obter os dados de telemtria do objeto com índice {0} devido ao erro: {1}", i, ex.getMessage());
            }
        }

        return arrayToSend;
    }

    private JSONObject createTelemtryJsonObject(String tag, String value){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("tag", tag);
        jsonObject.put("value", value);

        return jsonObject;
    }

    /**
     * Query results are passed in order as MessageFormat arguments; text "Usuarios: {0}" with one
     * sql query returning 42 yields "Usuarios: 42". MessageFormat treats a single quote as
     * quoting, so a literal apostrophe in text must be doubled, and text without "query" still
     * goes through MessageFormat.
     */
    private String parseDataQuery(JSONObject jsonObject){
        ArrayList queries = new ArrayList();

        addQueries(jsonObject, queries);

        return MessageFormat.format(jsonObject.getString("text"), queries.toArray());
    }

    private void addQueries(JSONObject jsonObject, ArrayList objects){
        if(jsonObject.has("query")){
            JSONArray queries = jsonObject.getJSONArray("query");

            for(Integer i = 0; i < queries.length(); i++){
                JSONObject queryJsonObject = queries.getJSONObject(i);

                objects.add(executeQuery(queryJsonObject));
            }
        }
    }

    /**
     * The type match is exact and case-sensitive. Any other value, or a missing "type" or
     * "content", throws and drops the whole element.
     */
    private String executeQuery(JSONObject jsonObject){
        String type = jsonObject.getString("type");

        switch (type){
            case "sql":
                return executeSqlQuery(jsonObject.getString("content"));

            case "config":
                return executeConfigQuery(jsonObject.getString("content"));

            case "neverstop":
                return executeNeverstopQuery(jsonObject.getString("content"));

            default:
                throw new EspdNeverstopTelemetryParserInvalidQueryTypeException(String.format("Campo type com valor '%s' não é aceito. São aceitos apenas os tipos 'sql' e 'config'.",
                        jsonObject.getString("type")), className);
        }
    }

    /**
     * content is lowercased before matching, so "ATIVO" also works: "ativo" gives the bit form of
     * the active flag and "id" gives the unique token. Every failure, including the unknown-key
     * exception thrown inside, is rewrapped with the key in the message.
     */
    private String executeNeverstopQuery(String key) {
        try{
            validateNeverstopQuery(key);

            switch(key.toLowerCase()){
                case "ativo" : return TspdUtils.convertBooleanToBit(TspdConfigNeverStop.isNeverstopAtivo());
                case "id" : return TspdConfigNeverStop.getUniqueToken();

                default: throw new EspdNeverstopTelemetryParserInvalidQueryTypeException(String.format("Campo content com valor '%s' não é aceito para o type 'Neverstop'. São aceitos apenas os tipos ['ativo','id']", key), className);
            }

        }
        catch(Exception ex){
            throw new EspdNeverstopTelemetryParserInvalidNeverstopQueryException(String.format("Ao obter a query para a chave %s ocorreu o erro: %s", key, ex.getMessage()), className);
        }
    }

    private void validateNeverstopQuery(String key) {
        if(key == null ||key.isEmpty())
            throw new EspdNeverstopTelemetryParserInvalidNeverstopQueryException("Propriedade do tipo neverstop não pode ser vazia ou nula", className);
    }

    /**
     * A key missing from the properties fails in validateProperty and is rewrapped with the
     * property name. An existing key returns its stored string.
     */
    private String executeConfigQuery(String property){
        try{
            validateProperty(property);

            return TspdConfiguracao.getProperties().getProperty(property);
        }
        catch(Exception ex){
            throw new EspdNeverstopTelemetryParserInvalidConfigQueryException(String.format("Ao obter a propriedade %s ocorreu o erro: %s", property, ex.getMessage()), className);
        }
    }

    private void validateProperty(String property){
        if(!TspdConfiguracao.getProperties().containsKey(property))
            throw new EspdNeverstopTelemetryParserInvalidConfigQueryException("Propriedade não existe", className);
    }

    /**
     * validateSql runs before Session.begin, so a rejected statement throws without opening a
     * transaction. After begin, any failure rolls back and is rewrapped. On success it commits and
     * returns the single value as text, so "select count(*) from t" returning 7 yields "7".
     */
    private String executeSqlQuery(String sql) {
        validateSql(sql);

        Session.begin();
        try {
            List list = Session.list(sql, 2);

            this.validateSelectResult(list);

            Session.commit();

            return String.valueOf(list.get(0));
        }
        catch (Exception ex) {
            Session.rollback();
            throw new EspdNeverstopTelemetryParserInvalidSqlQueryException(String.format("Ao executar o SQL %s ocorreu o erro: %s", sql, ex.getMessage()), className);
        }
    }

    /**
     * Requires exactly one row. When the row is an Object[], it may hold only one column; a
     * non-array row passes as is.
     */
    private void validateSelectResult(List<Object[]> list){
        if(list.size() > 1)
            throw new EspdNeverstopTelemetryParserInvalidSqlQueryException("A consulta SQL não pode retornar mais que um registro", className);

        if(list.size() < 1)
            throw new EspdNeverstopTelemetryParserInvalidSqlQueryException("A consulta SQL não retornou nenhum registro", className);

        if(list.get(0) instanceof Object[])
            if(list.get(0).length > 1){
                throw new EspdNeverstopTelemetryParserInvalidSqlQueryException("A consulta SQL deve retornar apenas uma coluna", className);
            }
    }

    /**
     * Only checks, ignoring case, that both SELECT and FROM appear somewhere in the text. "select
     * 1 from dual" passes and "update t set x=1" fails.
     */
    private void validateSql(String sql){
        sql = sql.toUpperCase();

        if(!(sql.contains("SELECT") && sql.contains("FROM")))
            throw new EspdNeverstopTelemetryParserInvalidSqlQueryException("O SQL não é um SELECT", className);
    }
}
