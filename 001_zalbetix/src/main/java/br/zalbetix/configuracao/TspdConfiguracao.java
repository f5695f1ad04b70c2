/*
 * Loads and saves the application's settings as a key/value properties file under the working
 * directory's resources folder, and keeps the loaded set in one static field. loadConfig reads the
 * file into a fresh TspdProperties and hands that same set to the Edoc, NeverStop, Impressao, Sat
 * and HiveBoards section classes in that order. saveConfig asks the same five classes to write
 * into a new set, copies the S3 log bucket key from the current set, stores the file and only then
 * replaces the static set. getProperties loads the file lazily when nothing has been loaded yet.
 * The dotted string constants are the key names used in that file.
 */
package br.zalbetix.configuracao;

import br.zalbetix.amazon.log.TspdAmazonS3;
import br.zalbetix.exceptions.EspdNeverStopLoadConfigException;
import br.zalbetix.exceptions.EspdNeverStopSaveConfigException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdException;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Level;

/**
 * Declared abstract and holding only static members, so it is used through the class itself and
 * never as an instance.
 */
public abstract class TspdConfiguracao {		
	/**
	 * Shared settings cache: null until loadConfig, saveConfig or getProperties first fills it,
	 * and replaced as a whole by loadConfig and saveConfig rather than edited in place.
	 */
	private static TspdProperties properties; 
	
	public static final String NEVERSTOP_SERVIDORNS = "NEVERSTOP.SERVIDORNS";
	public static final String NEVERSTOP_PORTANS = "NEVERSTOP.PORTANS";
	public static final String NEVERSTOP_DIRETORIOMONITORADO = "NEVERSTOP.DIRETORIOMONITORADO";
    public static final String EDOC_CARACTERESREMOVEACENTOS = "EDOC.CARACTERESREMOVEACENTOS";	
    
	/**
	 * Public, non-final flags that any caller can change at run time, unlike the final key-name
	 * constants around them; they are not written to or read from the properties file here.
	 */
	public static boolean NEVERSTOP_TESTES = false;
	public static boolean NEVERSTOP_MIGRATION = false;

	
	public static final String EDOC_SENHA = "EDOC.SENHA";
	public static final String EDOC_LOGIN = "EDOC.LOGIN";
	public static final String EDOC_GRUPO = "EDOC.GRUPO";
	public static final String EDOC_PROTOCOLO = "EDOC.PROTOCOLO";
	public static final String EDOC_SERVIDOREDOC = "EDOC.SERVIDOREDOC";
	public static final String EDOC_TIMEOUTEDOC = "EDOC.TIMEOUTEDOC";
	public static final String EDOC_CNPJ = "EDOC.CNPJ";
	public static final String EDOC_VERSAOESQUEMA = "EDOC.VERSAOESQUEMA";
	public static final String EDOC_PORTAEDOC = "EDOC.PORTAEDOC";	
	public static final String NEVERSTOP_OBTERCONFIGURACOESEDOC = "NEVERSTOP.OBTERCONFIGURACOESEDOC";
	public static final String NEVERSTOP_DELIMITADORLINHA = "NEVERSTOP.DELIMITADORLINHA";
	
