/*
 * Parses the eDoc reply to a CF-e SAT license query into a status flag and message. After the base
 * class checks for an EXCEPTION reply, only the first line is split into exactly two fields, or
 * parsing throws. getRetornoEnvio returns null for an exception reply, because the result is built
 * only on the normal path.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;

import java.util.regex.Pattern;

/**
 * Trata o retorno vindo do eDoc da consulta de licença do CF-e SAT.
 * Formato: <b>true|false&lt;delimitador&gt;mensagem</b>.
 */
public class TspdTrataRetornoEdocCFeSatLicenca extends TspdTrataRetornoEdocBase {

	// Atributos
	private TspdRetornoEdocCFeSatLicenca retornoLicenca = null;


	// Construtor Público
	public TspdTrataRetornoEdocCFeSatLicenca(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			tratarRetornoLicenca(retornoParseado);
		}
	}


	// Métodos Privados
	private void tratarRetornoLicenca(final String conteudo) {
		
		// Any lines after the first are ignored.
		final String linha = conteudo.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()))[0];
		final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
		
		if (campos.length != 2) {
			throw new EspdNeverStopErroAoParsearRetornoException("Retorno da licença do CF-e SAT vindo do eDoc inválido: {0}", "TspdTrataRetornoEdocCFeSatLicenca", conteudo);
		}
		
		// After trimming, only "true" in any letter case counts as true. For example, " TRUE "
		// gives true and "yes" gives false.
		final boolean statusLicenca = desescapa(campos[0]).trim().equalsIgnoreCase("true");
		final String mensagem       = desescapa(campos[1]);
		
		retornoLicenca = new TspdRetornoEdocCFeSatLicenca(statusLicenca, mensagem);
	}


	// Métodos Públicos
	public final TspdRetornoEdocCFeSatLicenca getRetornoEnvio() {
		return retornoLicenca;
	}

}
