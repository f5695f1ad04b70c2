/*
 * Keeps the SAT and MFE settings as static state shared by the whole process, read from and
 * written to a TspdProperties object under NEVERSTOP.SAT.* and NEVERSTOP.MFE.* keys. loadConfig
 * replaces the fields it reads, so a value set through a setter before it runs is overwritten.
 * saveConfig writes those same keys back, leaving out the mock flag and the license map. It also
 * holds a per-id license map, and each isLicencaValida lookup outside test mode pushes its result
 * to the registered label listeners.
 */
package br.zalbetix.configuracao;

import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdUtils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TspdConfigSat {

	private static boolean satAtivo;
	private static String caminhoDllSat = "";

	private static String cnpjSoftwareHouseSat = "";

	private static String codigoAtivacaoSat = "";

	private static String diretorioLogSat = "";

	private static TspdVersaoEsquemaSat versaoEsquemaSat;

	private static boolean isMockSat;

	/**
	 * Comma-separated field list, used as the initial value and as the loadConfig fallback for
	 * NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE.
	 */
	public static final String DEFAULT_CAMPOSSATCONSULTAOFFLINE = "chave,ambiente,cstat,digestvalue,dtemissao,hemi,ncfe,cnf,numerocaixa,situacao,xmotivo,cnf,idintegracao,chavecanc";

	private static String camposSatConsultaOffline = DEFAULT_CAMPOSSATCONSULTAOFFLINE;

	private static String signAC = "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT";

	public static final String DEFAULT_PERMITIRDUPLICIDADEIDINTEGRACAO = "0";

	public static final String DEFAULT_LICENCECAVALIDA = "0";

	/**
	 * Starts from the same bit default that loadConfig falls back to, so the value is the same
	 * with or without a config file.
	 */
	private static boolean permitirDuplicidadeIdIntegracao = TspdUtils.convertBitToBoolean(DEFAULT_PERMITIRDUPLICIDADEIDINTEGRACAO);

	/**
	 * License flag per id, filled by the static block, setLicencaValida and isLicencaValida; never
	 * saved by saveConfig.
	 */
	private static Map<String, Boolean> licencaValida;

	private static boolean mfeAtivo;

	//Valida o esquema de para os xmls a serem enviados
	private static boolean VALIDAR_ESQUEMA = false;

	//REMOVE OS CARACTERES ESPECIAIS DOS XMLS A SEREM ENVIADOS
	private static boolean REMOVE_CARACTERES_ESPECIAIS = true;

	private static String mfeDiretorioEntrada = "";

	private static String mfeDiretorioSaida = "";

	private static String lineDelimiter;

	static {
		licencaValida = new HashMap<>();
		// Seeds "EDOC.CNPJ" with the converted default bit, so that id is known before any lookup.
		licencaValida.put("EDOC.CNPJ", TspdUtils.convertBitToBoolean(TspdConfigSat.DEFAULT_LICENCECAVALIDA));
		// Same "|" that loadConfig uses when NEVERSTOP.SAT.LINEDELIMITER is absent.
		lineDelimiter = "|";
	}

	public static boolean isMfeAtivo() {
		return mfeAtivo;
	}

	/**
	 * Turning MFE on also turns on saving of send files in TspdConfigNeverStop, and turning it off
	 * leaves that setting as it was. loadConfig assigns mfeAtivo directly, so loading does not
	 * cause this side effect.
	 */
	public static void setMfeAtivo(boolean mfeAtivo) {
		Object arquivoEnvioLog = null;

		if(mfeAtivo) {
			TspdConfigNeverStop.setSalvarArquivosEnvio(true);
		}
		TspdConfigSat.mfeAtivo = mfeAtivo;
	}

	public static String getMfeDiretorioEntrada() {
		return mfeDiretorioEntrada;
	}

	public static void setMfeDiretorioEntrada(String mfeDiretorioEntrada) {
		TspdConfigSat.mfeDiretorioEntrada = mfeDiretorioEntrada;
	}

	public static String getMfeDiretorioSaida() {
		return mfeDiretorioSaida;
	}

	public static void setMfeDiretorioSaida(String mfeDiretorioSaida) {
		TspdConfigSat.mfeDiretorioSaida = mfeDiretorioSaida;
	}

	public static void loadConfig(TspdProperties prop) {
		satAtivo = TspdUtils.convertBitToBoolean(prop.getProperty("NEVERSTOP.SAT.ATIVO", "false"));
		caminhoDllSat = prop.getProperty("NEVERSTOP.SAT.CAMINHODLL");
		cnpjSoftwareHouseSat = prop.getProperty("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE");
		codigoAtivacaoSat = prop.getProperty("NEVERSTOP.SAT.CODIGOATIVACAO");
		diretorioLogSat = prop.getProperty("NEVERSTOP.SAT.DIRETORIOLOG", Paths.get("resources/Log/").toString());
		// valueOf needs the stored text to match an enum constant name exactly, or it throws
		// IllegalArgumentException. The missing-key default here is ve0007, while the getter's
		// null fallback is ve0008.
		versaoEsquemaSat = TspdVersaoEsquemaSat.valueOf(prop.getProperty("NEVERSTOP.SAT.VERSAOESQUEMA", "ve0007"));
		setCamposSatConsultaOffline(prop.getProperty("NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE", DEFAULT_CAMPOSSATCONSULTAOFFLINE));
		setPermitirDuplicidadeIdIntegracao(TspdUtils.convertBitToBoolean(prop.getProperty("NEVERSTOP.SAT.PERMITIRDUPLICIDADEIDINTEGRACAO", DEFAULT_PERMITIRDUPLICIDADEIDINTEGRACAO)));
		// Falls back to the current signAC, which is the initializer text or the last value set.
		signAC = prop.getProperty("NEVERSTOP.SAT.SIGNAC", signAC);
		setLineDelimiter(prop.getProperty("NEVERSTOP.SAT.LINEDELIMITER", "|"));
		mfeAtivo = TspdUtils.convertBitToBoolean(prop.getProperty("NEVERSTOP.MFE.ATIVO", "false"));
		mfeDiretorioEntrada = prop.getProperty("NEVERSTOP.MFE.DIRETORIOENTRADA", Paths.get("MFe/Entrada/").toString());
		mfeDiretorioSaida = prop.getProperty("NEVERSTOP.MFE.DIRETORIOSAIDA", Paths.get("MFe/Saida/").toString());
		// No default is passed, so a missing key gives whatever TspdProperties returns for it,
		// converted by convertBitToBoolean.
		setValidarEsquema(TspdUtils.convertBitToBoolean(prop.getProperty("NEVERSTOP.SAT.VALIDARESQUEMA")));
		String removerCaracteresEspeciais = prop.getProperty("NEVERSTOP.SAT.REMOVERCARACTERESESPECIAIS");

		// An empty value keeps removal switched on instead of converting it. Any other text goes
		// through convertBitToBoolean, so for example "0" is treated as a bit value.
		if (removerCaracteresEspeciais.isEmpty())
			setRemoveCaracteresEspeciais(true);
		else
			setRemoveCaracteresEspeciais(TspdUtils.convertBitToBoolean(removerCaracteresEspeciais));
	}

	/**
	 * Booleans are written with convertBooleanToBit, the reverse of the conversion in loadConfig,
	 * so a save followed by a load gives back the same flags.
	 */
	public static void saveConfig(TspdProperties prop) {
		prop.setProperty("NEVERSTOP.SAT.ATIVO", TspdUtils.convertBooleanToBit(satAtivo));
		prop.setProperty("NEVERSTOP.SAT.CAMINHODLL", caminhoDllSat);
		prop.setProperty("NEVERSTOP.SAT.CNPJSOFTWAREHOUSE", cnpjSoftwareHouseSat);
		prop.setProperty("NEVERSTOP.SAT.CODIGOATIVACAO", codigoAtivacaoSat);
		prop.setProperty("NEVERSTOP.SAT.DIRETORIOLOG", diretorioLogSat);
		// Going through the getter means a null version is stored as ve0008, and that enum name is
		// what loadConfig's valueOf reads back.
		prop.setProperty("NEVERSTOP.SAT.VERSAOESQUEMA", getVersaoEsquemaSat().toString());
		prop.setProperty("NEVERSTOP.SAT.CAMPOSSATCONSULTAOFFLINE", getCamposSatConsultaOffline());
		prop.setProperty("NEVERSTOP.SAT.SIGNAC", getSignAC());
		prop.setProperty("NEVERSTOP.SAT.PERMITIRDUPLICIDADEIDINTEGRACAO", TspdUtils.convertBooleanToBit(isPermitirDuplicidadeIdIntegracao()));
		prop.setProperty("NEVERSTOP.SAT.LINEDELIMITER", getLineDelimiter());
		prop.setProperty("NEVERSTOP.SAT.VALIDARESQUEMA", TspdUtils.convertBooleanToBit(isValidarEsquema()));
		prop.setProperty("NEVERSTOP.SAT.REMOVERCARACTERESESPECIAIS", TspdUtils.convertBooleanToBit(isRemoveCaracteresEspeciais()));
		prop.setProperty("NEVERSTOP.MFE.ATIVO", TspdUtils.convertBooleanToBit(mfeAtivo));
		prop.setProperty("NEVERSTOP.MFE.DIRETORIOENTRADA", mfeDiretorioEntrada);
		prop.setProperty("NEVERSTOP.MFE.DIRETORIOSAIDA", mfeDiretorioSaida);
	}

	public static boolean isSatAtivo() {
		return satAtivo;
	}

	public static void setSatAtivo(boolean satAtivo) {
		TspdConfigSat.satAtivo = satAtivo;
	}

	/**
	 * Lazily replaces a null version with ve0008 and keeps it in the field, so later reads and
	 * saveConfig see the same value.
	 */
	public static TspdVersaoEsquemaSat getVersaoEsquemaSat() {
		if(versaoEsquemaSat == null)
			versaoEsquemaSat = TspdVersaoEsquemaSat.ve0008;

		return versaoEsquemaSat;
	}

	public static void setVersaoEsquemaSat(TspdVersaoEsquemaSat versaoEsquemaSat) {
		TspdConfigSat.versaoEsquemaSat = versaoEsquemaSat;
	}

	public static String getCaminhoDllSat() {
		return caminhoDllSat;
	}

	public static void setCaminhoDllSat(String caminhoDllSat) {
		TspdConfigSat.caminhoDllSat = caminhoDllSat;
	}

	public static String getCnpjSoftwareHouseSat() {
		return cnpjSoftwareHouseSat;
	}

	public static void setCnpjSoftwareHouseSat(String cnpjSoftwareHouseSat) {
		TspdConfigSat.cnpjSoftwareHouseSat = cnpjSoftwareHouseSat;
	}

	public static String getCodigoAtivacaoSat() {
		return codigoAtivacaoSat;
	}

	public static void setCodigoAtivacaoSat(String codigoAtivacaoSat) {
		TspdConfigSat.codigoAtivacaoSat = codigoAtivacaoSat;
	}

	public static String getDiretorioLogSat() {
		return diretorioLogSat;
	}

	public static void setDiretorioLogSat(String diretorioLogSat) {
		TspdConfigSat.diretorioLogSat = diretorioLogSat;
	}

	public static String getCamposSatConsultaOffline() {
		return camposSatConsultaOffline;
	}

	public static void setCamposSatConsultaOffline(String camposSatConsultaOffline) {
		TspdConfigSat.camposSatConsultaOffline = camposSatConsultaOffline;
	}

	public static String getSignAC() {
		return signAC;
	}

	public static void setSignAC(String signAC) {
		TspdConfigSat.signAC = signAC;
	}

	public static boolean isMockSat() {
		return isMockSat;
	}

	public static void setMockSat(boolean isMockSat) {
		TspdConfigSat.isMockSat = isMockSat;
	}

	public static boolean isPermitirDuplicidadeIdIntegracao() {
		return permitirDuplicidadeIdIntegracao;
	}

	public static void setPermitirDuplicidadeIdIntegracao(boolean permitirDuplicidadeIdIntegracao) {
		TspdConfigSat.permitirDuplicidadeIdIntegracao = permitirDuplicidadeIdIntegracao;
	}

	/**
	 * Listeners are notified in the order they were added, and there is no way to remove one.
	 */
	private static List<TspdSincronizarLabelLicencaSat> listeners = new ArrayList<TspdSincronizarLabelLicencaSat>();

	public static void addListener(TspdSincronizarLabelLicencaSat listener) {
		listeners.add(listener);
	}

	/**
	 * Calls labelSincronizada on each registered listener with the given flag, and adds nothing to
	 * the list.
	 */
	public static void adicionaListenerComCondicao(boolean condicao) {
		for (TspdSincronizarLabelLicencaSat listener : listeners)
			listener.labelSincronizada(condicao);
	}

	/**
	 * In test mode (NEVERSTOP_TESTES) the result is always true and no listener is called.
	 * Otherwise the listeners always receive the same boolean that is returned. Example: the first
	 * lookup of "X" returns false and stores X=false. After setLicencaValida("X", true), the next
	 * lookup returns true and the listeners get true.
	 */
	public static boolean isLicencaValida(String id) {
		if(!TspdConfiguracao.NEVERSTOP_TESTES) {
			if (licencaValida.containsKey(id)) {
				// Unboxing here does not fail, because every put stores a boxed primitive and so
				// no value is ever null.
				if (licencaValida.get(id)) {
					adicionaListenerComCondicao(true);
					return true;
				} else {
					adicionaListenerComCondicao(false);
					return false;
				}
			} else {
				adicionaListenerComCondicao(false);
				// The unknown id is recorded as false, so later lookups go through the containsKey
				// branch.
				licencaValida.put(id, false);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Only updates the map. Listeners hear about the change on the next isLicencaValida call for
	 * this id.
	 */
	public static void setLicencaValida(String id, boolean newValue) {
		TspdConfigSat.licencaValida.put(id, newValue);
	}

	public static String getLineDelimiter() {
		return lineDelimiter;
	}

	public static void setLineDelimiter(String lineDelimiter) {
		TspdConfigSat.lineDelimiter = lineDelimiter;
	}

	public static boolean isValidarEsquema() {
		return VALIDAR_ESQUEMA;
	}

	public static void setValidarEsquema(boolean validarEsquema) {
		VALIDAR_ESQUEMA = validarEsquema;
	}

	public static boolean isRemoveCaracteresEspeciais() {
		return REMOVE_CARACTERES_ESPECIAIS;
	}

	public static void setRemoveCaracteresEspeciais(boolean removeCaracteresEspeciais) {
		REMOVE_CARACTERES_ESPECIAIS = removeCaracteresEspeciais;
	}
}