	public static final String NEVERSTOP_ATIVARAUTOMATICAMENTE = "NEVERSTOP.ATIVARAUTOMATICAMENTE";
	public static final String NEVERSTOP_FORCARCONTINGENCIA = "NEVERSTOP.FORCARCONTINGENCIA";
	public static final String NEVERSTOP_TEMPOESPERASINCRONIA = "NEVERSTOP.TEMPOESPERASINCRONIA";
	public static final String NEVERSTOP_TEMPOESPERAMONITORAMENTOPASTA = "NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA";
	public static final String NEVERSTOP_JUSTIFICATIVACONTINGENCIA = "NEVERSTOP.JUSTIFICATIVACONTINGENCIA";	
	public static final String NEVERSTOP_DELIMITADORCAMPO = "NEVERSTOP.DELIMITADORCAMPO";
	public static final String NEVERSTOP_FUSOHORARIO = "NEVERSTOP.FUSOHORARIO";
	public static final String NEVERSTOP_QUANTIDADETENTATIVASRECUPERACAO = "NEVERSTOP.QUANTIDADETENTATIVASRECUPERACAO";
	public static final String NEVERSTOP_CAMPOSCONSULTAOFFLINE = "NEVERSTOP.CAMPOSCONSULTAOFFLINE";
	public static final String NEVERSTOP_TIPOEMISSAO = "NEVERSTOP.TIPOEMISSAO";	
	public static final String NEVERSTOP_PERMITIRDUPLICIDADECNF = "NEVERSTOP.PERMITIRDUPLICIDADECNF";
	public static final String NEVERSTOP_SAT_PERMITIRDUPLICIDADEIDINTEGRACAO = "NEVERSTOP.SAT.PERMITIRDUPLICIDADEIDINTEGRACAO";
	public static final String NEVERSTOP_VALIDARREGRASSEFAZ = "NEVERSTOP.VALIDARREGRASSEFAZ";
	public static final String NEVERSTOP_SALVARARQUIVOSENVIO = "NEVERSTOP.SALVARARQUIVOSENVIO"; 
	public static final String NEVERSTOP_DIRETORIOARQUIVOSENVIO = "NEVERSTOP.DIRETORIOARQUIVOSENVIO"; 
	public static final String NEVERSTOP_DIRETORIOCONTINGENCIAOFFLINEMONITOR = "NEVERSTOP.DIRETORIOCONTINGENCIAOFFLINEMONITOR";
	public static final String NEVERSTOP_ATIVARNUMERACAOAUTOMATICA = "NEVERSTOP.ATIVARNUMERACAOAUTOMATICA";
	
	public static final String NEVERSTOP_ATIVARSEGURANCA = "NEVERSTOP.ATIVARSEGURANCA";	
	public static final String NEVERSTOP_TEMPORESOLVEAUTOMATICO = "NEVERSTOP.TEMPORESOLVEAUTOMATICO";	
	
	public static final String NEVERSTOP_SENHASEGURANCA = "NEVERSTOP.SENHASEGURANCA";	
	public static final String NEVERSTOP_INICIARMINIMIZADO = "NEVERSTOP.INICIARMINIMIZADO";	
	public static final String NEVERSTOP_BLOQUEARARQUIVOSDUPLICADOS = "NEVERSTOP.BLOQUEARARQUIVOSDUPLICADOS";
		
