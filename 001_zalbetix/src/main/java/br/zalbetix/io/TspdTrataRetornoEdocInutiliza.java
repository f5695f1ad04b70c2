/*
 * Turns the text returned for an inutilization into a list of TspdRetornoEdocInutiliza entries,
 * one per line. The constructor passes the raw text to the base class and asks it to parse out a
 * possible exception. Only when none is flagged does it log the parsed text and split it into
 * lines and fields. getRetornosInutiliza stays empty when an exception was flagged.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.types.TspdConstMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trata o retorno vindo Inutilizacao do NeverStop.
 */
public class TspdTrataRetornoEdocInutiliza extends TspdTrataRetornoEdocBase {
	
	//Atributos
	private final List<TspdRetornoEdocInutiliza> retornosInutiliza = new ArrayList<>();
	

	// Construtor Público
	public TspdTrataRetornoEdocInutiliza(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			log(TspdConstMessages.LOG_INUTILIZANFCE_RETORNO_EDOC, retornoParseado);
			
			tratarRetornoInutiliza(retornoParseado);
		}
	}


	// Métodos Privados
	private void tratarRetornoInutiliza(final String conteudo) {
		
		// Pattern.quote makes the configured line delimiter match literally, ignoring any regex
		// metacharacters in it.
		final String[] linhas = conteudo.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()));
		
		if(linhas.length == 0) {
			throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_INUTILIZA_INVALIDO, "TspdTrataRetornoEdocInutiliza");
		}
		
		for (final String linha : linhas) {
		
			// The -1 limit keeps trailing empty fields, so with ; as delimiter "k;102;" gives
			// three fields with an empty motivo rather than two.
			final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
			// Each line must have exactly three fields. One bad line aborts the parse and the
			// constructor throws.
			if (campos.length != 3) {
				throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_INUTILIZA_INVALIDO, "TspdTrataRetornoEdocInutiliza");
			}
			
			final String chaveNota = desescapa(campos[0]);
			final String cStat     = desescapa(campos[1]);
			final String motivo    = desescapa(campos[2]);
			
			final TspdRetornoEdocInutiliza retorno = new TspdRetornoEdocInutiliza(chaveNota, cStat, motivo);
			retornosInutiliza.add(retorno);
		}
		
	}
	
	
	// Métodos Públicos
	public final List<TspdRetornoEdocInutiliza> getRetornosInutiliza(){
		// Returns the field itself, not a copy.
		return retornosInutiliza;
	}
	
}
