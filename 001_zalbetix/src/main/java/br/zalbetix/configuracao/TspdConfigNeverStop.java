/*
 * Holds the Never Stop settings as process-wide static state and moves them to and from a
 * TspdProperties store under keys prefixed "NEVERSTOP.". Each setting has a string default
 * constant, and that same constant sets the field's first value and is the fallback in loadConfig
 * when a key is absent. loadConfig parses and stores every value, and saveConfig writes the same
 * keys back, so a load followed by a save keeps the stored keys. A few setters check their input:
 * the contingency justification must be 15 to 255 characters, retries are capped at 10, and the
 * two backup directories are created and then checked. The class also builds a per-machine token
 * from the first hardware address found and the working directory, and caches it.
 */
package br.zalbetix.configuracao;

import br.zalbetix.exceptions.EspdNeverStopCampoInvalidoException;
import br.zalbetix.types.TspdTipoEmissao;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import groovy.json.StringEscapeUtils;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.log4j.Level;

public abstract class TspdConfigNeverStop
{
	/**
	 * Used as the log source when token generation fails.
	 */
	private final static String className = TspdConfigNeverStop.class.getSimpleName();
	/**
	 * Defaults are kept as strings so one constant can feed both the field initializer, parsed
	 * where needed, and the string default passed to props.getProperty in loadConfig.
	 */
	public static final String DEFAULT_SERVIDORNS = "localhost";
	public static final String DEFAULT_PORTANS = "8082";
	public static final String DEFAULT_TIPOEMISSAO = "NORMAL";
	public static final String DEFAULT_DELIMITADORCAMPO = ",";
	public static final String DEFAULT_DELIMITADORLINHA = "\r\n";
	public static final String DEFAULT_FUSOHORARIO = "-02:00";
	public static final String DEFAULT_QUANTIDADETENTATIVASRECUPERACAO = "3";
	public static final String DEFAULT_DIRETORIOMONITORADO = "monitora";
	/**
	 * Comma-separated list of output column names, stored and saved as one string without being
	 * split here.
	 */
	public static final String DEFAULT_CAMPOSCONSULTAOFFLINE = "chave,ambiente,chavenotapendente,cstat,digestvalue,dtcontingencia,dtemissao,modoentrada,nnf,nprotenvio,quantidaderecuperacao,serie,sincronizadoedoc,situacao,situacaoedoc,xmotivo,cnf,pendenciaresolvida,cancelamentoforadoprazo,dtautorizacao";
	public static final String DEFAULT_TEMPOESPERASINCRONIA = "30000";
	public static final String DEFAULT_TEMPOESPERAMONITORAMENTOPASTA = "100";
	public static final String DEFAULT_JUSTIFICATIVACONTINGENCIA = "O servidor esta off-line";
	public static final String DEFAULT_OBTERCONFIGURACOESEDOC = "0";
	public static final String DEFAULT_FORCARCONTINGENCIA = "0";
	public static final String DEFAULT_ATIVARAUTOMATICAMENTE = "0";
	public static final String DEFAULT_PERMITIRDUPLICIDADECNF = "0";
	public static final String DEFAULT_VALIDARREGRASSEFAZ = "1";
	public static final String DEFAULT_ATIVARNUMERACAOAUTOMATICA = "1";
	public static final String DEFAULT_TEMPORESOLVEAUTOMATICO = "60";
	public static final String DEFAULT_ATIVARSEGURANCA = "0";
	public static final String DEFAULT_SENHASEGURANCA = "";
	public static final String DEFAULT_INICIARMINIMIZADO = "0";
	public static final String DEFAULT_SALVARARQUIVOSENVIO = "0";
	public static final String DEFAULT_DIRETORIOARQUIVOSENVIO = "resources/backup";
	public static final String DEFAULT_DIRETORIOCONTINGENCIAOFFLINEMONITOR = "resources/backup/ContingenciaOfflineMonitor";
	public static final String DEFAULT_RESPONSAVELTECNICOATIVO = "0";
	
	/**
	 * Servidor que ficará executando na nuvem
	 */
	private static String servidorNS = DEFAULT_SERVIDORNS;
	/**
	 * Porta de execução do servidor que ficará executando na nuvem
	 */
	private static int portaNS = Integer.valueOf(DEFAULT_PORTANS);

	/**
	 * valueOf needs TspdTipoEmissao to have a constant named exactly NORMAL, or initializing this
	 * class fails.
	 */
	private static TspdTipoEmissao tipoEmissao = TspdTipoEmissao.valueOf(DEFAULT_TIPOEMISSAO);
	
	/**
	 * Delimitador de campo para monitoramento dos XMLs gerados
	 */
	private static String delimitadorCampo = DEFAULT_DELIMITADORCAMPO;
	
	/**
	 * Delimitador de linha para monitoramento dos XMLs gerados
	 */
	private static String delimitadorLinha = DEFAULT_DELIMITADORLINHA;

	/**
	 * Hora de Brasilia: -02:00 (horario de verao)
	 * Hora de Brasilia: -03:00 (horario normal)
	 * Hora do Acre: -04:00 (horario normal),
	 * Hora da Ilha Fernando de Noronha: -02:00 (horario normal)
	 */
	private static String fusoHorario = DEFAULT_FUSOHORARIO;
	