	public static final String NEVERSTOP_IMPRESSAO_MARGEMTOPO = "NEVERSTOP.IMPRESSAO.MARGEMTOPO";
	public static final String NEVERSTOP_IMPRESSAO_MARGEMESQUERDA = "NEVERSTOP.IMPRESSAO.MARGEMESQUERDA";
	public static final String NEVERSTOP_IMPRESSAO_NOMEPAPEL = "NEVERSTOP.IMPRESSAO.NOMEPAPEL";
	public static final String NEVERSTOP_IMPRESSAO_LOGOTIPOEMITENTE = "NEVERSTOP.IMPRESSAO.LOGOTIPOEMITENTE";												 
	public static final String NEVERSTOP_IMPRESSAO_EXIBIRDETALHES = "NEVERSTOP.IMPRESSAO.EXIBIRDETALHES";				 			
	public static final String NEVERSTOP_IMPRESSAO_QUANTIDADECOPIAS = "NEVERSTOP.IMPRESSAO.QUANTIDADECOPIAS";	
	public static final String NEVERSTOP_IMPRESSAO_QUANTIDADECOPIASCONTINGENCIA = "NEVERSTOP.IMPRESSAO.QUANTIDADECOPIASCONTINGENCIA";	
	public static final String NEVERSTOP_IMPRESSAO_TOKEN = "NEVERSTOP.IMPRESSAO.TOKEN";	
	public static final String NEVERSTOP_IMPRESSAO_IDTOKEN = "NEVERSTOP.IMPRESSAO.IDTOKEN";	 
	public static final String NEVERSTOP_IMPRESSAO_MODELOIMPRESSAO = "NEVERSTOP.IMPRESSAO.MODELOIMPRESSAO";
	public static final String NEVERSTOP_IMPRESSAO_MODOIMPRESSAO = "NEVERSTOP.IMPRESSAO.MODOIMPRESSAO";
	public static final String NEVERSTOP_IMPRESSAO_NOMEIMPRESSORA = "NEVERSTOP.IMPRESSAO.NOMEIMPRESSORA";
	public static final String NEVERSTOP_IMPRESSAO_DIRETORIODANFCE = "NEVERSTOP.IMPRESSAO.DIRETORIODANFCE";
	public static final String NEVERSTOP_IMPRESSAO_UTILIZARQRCODE200 = "NEVERSTOP.IMPRESSAO.UTILIZARQRCODE200";
	public static final String NEVERSTOP_IMPRESSAO_QUANTIDADEDECOLUNASTEXTO = "NEVERSTOP.IMPRESSAO.QUANTIDADEDECOLUNASTEXTO";
	public static final String NEVERSTOP_IMPRESSAO_IMPRESSAOAUTOMATICA = "NEVERSTOP.IMPRESSAO.IMPRESSAOAUTOMATICA";
	public static final String NEVERSTOP_IMPRESSAO_QRCODELATERAL = "NEVERSTOP.IMPRESSAO.QRCODELATERAL";
	public static final String NEVERSTOP_IMPRESSAO_IGNORARPAGINACAO = "NEVERSTOP.IMPRESSAO.IGNORARPAGINACAO";
			
	public static final String NEVERSTOP_SAT_ATIVO = "NEVERSTOP.SAT.ATIVO";
	public static final String NEVERSTOP_SAT_CAMINHODLL = "NEVERSTOP.SAT.CAMINHODLL";
	public static final String NEVERSTOP_SAT_CNPJSOFTWAREHOUSE = "NEVERSTOP.SAT.CNPJSOFTWAREHOUSE";
	public static final String NEVERSTOP_SAT_CODIGOATIVACAO = "NEVERSTOP.SAT.CODIGOATIVACAO";
	public static final String NEVERSTOP_SAT_DIRETORIOLOG = "NEVERSTOP.SAT.DIRETORIOLOG";
	public static final String NEVERSTOP_SAT_VERSAOESQUEMA = "NEVERSTOP.SAT.VERSAOESQUEMA";
	public static final String NEVERSTOP_SAT_CAMPOSSATCONSULTAOFFLINE = "NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE";
	public static final String NEVERSTOP_SAT_SIGNAC = "NEVERSTOP.SAT.SIGNAC";
	public static final String NEVERSTOP_SAT_LINEDELIMITER = "NEVERSTOP.SAT.LINEDELIMITER";
	
	
	public static final String NEVERSTOP_MFE_ATIVO = "NEVERSTOP.MFE.ATIVO";
	public static final String NEVERSTOP_MFE_DIRETORIOENTRADA = "NEVERSTOP.MFE.DIRETORIOENTRADA";
	public static final String NEVERSTOP_MFE_DIRETORIOSAIDA = "NEVERSTOP.MFE.DIRETORIOSAIDA";
	public static final String NEVERSTOP_INICIACOMSISTEMA = "NEVERSTOP.INICIACOMSISTEMA";
	
