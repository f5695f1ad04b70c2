package br.zalbetix.escpos.posprinter;

import br.zalbetix.exceptions.EspdNeverStopDllEscPosExecutarComandoException;

import java.nio.charset.StandardCharsets;

/**
* @Projeto: Neverstop
* Utilitarios para a biblioteca de impressão ESC/POS.
*/
public final class TspdPosUtils {

	/** Retorno da biblioteca quando o comando foi executado com sucesso. */
	public static final int SUCESSO = 0;

	private static final String className = TspdPosUtils.class.getName();

	private TspdPosUtils() {
	}

	/**
	 * Texto em UTF-8 terminado em zero, como a biblioteca espera. Null continua null (ponteiro nulo).
	 */
	public static byte[] toUTF8(String texto) {
		if (texto == null) {
			return null;
		}
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		byte[] resultado = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, resultado, 0, bytes.length);
		return resultado;
	}

	public static int convertStrToInt(String valor) {
		try {
			return Integer.parseInt(valor.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static void checkResult(int retorno) {
		if (retorno != SUCESSO) {
			throw new EspdNeverStopDllEscPosExecutarComandoException(
					"Erro ao executar comando na DLL ESCPOS. Código de retorno: " + retorno, className);
		}
	}
}