	/**
	 * Data/Hora de inicio/fim da contingencia.
	 */
	private static String dhCont = "";
	
	/**
	 * Quantidade de tentativas de reconsulta do protocolo e chave de acesso (máximo de 10)
	 */
	private static int quantidadeTentativasRecuperacao = Integer.valueOf(DEFAULT_QUANTIDADETENTATIVASRECUPERACAO);
	
	/**
	 * Caminho para as pastas que serão monitoradas
	 */
	private static String diretorioMonitorado = DEFAULT_DIRETORIOMONITORADO;
	
	/**
	 * Campos de saída da consulta offline, separados por vírgulas.
	 */
	private static String camposConsultaOffline = DEFAULT_CAMPOSCONSULTAOFFLINE;
	
	/**
	 * Tempo de espera para gravar arquivos de contingencia offLine.
	 */
	private static int tempoEsperaSincronia = Integer.valueOf(DEFAULT_TEMPOESPERASINCRONIA);
	
	/**
	 * Tempo de espera entre um arquivo lido e outro
	 */
	private static int tempoEsperaMonitoramentoPasta = Integer.valueOf(DEFAULT_TEMPOESPERAMONITORAMENTOPASTA);
	
	/**
	 * Justifiva utilizada para ativar a contingência (15 a 255 caracteres).
	 */
	private static String justificativaContingencia = DEFAULT_JUSTIFICATIVACONTINGENCIA;
	
	/**
	 * Indica que ira obter as configurações da empresa a partir do Edoc.
	 */
	private static boolean obterConfiguracoesEdoc = TspdUtils.convertBitToBoolean(DEFAULT_OBTERCONFIGURACOESEDOC);
	
	/**
	 * Indica se deve previamente forçar o sistema para entrar em contingência
	 */
	private static boolean forcarContingencia = TspdUtils.convertBitToBoolean(DEFAULT_FORCARCONTINGENCIA);
	
	/**
	 * Se o status Offline do Edoc estiver como não problema então ativa contingencia offline para
	 * o cliente, caso contrário, volta o cliente para servidor on-line (somente em caso de contingencia
	 * ativada por problema de rede)
	 */
	private static boolean ativarAutomaticamente = TspdUtils.convertBitToBoolean(DEFAULT_ATIVARAUTOMATICAMENTE);
	
	/**
	 * Permitir ou não que os CNPJ's possuam duplicidade de CNF/Serie/Numeração dentro do Never Stop
	 */
	private static boolean permitirDuplicidadeCnf = TspdUtils.convertBitToBoolean(DEFAULT_PERMITIRDUPLICIDADECNF);
	
	/**
	 * Indica se as regras da SEFAZ devem ser validadas
	 */
	private static boolean validarRegrasSefaz = TspdUtils.convertBitToBoolean("0");
	
	/**
	 * Atribui-se número automaticamente para ações repetidas.
	 */
	private static boolean ativarNumeracaoAutomatica = TspdUtils.convertBitToBoolean(DEFAULT_ATIVARNUMERACAOAUTOMATICA);
	
	/**
	 * Tempo de espera para resolução automática.
	 */
	private static int tempoResolveAutomatico = Integer.valueOf(DEFAULT_TEMPORESOLVEAUTOMATICO);
	
	/**
	 * Indica se a proteção por senha de segurança está ativa
	 */
	private static boolean ativarSeguranca = TspdUtils.convertBitToBoolean(DEFAULT_ATIVARSEGURANCA);
	
	/**
	 * Senha de segurança para alterações de configurações
	 */
	private static String senhaSeguranca = DEFAULT_SENHASEGURANCA;
	
	/**
	 * Configuração para iniciar minimizado ou não
	 */
	private static boolean iniciarminimizado = TspdUtils.convertBitToBoolean(DEFAULT_INICIARMINIMIZADO);
	
	/**
	 * Se sim, os arquivos de envio serão salvos no diretório de backup dos arquivos de envio
	 */
	private static boolean salvarArquivosEnvio = TspdUtils.convertBitToBoolean(DEFAULT_SALVARARQUIVOSENVIO);
	
	/**
	 * Diretório para backup dos arquivos de envio
	 */
	private static String diretorioArquivosEnvio = DEFAULT_DIRETORIOARQUIVOSENVIO;
	
	/**
	 * Diretório da contingência offline do monitor
	 */
	private static String diretorioContingenciaOfflineMonitor = DEFAULT_DIRETORIOCONTINGENCIAOFFLINEMONITOR;
	
	/**
	 * Indica se o never stop está ativo
	 */
	private static boolean neverstopAtivo = false;
	
	/**
	 * Token único da máquina (MD5 do MAC address e do diretório atual)
	 */
	private static String uniqueToken = "";
	
	/**
	 * True caso a opção de "bloquear arquivos de entrada duplicados" do never stop estiver ativado
	 */
	private static boolean bloquearArquivosDuplicados = false;
	