	public static final String HIVEBOARDS_HOST = "HIVEBOARDS.HOST";
	public static final String HIVEBOARDS_PORT = "HIVEBOARDS.PORT";
	public static final String HIVEBOARDS_ROUTE = "HIVEBOARDS.ROUTE";
	public static final String HIVEBOARDS_ACTIVE = "HIVEBOARDS.ACTIVE";
	public static final String HIVEBOARDS_MINUTESTOSYNC = "HIVEBOARDS.MINUTESTOSYNC";
	
	
	public static final String NEVERSTOP_SAT_VALIDAR_ESQUEMA =  "NEVERSTOP.SAT.VALIDARESQUEMA";
	public static final String NEVERSTOP_SAT_REMOVERCARACTERESESPECIAIS =  "NEVERSTOP.SAT.REMOVERCARACTERESESPECIAIS";
	public static final String NEVERSTOP_VALIDAR_ESQUEMA_NFCE =  "NEVERSTOP.VALIDARESQUEMANFCE";
	

	public static final String NEVERSTOP_DIAS_DELECAO =  "NEVERSTOP.DIASDELECAO";
	
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_QRCODELATERAL = "NEVERSTOP.IMPRESSAO.ESCPOS.QRCODELATERAL";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_NOMEFANTASIA = "NEVERSTOP.IMPRESSAO.ESCPOS.NOMEFANTASIA";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_DESCONTOACRESCIMOITEM = "NEVERSTOP.IMPRESSAO.ESCPOS.DESCONTOACRESCIMOITEM";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_QTDELINHASPULAR = "NEVERSTOP.IMPRESSAO.ESCPOS.QTDELINHASPULAR";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_TIPOIMPRESSAO = "NEVERSTOP.IMPRESSAO.ESCPOS.TIPOIMPRESSAO";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_ALINHAMENTOTEXTO = "NEVERSTOP.IMPRESSAO.ESCPOS.ALINHAMENTOTEXTO";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_DESCRICAOITEMRESUMIDO = "NEVERSTOP.IMPRESSAO.ESCPOS.DESCRICAOITEMRESUMIDO";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_PAPERNAME = "NEVERSTOP.IMPRESSAO.ESCPOS.PAPERNAME";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_QTDEESPACOENTRELINHAS = "NEVERSTOP.IMPRESSAO.ESCPOS.QTDEESPACOENTRELINHAS";
	public static final String NEVERSTOP_IMPRESSAO_ESCPOS_CODIFICACAO_TEXTO = "NEVERSTOP.IMPRESSAO.ESCPOS.CODIFICAOTEXTO";
	
				
	public static final String NEVERSTOP_RESPONSAVELTECNICO_CNPJ =  "NEVERSTOP.RESPONSAVELTECNICO.CNPJ";
	public static final String NEVERSTOP_RESPONSAVELTECNICO_CONTATO = "NEVERSTOP.RESPONSAVELTECNICO.CONTATO";
	public static final String NEVERSTOP_RESPONSAVELTECNICO_EMAIL = "NEVERSTOP.RESPONSAVELTECNICO.EMAIL"; 
	public static final String NEVERSTOP_RESPONSAVELTECNICO_FONE = "NEVERSTOP.RESPONSAVELTECNICO.FONE"; 
	public static final String NEVERSTOP_RESPONSAVELTECNICO_ATIVO = "NEVERSTOP.RESPONSAVELTECNICO.ATIVO";
	
	
	public static final String NEVERSTOP_DESATIVAR_SISTEMA = ("NEVERSTOP.DESATIVARSISTEMA");
	
	/**
	 * Not final, but ARQUIVOPROPERTIES and ARQUIVOPROPERTIESBACKUP are computed from it once, at
	 * class initialization, so changing it later does not move either file.
	 */
	public static String ROOTRESOURCES = "resources";
	/**
	 * Resolved against the current working directory at class load; for a working directory of
	 * /app, getAbsolutePath gives "/app/.", so the path becomes
	 * "/app/./resources/nsconfig.properties", which names the same file as
	 * /app/resources/nsconfig.properties.
	 */
	public static String ARQUIVOPROPERTIES = new File(".").getAbsolutePath() + "/" + ROOTRESOURCES + "/nsconfig.properties";
	/**
	 * Built the same way as ARQUIVOPROPERTIES, in the same resources folder.
	 */
	public static String ARQUIVOPROPERTIESBACKUP = new File(".").getAbsolutePath() + "/" +ROOTRESOURCES+"/nsconfig_backup.tx2";
		
