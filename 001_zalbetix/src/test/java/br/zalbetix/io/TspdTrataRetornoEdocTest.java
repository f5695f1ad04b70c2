/*
 * Feeds literal reply strings to TspdTrataRetornoEdocCancela, TspdTrataRetornoEdocEnvio,
 * TspdTrataRetornoEdocInutiliza and TspdTrataRetornoEdocCFeSatLicenca. It checks four things: how
 * an EXCEPTION reply is kept apart from data, that a wrong field count is refused, that an escaped
 * delimiter is restored, and how a refused licence is read.
 */
package br.zalbetix.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;

import org.junit.Test;

/**
 * Testa os tratadores de retorno do eDoc (delimitadores padrão: campo "," e linha "\r\n").
 */
public class TspdTrataRetornoEdocTest {

	/**
	 * A 44-digit key; here it is only appended to messages.
	 */
	private static final String CHAVE = "35240112345678000190650010000000011000000019";

	@Test
	public void retornoExceptionPreencheClasseEMensagemENaoEhTratadoComoDado() {
		// The message itself contains a comma. Only the first two delimiters may split the reply,
		// so everything after the class name must stay one message.
		final String retorno = "EXCEPTION,EspdManNFCeHandleNotFoundException,Nota nao encontrada, chave " + CHAVE;

		final TspdTrataRetornoEdocCancela cancela = new TspdTrataRetornoEdocCancela(retorno);
		assertTrue(cancela.getContemExcecao());
		assertEquals("EspdManNFCeHandleNotFoundException", cancela.getClasseException());
		assertEquals("Nota nao encontrada, chave " + CHAVE, cancela.getMensagemException());
		assertEquals(retorno, cancela.getRetornoOriginalManager());
		// An exception reply must yield no parsed rows, while the raw reply is kept unchanged in
		// getRetornoOriginalManager.
		assertTrue(cancela.getRetornosCancela().isEmpty());

		final TspdTrataRetornoEdocEnvio envio = new TspdTrataRetornoEdocEnvio(retorno);
		assertTrue(envio.getContemExcecao());
		assertTrue(envio.getRetornosEnvio().isEmpty());
	}

	@Test
	public void retornoComQuantidadeDeCamposErradaEhRecusado() {
		// A send reply with four fields and an inutiliza reply with two fields must each raise
		// EspdNeverStopErroAoParsearRetornoException instead of being read partially.
		try {
			new TspdTrataRetornoEdocEnvio("12345678," + CHAVE + ",100,Autorizado o uso da NF-e");
			fail("Envio com 4 campos deveria ser recusado");
		} catch (EspdNeverStopErroAoParsearRetornoException esperado) {
			// ok
		}
		try {
			new TspdTrataRetornoEdocInutiliza("102,Inutilizacao de numero homologado");
			fail("Inutilizacao com 2 campos deveria ser recusada");
		} catch (EspdNeverStopErroAoParsearRetornoException esperado) {
			// ok
		}
	}

	@Test
	public void delimitadorEscapadoVoltaComoTextoSimples() {
		// The Java literal holds one backslash before "delimiter". The handler must turn that
		// token back into the comma, giving "registrado, vinculado", and the trailing CRLF ends
		// the single row.
		final TspdTrataRetornoEdocCancela cancela = new TspdTrataRetornoEdocCancela("135240000000001,135,Evento registrado\\delimiter vinculado a NFC-e\r\n");
		assertFalse(cancela.getContemExcecao());
		assertEquals("135", cancela.getRetornosCancela().get(0).getCodigo());
		assertEquals("Evento registrado, vinculado a NFC-e", cancela.getRetornosCancela().get(0).getMensagem());
	}

	@Test
	public void recusaDaLicencaCFeSatDaStatusFalso() {
		// A first field of "false" is a normal reply, not an exception. getContemExcecao stays
		// false, getStatusLicenca reports the refusal and the second field becomes the message.
		final TspdTrataRetornoEdocCFeSatLicenca licenca = new TspdTrataRetornoEdocCFeSatLicenca("false,Licenca do CF-e SAT nao encontrada ou inativa para o CNPJ informado.");
		assertFalse(licenca.getContemExcecao());
		assertFalse(licenca.getRetornoEnvio().getStatusLicenca());
		assertEquals("Licenca do CF-e SAT nao encontrada ou inativa para o CNPJ informado.", licenca.getRetornoEnvio().getMensagem());
	}

}
