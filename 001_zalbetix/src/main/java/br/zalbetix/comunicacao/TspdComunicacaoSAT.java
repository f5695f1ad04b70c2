/*
 * Wraps the SAT manufacturer library behind a singleton whose public calls are synchronized, so
 * calls into the native code run one at a time. Each public call fetches the activation code from
 * configuration and passes it, with the session number, to the matching native function. It logs
 * the reply and returns it, turning null into an empty string. getBiblioteca loads the library on
 * first use and reloads it when the configured path changes; a link failure clears the loaded
 * reference.
 */
package br.zalbetix.comunicacao;

import br.zalbetix.configuracao.TspdConfigSat;
import br.zalbetix.exceptions.EspdNeverstopDllSatNaoEncontradaException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;

import java.io.File;

import org.apache.log4j.Level;

import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Comunicação com a biblioteca (DLL/SO) do fabricante do equipamento SAT, via JNA.
 * A biblioteca só é carregada na primeira chamada ao SAT, a partir de NEVERSTOP.SAT.CAMINHODLL.
 */
public class TspdComunicacaoSAT {

	/**
	 * Funções da biblioteca SAT (padrão da ER SAT-CF-e) usadas pelo NeverStop.
	 */
	public interface TspdBibliotecaSAT extends Library {

		/**
		 * JNA matches native symbols by method name, so these names must match the names the
		 * library exports.
		 */
		String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

		String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento);

		String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);
	}

	private static TspdComunicacaoSAT instance;

	private final String className = TspdComunicacaoSAT.class.getSimpleName();

	private TspdBibliotecaSAT biblioteca;

	private String caminhoCarregado;

	private TspdComunicacaoSAT() {
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized TspdComunicacaoSAT getInstance() {
		if (instance == null)
			instance = new TspdComunicacaoSAT();
		return instance;
	}

	/**
	 * Synchronized on the singleton, so only one sale, cancellation or status query reaches the
	 * library at a time.
	 */
	public synchronized String EnviarDadosVenda(int numeroSessao, String dadosVenda) {
		try {
			return retorno(getBiblioteca().EnviarDadosVenda(numeroSessao, TspdConfigSat.getCodigoAtivacaoSat(), dadosVenda));
		} catch (UnsatisfiedLinkError e) {
			throw dllNaoEncontrada(e);
		}
	}

	public synchronized String cancelarUltimaVenda(int numeroSessao, String chave, String dadosCancelamento) {
		try {
			return retorno(getBiblioteca().CancelarUltimaVenda(numeroSessao, TspdConfigSat.getCodigoAtivacaoSat(), chave, dadosCancelamento));
		} catch (UnsatisfiedLinkError e) {
			throw dllNaoEncontrada(e);
		}
	}

	public synchronized String ConsultarStatusOperacional(int numeroSessao) {
		try {
			return retorno(getBiblioteca().ConsultarStatusOperacional(numeroSessao, TspdConfigSat.getCodigoAtivacaoSat()));
		} catch (UnsatisfiedLinkError e) {
			throw dllNaoEncontrada(e);
		}
	}

	private TspdBibliotecaSAT getBiblioteca() {
		String caminho = TspdConfigSat.getCaminhoDllSat();

		if (caminho == null || caminho.trim().isEmpty())
			throw new EspdNeverstopDllSatNaoEncontradaException(TspdConstMessages.CAMPO_CAMINHODLL_VAZIO, className);

		// Loading happens on the first call and whenever the configured path differs from the
		// loaded one; the file check runs only then, not on every call.
		if (biblioteca == null || !caminho.equals(caminhoCarregado)) {
			if (!new File(caminho).isFile())
				throw new EspdNeverstopDllSatNaoEncontradaException(TspdConstMessages.CAMPO_CAMINHODLL_INEXISTENTE, className);

			TspdLog.log(className, Level.INFO, "Carregando biblioteca SAT: " + caminho);
			biblioteca = Native.load(caminho, TspdBibliotecaSAT.class);
			// Recorded only after Native.load returns, so a failed load does not mark the path as
			// loaded.
			caminhoCarregado = caminho;
		}
		return biblioteca;
	}

	private String retorno(String retorno) {
		TspdLog.log(className, Level.INFO, "Retorno da biblioteca SAT: " + retorno);
		return retorno == null ? "" : retorno;
	}

	private EspdNeverstopDllSatNaoEncontradaException dllNaoEncontrada(UnsatisfiedLinkError e) {
		TspdLog.log(className, Level.ERROR, "Erro ao carregar a biblioteca SAT: " + e.getMessage());
		// Clearing the reference makes getBiblioteca load the library again on the next call
		// instead of reusing one whose function could not be linked.
		biblioteca = null;
		return new EspdNeverstopDllSatNaoEncontradaException(TspdConstMessages.CAMPO_CAMINHODLL_INEXISTENTE, className);
	}
}
