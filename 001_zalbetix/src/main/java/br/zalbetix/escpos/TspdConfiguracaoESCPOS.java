/*
 * Keeps the print library's INI file open in a static Wini and writes each setting to the
 * CONFIGURACAO section as soon as it is set. IniciarDll must run first: it checks that the library
 * exists, loads it through TspdPosPrinter, opens or creates the INI file and records the log path.
 * FinalizarDll drops the reference, after which reads and writes throw the not-initialized
 * exception. Each Salvar method goes through salvar, which stores the file on every call.
 */
package br.zalbetix.escpos;

import br.zalbetix.constantes.TspdCaminhoDllEscpos;
import br.zalbetix.constantes.TspdCaminhoIni;
import br.zalbetix.escpos.posprinter.TspdPosPrinter;
import br.zalbetix.escpos.posprinter.TspdPosUtils;
import br.zalbetix.exceptions.EspdNeverStopDllEscPosGravarValorException;
import br.zalbetix.exceptions.EspdNeverStopDllEscPosLerValorException;
import br.zalbetix.exceptions.EspdNeverStopDllEscPosNaoInicializadaException;
import br.zalbetix.exceptions.EspdNeverstopDllEscPosNaoLocalizadaException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.ini4j.Wini;

/**
* @Projeto: Neverstop
* Configuracoes da biblioteca de impressao ESC/POS. A biblioteca le as configuracoes
* (impressora, modelo .rtm, logotipo, codificacao...) do arquivo spdLibEscPos.ini,
* que e gravado aqui entre IniciarDll e FinalizarDll.
*/
public final class TspdConfiguracaoESCPOS {

	private static final String className = TspdConfiguracaoESCPOS.class.getName();
	private static final String SECAO = "CONFIGURACAO";

	/**
	 * Null means not initialized; verificaIniciada checks this before any read or write.
	 */
	private static Wini ini = null;

	private TspdConfiguracaoESCPOS() {
	}

	/**
	 * Carrega a biblioteca e abre o arquivo de configuracao (criado se nao existir).
	 */
	public static synchronized int IniciarDll() {
		if (!TspdUtils.dllEscPosExists()) {
			throw new EspdNeverstopDllEscPosNaoLocalizadaException(TspdConstMessages.ERRO_CARREGAR_DLL_ESCPOS, className);
		}
		// Loading the library here makes a missing or incomplete library fail at initialization
		// rather than at printing.
		TspdPosPrinter.getInstance();
		try {
			File arquivo = new File(TspdCaminhoDllEscpos.caminhoIniEscpos);
			if (!arquivo.exists()) {
				// Creates missing parent folders first, since createNewFile fails when the folder
				// does not exist.
				arquivo.getParentFile().mkdirs();
				arquivo.createNewFile();
			}
			ini = new Wini(arquivo);
		} catch (IOException e) {
			// Resets the class to the not-initialized state when the file cannot be opened.
			ini = null;
			throw new EspdNeverStopDllEscPosNaoInicializadaException("Não foi possível abrir o arquivo "
					+ TspdCaminhoDllEscpos.caminhoIniEscpos + ": " + e.getMessage(), className);
		}
		// Runs only after ini is set, so the initialization check in salvar passes.
		salvar("CaminhoLog", TspdCaminhoDllEscpos.caminhoLogEscpos);
		return TspdPosUtils.SUCESSO;
	}

	public static synchronized int FinalizarDll() {
		// The file on disk is kept; only the in-memory copy is dropped, and a later IniciarDll
		// reads it again.
		ini = null;
		return TspdPosUtils.SUCESSO;
	}

	public static synchronized String CarregarNomeImpressora() {
		verificaIniciada();
		try {
			// Returns null when the key or section is missing, as Wini.get does.
			return ini.get(SECAO, "NomeImpressora");
		} catch (Exception e) {
			throw new EspdNeverStopDllEscPosLerValorException("Erro ao ler NomeImpressora do arquivo "
					+ TspdCaminhoDllEscpos.caminhoIniEscpos + ": " + e.getMessage(), className);
		}
	}

	/**
	 * The Salvar methods are not synchronized themselves, but salvar is, on the same class lock as
	 * IniciarDll and FinalizarDll.
	 */
	public static void SalvarNomeImpressora(String nomeImpressora) {
		salvar("NomeImpressora", nomeImpressora);
	}

	public static void SalvarCaminhoRTM(String caminhoRTM) {
		salvar("CaminhoRTM", caminhoRTM);
	}

	public static void SalvarColunasFonteNormal(int colunas) {
		salvar("ColunasFonteNormal", colunas);
	}

	public static void SalvarArquivosDeHomologacao() {
		salvar("ArquivoServidoresHomologacao", TspdCaminhoIni.caminhoIniHomo);
	}

	public static void SalvarArquivosDeProducao() {
		salvar("ArquivoServidoresProducao", TspdCaminhoIni.caminhoIniProd);
	}

	public static void SalvarModeloImpressao(int modelo) {
		salvar("ModeloImpressao", modelo);
	}

	public static void SalvarQrCodeLateral(String valor) {
		salvar("QrCodeLateral", valor);
	}

	public static void SalvarDescontoAcrescimoItem(String valor) {
		salvar("DescontoAcrescimoItem", valor);
	}

	public static void SalvarNomeFantasia(String valor) {
		salvar("NomeFantasia", valor);
	}

	public static void SalvarResumido(String valor) {
		salvar("Resumido", valor);
	}

	public static void SalvarDescricaoItemResumida(String valor) {
		salvar("DescricaoItemResumida", valor);
	}

	public static void SalvarLinhasEntreCupons(int linhas) {
		salvar("LinhasEntreCupons", linhas);
	}

	public static void SalvarAlinhamentoTexto(int alinhamento) {
		salvar("AlinhamentoTexto", alinhamento);
	}

	public static void SalvarEspacoEntreLinhas(int espaco) {
		salvar("EspacoEntreLinhas", espaco);
	}

	public static void SalvarPaginaCodigo(int paginaCodigo) {
		salvar("PaginaCodigo", paginaCodigo);
	}

	public static void SalvarParamsAvancado(String params) {
		salvar("ParamsAvancado", params);
	}

	public static void SalvarTipoRelatorio(String tipo) {
		salvar("TipoRelatorio", tipo);
	}

	public static void SalvarCaminhoLogoTipo(String caminho) {
		salvar("CaminhoLogoTipo", caminho);
	}

	private static void verificaIniciada() {
		if (ini == null) {
			throw new EspdNeverStopDllEscPosNaoInicializadaException("DLL ESCPOS não inicializada", className);
		}
	}

	// Grava na hora, pois a biblioteca le o arquivo ao imprimir
	private static synchronized void salvar(String chave, Object valor) {
		verificaIniciada();
		try {
			// A null value is written as an empty string, so the key exists in the file after the
			// call.
			ini.put(SECAO, chave, valor == null ? "" : valor);
			// store writes every section back to the file given to the Wini constructor, not just
			// the changed key.
			ini.store();
			TspdLog.log(className, Level.DEBUG, "spdLibEscPos.ini: " + chave + "=" + valor);
		} catch (IOException e) {
			throw new EspdNeverStopDllEscPosGravarValorException("Erro ao gravar " + chave + " no arquivo "
					+ TspdCaminhoDllEscpos.caminhoIniEscpos + ": " + e.getMessage(), className);
		}
	}
}
