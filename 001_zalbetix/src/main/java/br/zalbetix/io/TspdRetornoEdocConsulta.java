/*
 * Parses the first line of an eDoc NFC-e query reply into key, situation, reason, cStat and issue
 * date, using the configured line and field delimiters. The constructor does all the work. It
 * throws EspdNeverStopErroAoParsearRetornoException on an EXCEPTION reply or on any field count
 * other than eleven, and the getters only return the stored values.
 */
package br.zalbetix.io;

import br.zalbetix.configuracao.TspdConfigNeverStop;
import br.zalbetix.exceptions.EspdNeverStopErroAoParsearRetornoException;
import br.zalbetix.types.TspdSituacao;

import java.util.regex.Pattern;

/**
 * Retorno da consulta de uma NFC-e no eDoc, pedida com os campos
 * chave,situacao,nnf,codnf,nrecibo,nprotenvio,cnpj,serie,motivo,cstat,dtemissao (TspdMonitoraEdoc.CAMPOS_CONSULTA).
 */
public class TspdRetornoEdocConsulta {

	// Constantes
	private static final int QUANTIDADE_CAMPOS = 11;

	// Atributos
	private final String chave;
	private final TspdSituacao situacao;
	private final String motivo;
	private final String cstat;
	private final String dtEmissao;


	// Construtor Público
	public TspdRetornoEdocConsulta(final String retornoConsulta) {
		
		// Only the first line is kept, so later lines are ignored. Pattern.quote makes a delimiter
		// such as "|" match literally instead of as regex.
		final String linha = retornoConsulta.trim().split(Pattern.quote(TspdConfigNeverStop.getDelimitadorLinha()))[0];
		// The -1 limit keeps trailing empty fields, so a line ending in an empty dtemissao still
		// counts eleven fields instead of ten.
		final String[] campos = linha.split(Pattern.quote(TspdConfigNeverStop.getDelimitadorCampo()), -1);
		
		if (linha.startsWith("EXCEPTION,") || campos.length != QUANTIDADE_CAMPOS) {
			throw new EspdNeverStopErroAoParsearRetornoException("Retorno da consulta do eDoc inválido: {0}", "TspdRetornoEdocConsulta", retornoConsulta);
		}
		
		chave     = TspdTrataRetornoEdocBase.desescapa(campos[0]);
		// Enum valueOf throws IllegalArgumentException unless the unescaped text is exactly a
		// constant name.
		situacao  = TspdSituacao.valueOf(TspdTrataRetornoEdocBase.desescapa(campos[1]));
		// Indexes 2 to 7 (nnf through serie) are read past and not stored.
		motivo    = TspdTrataRetornoEdocBase.desescapa(campos[8]);
		cstat     = TspdTrataRetornoEdocBase.desescapa(campos[9]);
		dtEmissao = TspdTrataRetornoEdocBase.desescapa(campos[10]);
	}


	// Métodos Públicos
	public final String getChave() {
		return chave;
	}

	public final TspdSituacao getSituacao() {
		return situacao;
	}

	public final String getMotivo() {
		return motivo;
	}

	public final String getCstat() {
		return cstat;
	}

	public final String getDtEmissao() {
		return dtEmissao;
	}

}
