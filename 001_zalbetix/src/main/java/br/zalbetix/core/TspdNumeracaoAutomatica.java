/*
 * Assigns the invoice number for an NFC-e XML. A reusable number for the note's key and series is
 * taken first; otherwise the stored counter for the CNPJ and series is incremented, saved and
 * mirrored to an INI backup. The number replaces the first nNF tag, and TspdProcessadorDeChave
 * rebuilds the key. Both methods are synchronized on the class, so within this process two notes
 * never read the same counter value at the same time.
 */
package br.zalbetix.core;

import br.zalbetix.configuracao.TspdConfigEdoc;
import br.zalbetix.configuracao.TspdConfiguracao;
import br.zalbetix.exceptions.EspdNeverStopErroAoAtualizarNumeracaoException;
import br.zalbetix.persistence.TspdNumAutomatico;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.ini4j.Wini;

/**
 * Numeração automática das NFC-e: troca o nNF da nota pelo próximo número da série
 * (primeiro um número reaproveitado, senão o contador) e regera a chave.
 */
public class TspdNumeracaoAutomatica {

	private static final String CLASSNAME = TspdNumeracaoAutomatica.class.getSimpleName();
	private static final String ARQUIVO_BACKUP = TspdConfiguracao.ROOTRESOURCES + "/backupNumeracaoAutomatica.ini";

	public static synchronized String atualizarXml(String xmlNota) {
		String cnpj = TspdConfigEdoc.getCnpj();
		String serie = TspdUtils.getValueTag(xmlNota, "serie");

		Integer numero = new TspdControladorNumeracaoReaproveitada()
				.getNumeroReutilizavel(TspdProcessadorDeChave.getChaveNFCe(xmlNota), serie);

		if (numero == null) {
			TspdNumAutomatico numAutomatico = TspdNumAutomatico.getTspdNumAutomaticoBySerieAndCNPJ(cnpj, Integer.parseInt(serie));
			// Example: a stored counter of 41 gives number 42, which is saved before the XML is
			// changed, so a failure later in this method leaves the counter advanced.
			numero = numAutomatico.getNumero() + 1;
			numAutomatico.setNumero(numero);
			TspdNumAutomatico.saveProxNumBySerieAndCNPJ(numAutomatico);
			atualizaNumeracaoIni(cnpj, serie, String.valueOf(numero));
		}

		// Only the first nNF tag is replaced; the key and cDV are then recomputed from the new
		// number.
		String xml = xmlNota.replaceFirst("<nNF>[^<]*</nNF>", "<nNF>" + numero + "</nNF>");
		return TspdProcessadorDeChave.regerarChaveXML(xml);
	}

	public static synchronized void atualizaNumeracaoIni(String cnpj, String serie, String numero) {
		try {
			File arquivo = new File(ARQUIVO_BACKUP);
			if (!arquivo.exists()) {
				arquivo.createNewFile();
			}
			Wini ini = new Wini(arquivo);
			// The section is named cnpj_series, with the series parsed to drop leading zeros; for
			// example, series "001" gives the suffix _1.
			String secao = cnpj + "_" + Integer.parseInt(serie.trim());
			ini.put(secao, "Numero", Integer.parseInt(numero.trim()));
			ini.put(secao, "Serie", Integer.parseInt(serie.trim()));
			ini.store();
		} catch (IOException | RuntimeException e) {
			TspdLog.log(CLASSNAME, Level.ERROR, "Erro ao gravar " + ARQUIVO_BACKUP + ": " + e.getMessage());
			throw new EspdNeverStopErroAoAtualizarNumeracaoException(TspdConstMessages.PERSISTENCIA_NUMAUTO, CLASSNAME, e.getMessage());
		}
	}
}