	/**
	 * Makes sure the settings file exists so the following read finds it, creating an empty file
	 * when it is missing. File.createNewFile throws IOException when the resources folder itself
	 * does not exist; that error is only printed, not rethrown, so the caller goes on and meets
	 * the failure on the read.
	 */
	private static void handleFile(){
		File arquivo = new File(ARQUIVOPROPERTIES);
		if (!arquivo.exists()) {
			TspdLog.log("TspdConfiguracao", Level.INFO,"Arquivo nsconfig.properties não existe. Arquivo criado.");
			try {
				arquivo.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Carrega as propriedades.
	 */
	public static void loadConfig(){
		try{
			// Runs before the read; a freshly created empty file yields an empty set, so every
			// section class is handed no stored values.
			handleFile();
			// The new set is assigned to the static field before it is filled, so if reading or
			// parsing throws, the field keeps this empty or partly loaded set instead of the one
			// held before.
			properties = new TspdProperties();
			String arquivo = TspdUtils.readTextFile(ARQUIVOPROPERTIES);
			properties.load(arquivo);
			
			
			// All five section loads read from the same set; if one throws, the ones after it are
			// skipped and keep their earlier values.
			TspdConfigEdoc.loadConfig(properties);
			TspdConfigNeverStop.loadConfig(properties);
			TspdConfigImpressao.loadConfig(properties);
			TspdConfigSat.loadConfig(properties);
			TspdConfigHiveBoards.loadConfig(properties);
			
		}catch (Exception ex) {
			// Any failure is wrapped and passed to TspdException.handleException instead of being
			// rethrown, so loadConfig does not itself propagate it; what the caller sees depends
			// on that handler.
			TspdException.handleException(new EspdNeverStopLoadConfigException(TspdConstMessages.ERRO_CARREGAR_CONFIGURACAO, "TspdConfiguracao", ex.getMessage()));
		}
	}

	/**
	 * Salva as propriedades.
	 */
	public static void saveConfig() {
		try {
			// Local variable that shadows the static field. The set starts empty, so any key that
			// none of the section classes or the bucket copy below writes is dropped from the file
			// on save.
			TspdProperties properties = new TspdProperties();
			
			TspdConfigEdoc.saveConfig(properties);
			TspdConfigNeverStop.saveConfig(properties);
			TspdConfigImpressao.saveConfig(properties);
			TspdConfigSat.saveConfig(properties);
			TspdConfigHiveBoards.saveConfig(properties);
			// Copies the S3 log bucket key from the current set, which getProperties reads from
			// disk if nothing is loaded yet; this must happen before store, or the key would be
			// lost from the file.
			properties.setProperty(TspdAmazonS3.NEVERSTOP_LOG_URLBUCKET, getProperties().getProperty(TspdAmazonS3.NEVERSTOP_LOG_URLBUCKET));
			
			// Overwrites the whole file, with an empty header comment.
			properties.store(new FileOutputStream(ARQUIVOPROPERTIES), "");
			// Reached only after store succeeds, so a failed save leaves the previous set in
			// memory.
			TspdConfiguracao.properties = properties;
		} catch (Exception e) {
			// Unlike loadConfig, save failures reach the caller; since saveConfig declares no
			// throws clause, this exception type must be unchecked.
			throw new EspdNeverStopSaveConfigException(TspdConstMessages.ERRO_SALVAR_CONFIGURACAO, "TspdConfiguracao",e.getMessage());
		}

	}


	/**
	 * Lazily loads the file on first use, but unlike loadConfig it does not run the section-class
	 * loads and catches nothing, so a read or parse error propagates to the caller and the field
	 * stays set to the new, unfilled instance.
	 */
	public static TspdProperties getProperties() {
		if (properties == null) {
			handleFile();
			properties = new TspdProperties();
			properties.load(TspdUtils.readTextFile(ARQUIVOPROPERTIES));
		}
		return properties;
	}
	
}
