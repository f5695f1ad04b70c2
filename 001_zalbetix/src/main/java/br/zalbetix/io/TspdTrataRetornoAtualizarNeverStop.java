/*
 * Parses the eDoc reply listing NeverStop versions into one version/description entry per line.
 * The constructor first lets the base class detect an EXCEPTION reply, and in that case the list
 * stays empty. Otherwise each line must split into exactly two fields, both unescaped, or the
 * constructor throws.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trata o retorno vindo do eDoc da consulta da última versão do NeverStop.
 * Formato: <b>versao&lt;delimitador&gt;descricao</b>.
 */
public class TspdTrataRetornoAtualizarNeverStop extends TspdTrataRetornoEdocBase {

	// Atributos
	private final List<TspdRetornoAtualizarNeverStop> retornosAtualizarNeverStop = new ArrayList<>();


	// Construtor Público
	public TspdTrataRetornoAtualizarNeverStop(final String retorno) {
		super(retorno);
		
		// This must run before getContemExcecao is read, because it is what sets that flag; it
		// returns the reply trimmed.
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			tratarRetornoAtualizarNeverStop(retornoParseado);
		}
	}


	// Métodos Privados
	private void tratarRetornoAtualizarNeverStop(final String conteudo) {
		
		// Split without a limit drops trailing empty strings, so a final line delimiter adds no
		// entry. An empty reply still yields one empty line, which fails the two-field check.
		final String[] linhas = conteudo.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()));
		
		for (final String linha : linhas) {
			
			final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
			// A description holding an unescaped field delimiter splits into three or more fields
			// and is rejected here.
			if (campos.length != 2) {
				throw new EspdNeverStopErroAoParsearRetornoException("Retorno da última versão do NeverStop vindo do eDoc inválido: {0}", "TspdTrataRetornoAtualizarNeverStop", conteudo);
			}
			
			final String versao    = desescapa(campos[0]);
			final String descricao = desescapa(campos[1]);
			
			retornosAtualizarNeverStop.add(new TspdRetornoAtualizarNeverStop(versao, descricao));
		}
	}


	// Métodos Públicos
	public final List<TspdRetornoAtualizarNeverStop> getRetornosAtualizarNeverStop() {
		return retornosAtualizarNeverStop;
	}

}