	/**
	 * True caso a opção Iniciar com o Sistema estiver ativa
	 */
	private static boolean iniciaComSistema = false;
	
	/**
	 * True caso a validação de schema da NFCe estiver ativa
	 */
	private static boolean validarSchemaNFCe = false;
	
	/**
	 * Variáveis referentes ao responsavel técnico
	 */
	private static String responsavelTecnicoCnpj = "";
	private static String responsavelTecnicoContato = "";
	private static String responsavelTecnicoEmail = "";
	private static String responsavelTecnicoFone = "";
	private static boolean responsavelTecnicoAtivo = TspdUtils.convertBitToBoolean(DEFAULT_RESPONSAVELTECNICOATIVO);;
	
	/**
	 * Quantidade de dias para deleção automática.
	 * Valor default de 7 dias, pode ser definido pelo config
	 */ 
	private static int qtdeDiasDelecao = 7;
	
	/**
	 * Overwrites every persisted field from props, taking the matching DEFAULT_ constant when a
	 * key is missing. The numeric and enum conversions throw on bad text: parseInt or valueOf
	 * throws NumberFormatException on "abc", and TspdTipoEmissao.valueOf throws
	 * IllegalArgumentException for an unknown name. When that happens, loading stops there, and
	 * the fields not yet assigned keep their earlier values.
	 */
	public static void loadConfig(TspdProperties props)
	{
		servidorNS = props.getProperty("NEVERSTOP.SERVIDORNS", DEFAULT_SERVIDORNS);
		portaNS = Integer.parseInt(props.getProperty("NEVERSTOP.PORTANS", DEFAULT_PORTANS));
		// Upper-casing first lets a file value such as "normal" match the enum constant NORMAL.
		tipoEmissao = TspdTipoEmissao.valueOf(props.getProperty("NEVERSTOP.TIPOEMISSAO", DEFAULT_TIPOEMISSAO).toUpperCase());
		// Both delimiters are read with getPropertyWithoutTrim instead of getProperty, like the
		// security password further down.
		delimitadorCampo = props.getPropertyWithoutTrim("NEVERSTOP.DELIMITADORCAMPO", DEFAULT_DELIMITADORCAMPO);
		delimitadorLinha = props.getPropertyWithoutTrim("NEVERSTOP.DELIMITADORLINHA", DEFAULT_DELIMITADORLINHA);
		fusoHorario = props.getProperty("NEVERSTOP.FUSOHORARIO", DEFAULT_FUSOHORARIO);
		// Assigned directly, so the cap of 10 in setQuantidadeTentativasRecuperacao is not applied
		// to the loaded value.
		quantidadeTentativasRecuperacao = Integer.parseInt(props.getProperty("NEVERSTOP.QUANTIDADETENTATIVASRECUPERACAO", DEFAULT_QUANTIDADETENTATIVASRECUPERACAO));
		diretorioMonitorado = props.getProperty("NEVERSTOP.DIRETORIOMONITORADO", DEFAULT_DIRETORIOMONITORADO);
		setCamposConsultaOffline(props.getProperty("NEVERSTOP.CAMPOSCONSULTAOFFLINE", DEFAULT_CAMPOSCONSULTAOFFLINE));
		tempoEsperaSincronia = Integer.parseInt(props.getProperty("NEVERSTOP.TEMPOESPERASINCRONIA", DEFAULT_TEMPOESPERASINCRONIA));
		tempoEsperaMonitoramentoPasta = Integer.parseInt(props.getProperty("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA", DEFAULT_TEMPOESPERAMONITORAMENTOPASTA));
		
		// Same length rule as setJustificativaContingencia, written inline. A 5-character text
		// such as "curto" is logged and replaced by the 24-character default, while a text of
		// exactly 15 or 255 characters is kept.
		String justificativaTmp = props.getProperty("NEVERSTOP.JUSTIFICATIVACONTINGENCIA", DEFAULT_JUSTIFICATIVACONTINGENCIA);
		if (justificativaTmp.length() >= 15 && justificativaTmp.length() <= 255) {
			justificativaContingencia = justificativaTmp;
		} else {
			TspdLog.log(TspdConfigNeverStop.class.getSimpleName(), "Justificativa de contingência \"" + justificativaTmp + "\" fora do tamanho permitido (15 a 255 caracteres). Alterando para justificativa padrão.", Level.INFO);
			justificativaContingencia = DEFAULT_JUSTIFICATIVACONTINGENCIA;
		}
		
		setObterConfiguracoesEdoc(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.OBTERCONFIGURACOESEDOC", DEFAULT_OBTERCONFIGURACOESEDOC)));
		setForcarContingencia(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.FORCARCONTINGENCIA", DEFAULT_FORCARCONTINGENCIA)));
		setAtivarAutomaticamente(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.ATIVARAUTOMATICAMENTE", DEFAULT_ATIVARAUTOMATICAMENTE)));
		setPermitirDuplicidadeCnf(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.PERMITIRDUPLICIDADECNF", DEFAULT_PERMITIRDUPLICIDADECNF)));
		setValidarRegrasSefaz(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.VALIDARREGRASSEFAZ", DEFAULT_VALIDARREGRASSEFAZ)));
		setAtivarNumeracaoAutomatica(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.ATIVARNUMERACAOAUTOMATICA", DEFAULT_ATIVARNUMERACAOAUTOMATICA)));
		// Integer.valueOf returns an Integer that is unboxed into the int parameter, and it throws
		// NumberFormatException on non-numeric text.
		setTempoResolveAutomatico(Integer.valueOf(props.getProperty("NEVERSTOP.TEMPORESOLVEAUTOMATICO", DEFAULT_TEMPORESOLVEAUTOMATICO)));
		setAtivarSeguranca(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.ATIVARSEGURANCA", DEFAULT_ATIVARSEGURANCA)));
		senhaSeguranca = props.getPropertyWithoutTrim("NEVERSTOP.SENHASEGURANCA", DEFAULT_SENHASEGURANCA);
		setSalvarArquivosEnvio(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.SALVARARQUIVOSENVIO", DEFAULT_SALVARARQUIVOSENVIO)));
		setDiretorioArquivosEnvio(props.getProperty("NEVERSTOP.DIRETORIOARQUIVOSENVIO", DEFAULT_DIRETORIOARQUIVOSENVIO));
		setDiretorioContingenciaOfflineMonitor(props.getProperty("NEVERSTOP.DIRETORIOCONTINGENCIAOFFLINEMONITOR", DEFAULT_DIRETORIOCONTINGENCIAOFFLINEMONITOR));
		setIniciarMinimizado(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.INICIARMINIMIZADO", DEFAULT_INICIARMINIMIZADO)));
		setBloquearArquivosDuplicados(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.BLOQUEARARQUIVOSDUPLICADOS", "0")));
		setIniciaComSistema(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.INICIACOMSISTEMA", "0")));
		// This is the only flag read without a default argument, so what convertBitToBoolean gets
		// for a missing key is whatever getProperty returns with no fallback.
		validarSchemaNFCe = TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.VALIDARESQUEMANFCE"));
		setResponsavelTecnicoAtivo(TspdUtils.convertBitToBoolean(props.getProperty("NEVERSTOP.RESPONSAVELTECNICO.ATIVO", DEFAULT_RESPONSAVELTECNICOATIVO)));
		setResponsavelTecnicoCnpj(props.getProperty("NEVERSTOP.RESPONSAVELTECNICO.CNPJ", ""));
		setResponsavelTecnicoContato(props.getProperty("NEVERSTOP.RESPONSAVELTECNICO.CONTATO", ""));
		setResponsavelTecnicoEmail(props.getProperty("NEVERSTOP.RESPONSAVELTECNICO.EMAIL", ""));;
		setResponsavelTecnicoFone(props.getProperty("NEVERSTOP.RESPONSAVELTECNICO.FONE", ""));
		// The fallback "7" matches the field's first value of 7, so a missing key gives the same
		// result as never loading.
		setDiasDelecao(Integer.valueOf(props.getProperty("NEVERSTOP.DIASDELECAO", "7")));
	};
	
	/**
	 * Writes each persisted setting back under the key loadConfig reads, turning booleans into bit
	 * strings with convertBooleanToBit. No key is written for dhCont, neverstopAtivo or
	 * uniqueToken, so they last only while the process runs.
	 */
	public static void saveConfig(TspdProperties props) throws NoSuchAlgorithmException
	{
		props.setProperty("NEVERSTOP.SERVIDORNS", servidorNS);
		props.setProperty("NEVERSTOP.PORTANS", Integer.toString(portaNS));
		props.setProperty("NEVERSTOP.TIPOEMISSAO", tipoEmissao.toString());
		props.setProperty("NEVERSTOP.DELIMITADORCAMPO", delimitadorCampo);
		props.setProperty("NEVERSTOP.DELIMITADORLINHA", delimitadorLinha);
		props.setProperty("NEVERSTOP.FUSOHORARIO", fusoHorario);
		props.setProperty("NEVERSTOP.QUANTIDADETENTATIVASRECUPERACAO", Integer.toString(quantidadeTentativasRecuperacao));
		props.setProperty("NEVERSTOP.DIRETORIOMONITORADO", diretorioMonitorado);
		// Written through the getters, so the delimiter keys above get the raw stored text while
		// the directory keys below get the separator-converted paths.
		props.setProperty("NEVERSTOP.CAMPOSCONSULTAOFFLINE", getCamposConsultaOffline());
		props.setProperty("NEVERSTOP.TEMPOESPERASINCRONIA", Integer.toString(tempoEsperaSincronia));
		props.setProperty("NEVERSTOP.TEMPOESPERAMONITORAMENTOPASTA", Integer.toString(tempoEsperaMonitoramentoPasta));
		props.setProperty("NEVERSTOP.JUSTIFICATIVACONTINGENCIA", justificativaContingencia);
		props.setProperty("NEVERSTOP.OBTERCONFIGURACOESEDOC", TspdUtils.convertBooleanToBit(isObterConfiguracoesEdoc()));
		props.setProperty("NEVERSTOP.FORCARCONTINGENCIA", TspdUtils.convertBooleanToBit(isForcarContingencia()));
		props.setProperty("NEVERSTOP.ATIVARAUTOMATICAMENTE", TspdUtils.convertBooleanToBit(isAtivarAutomaticamente()));
		props.setProperty("NEVERSTOP.PERMITIRDUPLICIDADECNF", TspdUtils.convertBooleanToBit(isPermitirDuplicidadeCnf()));
		props.setProperty("NEVERSTOP.VALIDARREGRASSEFAZ", TspdUtils.convertBooleanToBit(isValidarRegrasSefaz()));
		props.setProperty("NEVERSTOP.ATIVARNUMERACAOAUTOMATICA", TspdUtils.convertBooleanToBit(isAtivarNumeracaoAutomatica()));
		props.setProperty("NEVERSTOP.TEMPORESOLVEAUTOMATICO", String.valueOf(getTempoResolveAutomatico()));
		props.setProperty("NEVERSTOP.ATIVARSEGURANCA", TspdUtils.convertBooleanToBit(isAtivarSeguranca()));
		// The password is not written with setProperty. It goes to TspdUtils.tratarSenha along
		// with the store and the key, and that helper decides what is stored.
		TspdUtils.tratarSenha(props, "NEVERSTOP.SENHASEGURANCA", senhaSeguranca);
		props.setProperty("NEVERSTOP.SALVARARQUIVOSENVIO", TspdUtils.convertBooleanToBit(getSalvarArquivosEnvio()));
		props.setProperty("NEVERSTOP.DIRETORIOARQUIVOSENVIO", getDiretorioArquivosEnvio());
		props.setProperty("NEVERSTOP.DIRETORIOCONTINGENCIAOFFLINEMONITOR", getDiretorioContingenciaOfflineMonitor());
		props.setProperty("NEVERSTOP.INICIARMINIMIZADO", TspdUtils.convertBooleanToBit(isIniciarMinimizado()));
		props.setProperty("NEVERSTOP.BLOQUEARARQUIVOSDUPLICADOS", TspdUtils.convertBooleanToBit(isBloquearArquivosDuplicados()));
		props.setProperty("NEVERSTOP.INICIACOMSISTEMA", TspdUtils.convertBooleanToBit(isIniciaComSistema()));
		props.setProperty("NEVERSTOP.VALIDARESQUEMANFCE", TspdUtils.convertBooleanToBit(isValidarSchemaNFCe()));
		props.setProperty("NEVERSTOP.RESPONSAVELTECNICO.ATIVO", TspdUtils.convertBooleanToBit(isResponsavelTecnicoAtivo()));
		props.setProperty("NEVERSTOP.RESPONSAVELTECNICO.CNPJ", getResponsavelTecnicoCnpj());
		props.setProperty("NEVERSTOP.RESPONSAVELTECNICO.CONTATO", getResponsavelTecnicoContato());
		props.setProperty("NEVERSTOP.RESPONSAVELTECNICO.EMAIL", getResponsavelTecnicoEmail());
		props.setProperty("NEVERSTOP.RESPONSAVELTECNICO.FONE", getResponsavelTecnicoFone());
		props.setProperty("NEVERSTOP.DIASDELECAO", String.valueOf(getDiasDelecao()));
	};
	
	//region Getter/Setters
	
	public static String getServidorNS()
	{
		return servidorNS;
	};
	
	public static void setServidorNS(String servidorNS)
	{
		TspdConfigNeverStop.servidorNS = servidorNS;
	};
	
	public static int getPortaNS()
	{
		return portaNS;
	};
	
	public static void setPortaNS(int portaNS)
	{
		TspdConfigNeverStop.portaNS = portaNS;
	};
	
	public static TspdTipoEmissao getTipoEmissao()
	{
		return tipoEmissao;
	};
	
	public static void setTipoEmissao(TspdTipoEmissao tipoEmissao)
	{
		TspdConfigNeverStop.tipoEmissao = tipoEmissao;
	};
	
	public static String getDelimitadorCampo()
	{
		return delimitadorCampo;
	};
	
	public static void setDelimitadorCampo(String delimitadorCampo)
	{
		TspdConfigNeverStop.delimitadorCampo = delimitadorCampo;
	};
	
	/**
	 * The field keeps the text as configured, and this getter turns Java escape sequences into
	 * real characters. For example, the four typed characters backslash, r, backslash, n become CR
	 * LF. The default is already a real CR LF and passes through unchanged, and saveConfig writes
	 * the raw escaped form so it loads back the same way.
	 */
	public static String getDelimitadorLinha()
	{
		return StringEscapeUtils.unescapeJava(delimitadorLinha);
	};
	
	public static void setDelimitadorLinha(String delimitadorLinha)
	{
		TspdConfigNeverStop.delimitadorLinha = delimitadorLinha;
	};
	
	
	public static String getFusoHorario()
	{
		return fusoHorario;
	};
	
	public static void setFusoHorario(String fusoHorario)
	{
		TspdConfigNeverStop.fusoHorario = fusoHorario;
	};
	
	/**
	 * dhCont has no property key, so it is only set at run time through setDhCont and starts empty
	 * on each run.
	 */
	public static String getDhCont()
	{
		return dhCont;
	};
	
	public static void setDhCont(String dhCont)
	{
		TspdConfigNeverStop.dhCont = dhCont;
	};
	
	public static int getQuantidadeTentativasRecuperacao()
	{
		return quantidadeTentativasRecuperacao;
	};
	
	/**
	 * Values above 10 are clamped, so 15 is stored as 10. Zero and negative values are stored
	 * unchanged.
	 */
	public static void setQuantidadeTentativasRecuperacao(int quantidadeTentativasRecuperacao)
	{
		//máximo de 10
		if(quantidadeTentativasRecuperacao > 10)
			quantidadeTentativasRecuperacao = 10;
		
		TspdConfigNeverStop.quantidadeTentativasRecuperacao = quantidadeTentativasRecuperacao;
	};
	
	public static String getDiretorioMonitorado()
	{
		return diretorioMonitorado;
	};
	
	public static void setDiretorioMonitorado(String diretorioMonitorado)
	{
		TspdConfigNeverStop.diretorioMonitorado = diretorioMonitorado;
	};
	
	public static String getCamposConsultaOffline()
	{
		return camposConsultaOffline;
	};
	
	public static void setCamposConsultaOffline(String camposConsultaOffline)
	{
		TspdConfigNeverStop.camposConsultaOffline = camposConsultaOffline;
	};
	
	public static int getTempoEsperaSincronia()
	{
		return tempoEsperaSincronia;
	};
	
	public static void setTempoEsperaSincronia(int tempoEsperaSincronia)
	{
		TspdConfigNeverStop.tempoEsperaSincronia = tempoEsperaSincronia;
	};
	
	public static int getTempoEsperaMonitoramentoPasta()
	{
		return tempoEsperaMonitoramentoPasta;
	};
	
	public static void setTempoEsperaMonitoramentoPasta(int tempoEsperaMonitoramentoPasta)
	{
		TspdConfigNeverStop.tempoEsperaMonitoramentoPasta = tempoEsperaMonitoramentoPasta;
	};
	
	public static String getJustificativaContingencia()
	{
		return justificativaContingencia;
	};
	
	/**
	 * Out-of-range text is not rejected. It is logged at INFO and the default justification is
	 * stored instead. A null argument throws NullPointerException at length().
	 */
	public static void setJustificativaContingencia(String justificativaContingencia)
	{
		if (justificativaContingencia.length() >= 15 && justificativaContingencia.length() <= 255) {
			TspdConfigNeverStop.justificativaContingencia = justificativaContingencia;
		} else {
			TspdLog.log(TspdConfigNeverStop.class.getSimpleName(), "Justificativa de contingência \"" + justificativaContingencia + "\" fora do tamanho permitido (15 a 255 caracteres). Alterando para justificativa padrão.", Level.INFO);
			TspdConfigNeverStop.justificativaContingencia = DEFAULT_JUSTIFICATIVACONTINGENCIA;
		}
	};
	
	public static boolean isObterConfiguracoesEdoc()
	{
		return obterConfiguracoesEdoc;
	};
	
	public static void setObterConfiguracoesEdoc(boolean obterConfiguracoesEdoc)
	{
		TspdConfigNeverStop.obterConfiguracoesEdoc = obterConfiguracoesEdoc;
	};
	
	public static boolean isForcarContingencia()
	{
		return forcarContingencia;
	};
	
	public static void setForcarContingencia(boolean forcarContingencia)
	{
		TspdConfigNeverStop.forcarContingencia = forcarContingencia;
	};
	
	public static boolean isAtivarAutomaticamente()
	{
		return ativarAutomaticamente;
	};
	
	public static void setAtivarAutomaticamente(boolean ativarAutomaticamente)
	{
		TspdConfigNeverStop.ativarAutomaticamente = ativarAutomaticamente;
	};
	
	public static boolean isPermitirDuplicidadeCnf()
	{
		return permitirDuplicidadeCnf;
	};
	
	public static void setPermitirDuplicidadeCnf(boolean permitirDuplicidadeCnf)
	{
		TspdConfigNeverStop.permitirDuplicidadeCnf = permitirDuplicidadeCnf;
	};
	
	public static boolean isValidarRegrasSefaz()
	{
		return validarRegrasSefaz;
	};
	
	public static void setValidarRegrasSefaz(boolean validarRegrasSefaz)
	{
		TspdConfigNeverStop.validarRegrasSefaz = validarRegrasSefaz;
	};
	
	public static boolean isAtivarNumeracaoAutomatica()
	{
		return ativarNumeracaoAutomatica;
	};
	
	public static void setAtivarNumeracaoAutomatica(boolean ativarNumeracaoAutomatica)
	{
		TspdConfigNeverStop.ativarNumeracaoAutomatica = ativarNumeracaoAutomatica;
	};
	
	public static int getTempoResolveAutomatico()
	{
		return tempoResolveAutomatico;
	}
	
	public static void setTempoResolveAutomatico(int tempoResolveAutomatico)
	{
		TspdConfigNeverStop.tempoResolveAutomatico = tempoResolveAutomatico;
	}
	
	public static boolean isAtivarSeguranca()
	{
		return ativarSeguranca;
	};
	
	public static void setAtivarSeguranca(boolean ativarSeguranca)
	{
		TspdConfigNeverStop.ativarSeguranca = ativarSeguranca;
	};
	
	public static String getSenhaSeguranca()
	{
		return senhaSeguranca;
	};
	
	public static void setSenhaSeguranca(String senhaSeguranca)
	{
		TspdConfigNeverStop.senhaSeguranca = senhaSeguranca;
	};
	
	public static boolean isIniciarMinimizado()
	{
		return iniciarminimizado;
	};
	
	/**
	 * Whatever is passed is stored as the start-minimized flag, and isIniciarMinimizado returns
	 * that same value.
	 */
	public static void setIniciarMinimizado(boolean maximizar)
	{
		TspdConfigNeverStop.iniciarminimizado = maximizar;
	};
	
	public static boolean getSalvarArquivosEnvio()
	{
		return salvarArquivosEnvio;
	};
	
	public static void setSalvarArquivosEnvio(boolean salvarArquivosEnvio)
	{
		TspdConfigNeverStop.salvarArquivosEnvio = salvarArquivosEnvio;
	};
	
	/**
	 * Replaces every match of the regex TspdUtils.backSlashWindows with the platform separator,
	 * then passes the result through Paths.get. An invalid path string therefore surfaces here as
	 * InvalidPathException. quoteReplacement is required because on Windows the separator is a
	 * backslash, which replaceAll would otherwise read as an escape in the replacement.
	 */
	public static String getDiretorioArquivosEnvio()
	{
		return Paths.get(TspdConfigNeverStop.diretorioArquivosEnvio.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator))).toString();
	};
	
	/**
	 * A non-empty path is stored. An empty argument leaves the stored path as it was, and the
	 * default path is then the one created and checked below. The exception thrown is unchecked,
	 * because the method declares no throws clause.
	 */
	public static void setDiretorioArquivosEnvio(String diretorioArquivosEnvio)
	{
	    
	    if (!diretorioArquivosEnvio.isEmpty())
	    {
	        TspdConfigNeverStop.diretorioArquivosEnvio = diretorioArquivosEnvio;
	    }
	    else
	    {
	        diretorioArquivosEnvio = DEFAULT_DIRETORIOARQUIVOSENVIO;
	    }
	    
		// The directory is forced to exist before the check, so a path that does not exist yet
		// passes as long as it can be created.
		TspdUtils.forceDirectory(diretorioArquivosEnvio);
		
		if(!TspdUtils.isDiretorioValido(diretorioArquivosEnvio))
			throw new EspdNeverStopCampoInvalidoException("Diretório para backup de arquivos de envio inválido", TspdConfigNeverStop.class.getSimpleName());
	};
	
	public static boolean isNeverstopAtivo()
	{
		return neverstopAtivo;
	};
	
	public static void setNeverstopAtivo(boolean neverstopAtivo)
	{
		TspdConfigNeverStop.neverstopAtivo = neverstopAtivo;
	};
	
	/**
	 * Applies the same separator replacement as getDiretorioArquivosEnvio but skips the Paths.get
	 * step, so the string is returned as replaced without being parsed as a path.
	 */
	public static String getDiretorioContingenciaOfflineMonitor()
	{
		return diretorioContingenciaOfflineMonitor.replaceAll(TspdUtils.backSlashWindows, Matcher.quoteReplacement(File.separator));
	};
	
	/**
	 * Follows the same pattern as setDiretorioArquivosEnvio. Non-empty input is stored, empty
	 * input leaves the field unchanged and forces and checks the default path, and an invalid
	 * directory throws an unchecked EspdNeverStopCampoInvalidoException.
	 */
	public static void setDiretorioContingenciaOfflineMonitor(String diretorioContingenciaOfflineMonitor)
	{
        if (!diretorioContingenciaOfflineMonitor.isEmpty())
        {
            TspdConfigNeverStop.diretorioContingenciaOfflineMonitor = diretorioContingenciaOfflineMonitor;
        }
        else
        {
            diretorioContingenciaOfflineMonitor = DEFAULT_DIRETORIOCONTINGENCIAOFFLINEMONITOR;
        }
        
		TspdUtils.forceDirectory(diretorioContingenciaOfflineMonitor);
		
		if(!TspdUtils.isDiretorioValido(diretorioContingenciaOfflineMonitor))
			throw new EspdNeverStopCampoInvalidoException("Diretório da contingência offline do monitor inválido", TspdConfigNeverStop.class.getSimpleName());
	};
	
	/**
	 * @return token único da máquina, gerado na primeira chamada
	 */
	public static String getUniqueToken()
	{
		// The empty string means not yet generated. Because a failed generation also returns "", a
		// later call tries again rather than caching the failure.
		if (uniqueToken.equals(""))
		{
			uniqueToken = generateUniqueToken();
		}
		return uniqueToken;
	}
	
	/**
	 * Returns the MD5 string that TspdUtils.strToMD5 computes over the first hardware address
	 * concatenated with the absolute working directory. The same machine run from two different
	 * directories therefore gets two different tokens. Any exception, including SocketException
	 * from the interface scan, is logged at ERROR and yields "".
	 */
	private static String generateUniqueToken()
	{
		// An empty relative path resolves against the current working directory, so
		// getAbsolutePath returns that directory.
		final File file = new File("");
		
		String token = "";
		
		try
		{
			token = TspdUtils.strToMD5(TspdConfigNeverStop.getMacAddress() + file.getAbsolutePath());
		}
		catch (Exception e)
		{
			TspdLog.log(className, Level.ERROR, "Erro ao gerar token unico do neverstop: " + e.getMessage());
		}
		
		return token;
	}
	
	/**
	 * Scans the network interfaces in the order the platform enumerates them and returns the
	 * hardware address of the first one that has a non-empty address. It returns "" when none has
	 * one. The map keyed by interface name collects every address, but only the entry for that
	 * first interface is read back.
	 */
	private static String getMacAddress() throws SocketException
	{
		String result = null;
		Map<String, String> resultList = new HashMap<String, String>();
		
		final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
		
		while (networks.hasMoreElements())
		{
			final NetworkInterface network = networks.nextElement();
			// Interfaces without a hardware address, such as loopback on most systems, return null
			// and are skipped.
			final byte[] mac = network.getHardwareAddress();
			
			if (mac != null)
			{
				final StringBuilder sb = new StringBuilder();
				for (int i = 0; i < mac.length; i++)
				{
					// Each byte becomes two uppercase hex digits joined by hyphens, so the bytes
					// 0x0A, 0xB1 give "0A-B1". Formatter treats a negative byte as its unsigned
					// value for %X, which is why 0xB1 prints as B1 and not as a sign-extended
					// number.
					sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
				}
				
				// A zero-length address leaves the builder empty, so that interface is neither
				// recorded nor chosen.
				if (!sb.toString().isEmpty())
				{
					resultList.put(network.getName(), sb.toString());
				}
				
				// The result == null test pins the choice to the first qualifying interface, and
				// later interfaces do not replace it.
				if (!sb.toString().isEmpty() && result == null)
				{
					result = network.getName();
				}
			}
		}
		
		if (result != null)
		{
			return resultList.get(result);
		}
		else
		{
			return "";
		}
	}
	
	public static boolean isBloquearArquivosDuplicados()
	{
		return bloquearArquivosDuplicados;
	}
	
	public static void setBloquearArquivosDuplicados(boolean bloquear)
	{
		TspdConfigNeverStop.bloquearArquivosDuplicados = bloquear;
	}

	public static boolean isIniciaComSistema() {
		return iniciaComSistema;
	}

	public static void setIniciaComSistema(boolean iniciaComSistema) {
		TspdConfigNeverStop.iniciaComSistema = iniciaComSistema;
	}
	
	public static boolean isValidarSchemaNFCe() {
		return validarSchemaNFCe;
	}
	
	public static void setValidarSchemaNFCe(boolean validarSchemaNFCe) {
		TspdConfigNeverStop.validarSchemaNFCe = validarSchemaNFCe;
	}
	
	public static String getResponsavelTecnicoCnpj() {
		return responsavelTecnicoCnpj;
	}

	public static void setResponsavelTecnicoCnpj(String responsavelTecnicoCnpj) {
		TspdConfigNeverStop.responsavelTecnicoCnpj = responsavelTecnicoCnpj;
	}

	public static String getResponsavelTecnicoContato() {
		return responsavelTecnicoContato;
	}

	public static void setResponsavelTecnicoContato(String responsavelTecnicoContato) {
		TspdConfigNeverStop.responsavelTecnicoContato = responsavelTecnicoContato;
	}

	public static String getResponsavelTecnicoEmail() {
		return responsavelTecnicoEmail;
	}

	public static void setResponsavelTecnicoEmail(String responsavelTecnicoEmail) {
		TspdConfigNeverStop.responsavelTecnicoEmail = responsavelTecnicoEmail;
	}

	public static String getResponsavelTecnicoFone() {
		return responsavelTecnicoFone;
	}

	public static void setResponsavelTecnicoFone(String responsavelTecnicoFone) {
		TspdConfigNeverStop.responsavelTecnicoFone = responsavelTecnicoFone;
	}

	public static boolean isResponsavelTecnicoAtivo() {
		return responsavelTecnicoAtivo;
	}

	public static void setResponsavelTecnicoAtivo(boolean responsavelTecnicoAtivo) {
		TspdConfigNeverStop.responsavelTecnicoAtivo = responsavelTecnicoAtivo;
	}
	
	public static int getDiasDelecao() {
		return qtdeDiasDelecao;
	}

	/**
	 * No range check is applied, so zero or negative day counts are stored as given. loadConfig
	 * reaches this setter through Integer.valueOf, which throws on non-numeric text.
	 */
	public static void setDiasDelecao(int qtdeDiasDelecao) {
		TspdConfigNeverStop.qtdeDiasDelecao = qtdeDiasDelecao;
	}
	

	//endregion
}
