/*
 * Parses the text returned for sending notes into a list of TspdRetornoEdocEnvio entries of six
 * fields each. The constructor stores the raw text and runs trataRetorno, which rejects empty
 * input and treats text containing "access violation" as an exception without calling the base
 * parser. Any other text goes to the base class for exception detection. Only when no exception is
 * flagged is the text logged and split into lines. Each line that
 * IsEmailOrPrintOrNotaSeguraResponse does not match becomes one entry.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.exceptions.http.EspdNeverStopRequestHTTPException;
import br.zalbetix.types.TspdConstMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trata o retorno vindo do eDoc de NFe(s).
 */
public class TspdTrataRetornoEdocEnvio extends TspdTrataRetornoEdocBase {

	// Atributos
	private final List<TspdRetornoEdocEnvio> retornosEnvio = new ArrayList<>();
	/**
	 * Holds the raw response so that trataRetorno, which runs after super, can check it directly.
	 */
	private String aRetorno;

	// Contrutor público
	public TspdTrataRetornoEdocEnvio(final String aRetorno) {
		super(aRetorno);
		this.aRetorno = aRetorno;
		trataRetorno();
	}

	// Métodos Privados
	private void trataRetorno() {
		// isEmpty does not trim, so whitespace-only text passes this check and reaches the parsing
		// below.
		if(this.aRetorno.isEmpty()) {
			throw new EspdNeverStopRequestHTTPException("Resultado vindo do eDoc vazio : " + this.aRetorno, "TspdTrataRetornoEdocEnvio");
		}
		
		String retorno = "".toString();

		// Lower-casing makes the match case-insensitive, so "Access Violation" also counts. This
		// branch sets the exception state itself, so no lines are parsed afterwards.
		if (this.aRetorno.toLowerCase().contains("access violation")) {
			setContemExcecao(true);
			setClasseException("EspdErroInesperadoExcetion");
			setMensagemException(this.aRetorno);
			retorno = this.aRetorno;

			log(TspdConstMessages.LOG_RETORNO_EDOC_EXCEPTION, this.aRetorno);
		} else {
			retorno = parsePossibleException();
		}

		if (!getContemExcecao()) {

			log(TspdConstMessages.LOG_ENVIARNFCE_RETORNO_EDOC, retorno);
		
			tratarRetornoEnvio(retorno);
		}

	}
	
	private TspdRetornoEdocEnvio trataRetorno(final String[] campos) {
		TspdRetornoEdocEnvio retorno = new TspdRetornoEdocEnvio();
		
		retorno.setCodigo(campos[0]);
		retorno.setChaveNota(campos[1]);
		retorno.setcStat(campos[2]);
		retorno.setMotivo(campos[3]);
		retorno.setnProtEnvio(campos[4]);
		retorno.setDtautorizacao(campos[5]);
		
		return retorno;
	}

	private void tratarRetornoEnvio(final String conteudo) {
		// trim strips surrounding whitespace so it does not end up in the first or last line's
		// fields.
		final String[] linhas = conteudo.trim().split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()));
		
		if(linhas.length == 0) {
			throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_ENVIO_INVALIDO, "TspdTrataRetornoEdocEnvio");
		}
		
		for (final String linha : linhas) {
			// Matched lines are skipped, add no entry and are exempt from the six-field check.
			if(!IsEmailOrPrintOrNotaSeguraResponse(linha)) {
				final String[] campos = getCamposDesescapados(linha);
				if (campos.length != 6) {
					throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_ENVIO_INVALIDO, "TspdTrataRetornoEdocEnvio");
				}
				
				final TspdRetornoEdocEnvio retorno = trataRetorno(campos);
				retornosEnvio.add(retorno);
			}
		}
	}

	// O campo de motivo (índice 3) é mantido sem desescapar
	private String[] getCamposDesescapados(final String linha) {
		// The -1 limit keeps trailing empty fields, so an empty dtautorizacao at the end still
		// counts toward the six fields.
		final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
		for (int i = 0; i < campos.length; i++) {
			if (i != 3) {
				campos[i] = desescapa(campos[i]);
			}
		}
		return campos;
	}
	
	// Métodos Públicos
	public final List<TspdRetornoEdocEnvio> getRetornosEnvio() {
		return retornosEnvio;
	}

}
