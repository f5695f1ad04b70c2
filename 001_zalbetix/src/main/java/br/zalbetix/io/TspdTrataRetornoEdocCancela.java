/*
 * Turns the text returned for a cancellation into a list of TspdRetornoEdocCancela entries, one
 * per line. The constructor passes the raw text to the base class and asks it to parse out a
 * possible exception. Only when no exception is flagged does it log the parsed text and split it
 * into lines and fields. Callers read the result through getRetornosCancela, which stays empty
 * when an exception was flagged.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.types.TspdConstMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trata o retorno vindo Cancelamento do NeverStop.
 */
public class TspdTrataRetornoEdocCancela extends TspdTrataRetornoEdocBase {
	
	//Atributos
	private final List<TspdRetornoEdocCancela> retornosCancela = new ArrayList<>();
	

	// Construtor Público
	public TspdTrataRetornoEdocCancela(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			log(TspdConstMessages.LOG_CANCELARNFCE_RETORNO_EDOC, retornoParseado);
			
			tratarRetornoCancela(retornoParseado);
		}
	}


	// Métodos Privados
	private void tratarRetornoCancela(final String conteudo) {
		
		// Pattern.quote makes the configured line delimiter match literally, so any regex
		// metacharacters in it are not treated as syntax.
		final String[] linhas = conteudo.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()));
		
		if(linhas.length == 0) {
			throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_CANCELA_INVALIDO, "TspdTrataRetornoEdocCancela");
		}
		
		for (final String linha : linhas) {
		
			// The -1 limit keeps trailing empty fields, so with ; as delimiter a line "k;100;"
			// gives three fields with an empty motivo instead of two fields and a parse error.
			final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
			// One malformed line aborts the whole parse and the constructor throws.
			if (campos.length != 3) {
				throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_CANCELA_INVALIDO, "TspdTrataRetornoEdocCancela");
			}
			
			final String chaveNota = desescapa(campos[0]);
			final String cStat     = desescapa(campos[1]);
			final String motivo    = desescapa(campos[2]);
			
			final TspdRetornoEdocCancela retorno = new TspdRetornoEdocCancela(chaveNota, cStat, motivo);
			retornosCancela.add(retorno);
		}
		
	}
	
	
	// Métodos Públicos
	public final List<TspdRetornoEdocCancela> getRetornosCancela(){
		// Returns the field itself rather than a copy, so caller changes show up here.
		return retornosCancela;
	}
	
}
