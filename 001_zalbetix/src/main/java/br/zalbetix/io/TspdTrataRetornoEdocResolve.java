/*
 * Turns the text returned for a resolve into a list of TspdRetornoEdocResolve entries, one per
 * line. The constructor passes the raw text to the base class for exception detection. Only when
 * none is flagged does it log and parse the text. Each line is either skipped by
 * IsEmailOrPrintOrNotaSeguraResponse or split into fields, and the field count selects which
 * constructor is used.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.types.TspdConstMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Trata o retorno vindo Resolve do NeverStop.
 */
public class TspdTrataRetornoEdocResolve extends TspdTrataRetornoEdocBase {
	
	//Atributos
	private final List<TspdRetornoEdocResolve> retornosResolve = new ArrayList<>();
	

	// Construtor Público
	public TspdTrataRetornoEdocResolve(final String retorno) {
		super(retorno);
		
		final String retornoParseado = parsePossibleException();
		if (!getContemExcecao()) {
			
			log(TspdConstMessages.LOG_RESOLVERNFCE_RETORNO_EDOC, retornoParseado);
			
			tratarRetornoResolve(retornoParseado);
		}
	}


	// Métodos Privados
	private void tratarRetornoResolve(final String conteudo) {
		
		// Pattern.quote makes the configured delimiter match literally.
		final String[] linhas = conteudo.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()));
		
		if(linhas.length == 0) {
			throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_RESOLVE_INVALIDO, "TspdTrataRetornoEdocResolve");
		}
		
		for (final String linha : linhas) {
			// Lines this check matches add no entry and are exempt from the field-count rule
			// below.
			if(!IsEmailOrPrintOrNotaSeguraResponse(linha)) {
				
				// The -1 limit keeps trailing empty fields, so an empty last field still counts
				// toward three or four.
				final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
				
				final TspdRetornoEdocResolve retorno;
				
				// Four fields mean key, protocol, status and reason; three fields omit the
				// protocol. For example, "k;p;100;ok" uses the four-argument constructor, while
				// "k;100;ok" uses the three-argument one.
				if(campos.length == 4) {
					final String chaveNota = desescapa(campos[0]);
					final String protocolo = desescapa(campos[1]);
					final String cStat     = desescapa(campos[2]);
					final String motivo    = desescapa(campos[3]);
					
					retorno = new TspdRetornoEdocResolve(chaveNota, protocolo, cStat, motivo);
				}
				else if(campos.length == 3) {
					final String chaveNota = desescapa(campos[0]);
					final String cStat     = desescapa(campos[1]);
					final String motivo    = desescapa(campos[2]);
					
					retorno = new TspdRetornoEdocResolve(chaveNota, cStat, motivo);
				}
				else {
					// Any other count, such as 2 or 5, aborts the whole parse.
					throw new EspdNeverStopErroAoParsearRetornoException(TspdConstMessages.RETORNO_EDOC_RESOLVE_INVALIDO, "TspdTrataRetornoEdocResolve");
				}
				
				retornosResolve.add(retorno);
			}
		}
	}
	
	
	// Métodos Públicos
	public final List<TspdRetornoEdocResolve> getRetornosResolve(){
		// Returns the field itself, not a copy.
		return retornosResolve;
	}
	
}
