package br.zalbetix.io;

/**
 * Converte uma exceção na saída de erro devolvida aos clientes: <b>EXCEPTION,&lt;Classe&gt;,&lt;mensagem&gt;</b>.
 */
public final class TspdExceptionOutputConverter {

	private TspdExceptionOutputConverter() {
	}

	public static String convert(final Throwable e) {
		return convert(e.getMessage(), e);
	}

	public static String convert(final String mensagem, final Throwable e) {
		return String.format("EXCEPTION,%s,%s", e.getClass().getSimpleName(), mensagem);
	}

}
