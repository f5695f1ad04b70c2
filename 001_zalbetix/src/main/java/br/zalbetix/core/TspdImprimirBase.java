/*
 * Shared parameter handling for print activities. checkParams reads a request map into the
 * protected fields chave, quantidade, modoImpressao, impressora and nomeArquivo, and throws
 * parameter exceptions on missing or invalid values. It resolves the quantity first, then the key,
 * then the print mode. The mode decides which further checks run: a printer lookup, an output file
 * path, or an ESC/POS library check. Missing values fall back to TspdConfigImpressao defaults, and
 * the log helpers tag messages with the runtime class name.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigImpressao;
import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.escpos.TspdConfiguracaoESCPOS;
import br.zalbetix.exceptions.EspdNeverStopParametroInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosNaoLocalizadaException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdCaseInsensitiveHashMap;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class TspdImprimirBase implements TspdAtividade {

    protected String chave = "";
    /**
     * Starts at one copy; checkParams replaces it with the request value or the configured copy
     * count.
     */
    protected Integer quantidade = 1;
    protected String impressora = "";
    protected String modoImpressao = "";
    protected String nomeArquivo = "";
    /**
     * Taken from the runtime class, so a subclass's logs and exceptions carry the subclass name.
     */
    private final String className = this.getClass().getSimpleName();
    
    protected void log(TspdConstMessages mensagem) {
    	TspdLog.log(className, Level.INFO, mensagem);
    }

    protected void log(TspdConstMessages mensagem, Object... parametros) {
    	TspdLog.log(className, Level.INFO, mensagem, parametros);
    }

    /**
     * The key must be set before the mode, because the file path built for PDF or text output
     * embeds chave.
     */
    protected void checkParams(TspdCaseInsensitiveHashMap params) {
        setQuantidade(params);
        setChave(params);
        setModoImpressao(params);
    }

    private void setChave(Map<String, String> params) {
        this.chave = params.get("ChaveNota");

        if (this.chave == null || this.chave.length() == 0) {
            throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.IMPRIMIR_PARAMETRO_CHAVENOTA_NAO_INFORMADO, className);
        }
    }

    /**
     * A missing Quantidade uses the configured copy count. A non-numeric value such as "two"
     * throws, while any parsed integer is kept as is.
     */
    private void setQuantidade(Map<String, String> params) {
        if (params.get("Quantidade") == null) {
            this.quantidade = TspdConfigImpressao.getQuantidadeCopias();
        } else {
            try {
                this.quantidade = Integer.parseInt(params.get("Quantidade"));
            } catch (NumberFormatException ex) {
                throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.IMPRIMIR_PARAMETRO_QUANTIDADE_INVALIDO, className);
            }
        }
    }

    private void setModoImpressao(TspdCaseInsensitiveHashMap params) {
        getModoImpressao(params);
        validaModoImpressao();
        trataModoImpressao(params);
    }

    /**
     * An absent or empty ModoImpressao falls back to the configured mode's string form. The value
     * is uppercased before the whitelist check, so "pdf" is accepted.
     */
    private void getModoImpressao(Map<String, String> params) {
        this.modoImpressao = params.get("ModoImpressao");
        if (this.modoImpressao == null || this.modoImpressao.length() == 0) {
            this.modoImpressao = TspdConfigImpressao.getModoImpressao().toString();
        }
    }

    private void validaModoImpressao() {
        this.modoImpressao = this.modoImpressao.toUpperCase();
        if (!Arrays.asList("IMPRESSORA", "PDF", "AMBOS", "TEXTO", "IMPRIMIRPDF", "ESCPOS", "REPORTBUILDER").contains(this.modoImpressao)) {
            throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.IMPRIMIR_PARAMETRO_MODOIMPRESSAO_INVALIDO, className);
        }
    }

    private void trataModoImpressao(TspdCaseInsensitiveHashMap params) {
        switch (this.modoImpressao.toUpperCase()) {
            case "IMPRESSORA":
            	trataImpressora(params);
                break;
            case "PDF":
            	trataPDF(params);
                break;
            case "TEXTO":
            	trataTXT(params);
                break;
            case "AMBOS":
            	trataImpressora(params);
            	trataPDF(params);
                break;
            // IMPRIMIRPDF runs the same checks as AMBOS: it resolves a printer and a PDF path.
            case "IMPRIMIRPDF":
            	trataImpressora(params);
            	trataPDF(params);
            	break;
            // ESCPOS needs no printer or file here, only the presence of the ESC/POS library.
            case "ESCPOS":
                if(!TspdUtils.dllEscPosExists()) {
                	throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS, className);
                }
            	break;
            default:
                throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.IMPRIMIR_PARAMETRO_MODOIMPRESSAO_INVALIDO, className);
        }
    }
    
    private void trataTXT(TspdCaseInsensitiveHashMap params) {
    	getCaminhoNomeArquivo(params, ".txt");
    	validaNomeArquivo();
    }
    
    private void trataPDF(TspdCaseInsensitiveHashMap params) {
    	getCaminhoNomeArquivo(params, ".pdf");
    	validaNomeArquivo();
    }

    /**
     * An absent Impressora uses the configured name, and an empty configured name throws. The
     * chosen name must then match an installed printer.
     */
    private void trataImpressora(Map<String, String> params) {
        this.impressora = params.get("Impressora");

        if (this.impressora == null || this.impressora.length() == 0) {
            this.impressora = TspdConfigImpressao.getNomeImpressora();

            if (this.impressora.isEmpty()) {
                throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.IMPRIMIR_PARAMETRO_IMPRESSORA_NAO_INFORMADO, className);
            }
        }
        
        verificaImpressoraExiste(this.impressora);
        
        // A printer different from the configured one is saved to the ESC/POS ini through the
        // library. Failures there are logged at ERROR and do not stop the checks.
        if(!this.impressora.equals(TspdConfigImpressao.getNomeImpressora())) {
        	try {
    			TspdConfiguracaoESCPOS.IniciarDll();
    			TspdConfiguracaoESCPOS.SalvarNomeImpressora(this.impressora);
    			TspdConfiguracaoESCPOS.FinalizarDll();
    		} catch (Exception ex) {
    			TspdLog.log(this.getClass().getSimpleName(), Level.ERROR, "Erro ao gravar impressora no arquivo " + TspdCaminhoDllEscpos.caminhoIniEscpos + ". " + ex.getMessage());
    		}
      }
    }

    /**
     * An explicit NomeArquivo is used unchanged. Otherwise the name is the getDocumentoByChave
     * prefix, then the key, then the extension, placed under resources/public when url=1 or under
     * the configured DANFCe directory. The doubled slash in the public path is later removed by
     * getCanonicalPath.
     */
    private void getCaminhoNomeArquivo(TspdCaseInsensitiveHashMap params, String tipo) {
        this.nomeArquivo = params.get("NomeArquivo");
        String doc = TspdUtils.getDocumentoByChave(chave);
	        	
        if (this.nomeArquivo == null || this.nomeArquivo.isEmpty()) {
            if (hasUrlParam(params)) {
                this.nomeArquivo = "resources/public/" + "/" + doc + chave + tipo;
            } else {
                this.nomeArquivo = TspdConfigImpressao.getDiretorioDanfce()+ "/" + doc + chave + tipo;
            }
        }
    }

    /**
     * The configured DANFCe directory must be non-empty even when an explicit name was given. An
     * accepted name is replaced by its canonical absolute path.
     */
    private void validaNomeArquivo() {
        if (nomeArquivo == null || nomeArquivo.isEmpty() || TspdConfigImpressao.getDiretorioDanfce().isEmpty()) {
            throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.IMPRIMIR_PARAMETRO_NOMEARQUIVO_NAO_INFORMADO, className);
        } else {
            try {
                this.nomeArquivo = new File(this.nomeArquivo).getCanonicalPath();
            } catch (IOException ex) {
                throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.IMPRIMIR_PARAMETRO_NOMEARQUIVO_INVALIDO, className);
            }
        }
    }

    /**
     * True only when the url key holds exactly "1".
     */
    public boolean hasUrlParam(TspdCaseInsensitiveHashMap params) {
        return params.containsKey("url") && params.get("url").equals("1");
    }

    /**
     * Matching is a case-insensitive substring search over the installed printers. Exactly one hit
     * is accepted, so "tm-t20" finds "EPSON TM-T20". With several hits, e.g. "TM" matching both
     * "TM-T20" and "TM-T88", one of them must equal the name exactly, ignoring case, or the method
     * throws. No hit also throws.
     */
    private void verificaImpressoraExiste(String impParametroNome) {

        log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_VERIFICANDO_IMPRESSORA, impParametroNome);

        boolean achouImpressora = false;
        Map<Integer, String> impListFiltrada = new LinkedHashMap<>();
        String[] impListCompleta = TspdUtils.listaImpressoras();

        for (int i = 0; i < impListCompleta.length; i++) {
            if (impListCompleta[i].toUpperCase().indexOf(impParametroNome.toUpperCase()) >= 0) {
                impListFiltrada.put(i, impListCompleta[i].toUpperCase());
            }
        }

        if (impListFiltrada.size() == 1) {
            achouImpressora = true;
        } else {
            for (String impFiltrada : impListFiltrada.values()) {
                if (impFiltrada.equals(impParametroNome.toUpperCase())) {
                    achouImpressora = true;
                }
            }
        }

        log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_IMPRESSORAS_INSTALADAS, Arrays.toString(impListCompleta));

        if (!achouImpressora) {
            log(TspdConstMessages.LOG_IMPRIMIRNFCE_ATIVIDADE_IMPRESSORA_NAOENCONTRADA, impParametroNome);
            throw new EspdNeverStopParametroInvalidoException(TspdConstMessages.IMPRIMIR_PARAMETRO_IMPRESSORA_INVALIDO, className, impParametroNome);
        }
    }
    
    protected String handleUrlPath(String requestUrl) {
        File file = new File(requestUrl);
        return String.format("http://%s:%s/%s", TspdConfigNeverStop.getServidorNS(), TspdConfigNeverStop.getPortaNS(), file.getName());
    }
    
    /*
     * Métodos da implementação da interface "TspdAtividade"
     * */
    @Override
    public String processa(TspdCaseInsensitiveHashMap map) {
        // The base class performs no activity and returns null.
        return null;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }

    public String getImpressora() {
        return impressora;
    }

    public void setImpressora(String impressora) {
        this.impressora = impressora;
    }

    public String getModoImpressao() {
        return modoImpressao;
    }

    /**
     * Sets the mode directly, without the uppercasing and whitelist check that checkParams
     * applies.
     */
    public void setModoImpressao(String modoImpressao) {
        this.modoImpressao = modoImpressao;
    }

    public String getNomeArquivo() {
        return nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

}
