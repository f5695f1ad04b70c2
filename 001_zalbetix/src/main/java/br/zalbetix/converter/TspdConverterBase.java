/*
 * Converts a TX2 properties text, or the file it names, into XML through a subclass. converter
 * rewrites printer lines, loads the properties and checks the Formato key. It then cuts the
 * content into INCLUIR…SALVAR blocks and has the subclass's convTagPrincipal turn each block into
 * XML. It fills the shared TspdCamposRetorno singleton and builds a Manager dataset from the
 * top-level keys. A dictionary must be set with setDicionario before conversion, since every field
 * lookup goes through it.
 */
package br.zalbetix.converter;

import br.zalbetix.constantes.TspdCamposRetornoConstants;
import br.zalbetix.exceptions.EspdNeverStopCampoRetornoInvalidoException;
import br.zalbetix.exceptions.EspdNeverStopParametroNaoEncontradoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdConverterReturn;
import br.zalbetix.types.TspdNodeType;
import br.zalbetix.utils.TspdCamposRetorno;
import br.zalbetix.utils.TspdProperties;
import br.zalbetix.utils.TspdSubstring;
import br.zalbetix.utils.TspdUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * tx2 holds the block now being converted and is swapped for each block, while itemAtual is kept
 * for subclasses.
 */
public abstract class TspdConverterBase implements TspdConverter {
	private TspdProperties tx2 = new TspdProperties();
	private TspdProperties itemAtual = new TspdProperties();
	private TspdDictionary dicionario = null;

	protected interface Callback {
		public String convertRecords(TspdProperties item);
	}

	@Override
	public final TspdConverterReturn converter(String xml) {
		// Each block is stored as the current tx2 before convTagPrincipal runs, so the no-argument
		// helpers in the subclass read that block.
		Callback callback = new Callback() {
			@Override
			public String convertRecords(TspdProperties item) {
				setTx2(item);
				return convTagPrincipal();
			}
		};

		// This local tx2 hides the field and holds the whole document, so the Manager dataset is
		// built from top-level keys rather than from the last block.
		TspdProperties tx2 = new TspdProperties();
		tx2.load(getConteudoTX2(trataTx2TagManager(xml)));
		checkParamsObrigatorios(tx2);
		String TXRet = convertParte(tx2, "\\b^INCLUIR\\b", "\\b^SALVAR\\b", callback);
		trataCamposRetorno(tx2);
		TspdConverterReturn retorno = new TspdConverterReturn(TXRet,
				convertDataset(tx2,
						"Manager",
						"Impressora",
						"EmailDestinatario",
						"QtdeCopiasDanfe",
						"ModeloRtm",
						"EmailCCo",
						"Assunto",
						"Texto",
						"AnexaPDF",
						"ValorTroco",
						"ValorRecebido"
						));

		return retorno;
	}

	private final String trataImpressora(String linha) {
		String retorno = linha;

		// The string literal holds four backslashes; a line that already has four in a row is left
		// as it is.
		if (!retorno.contains("\\\\\\\\")) {
			// In a replaceAll replacement each backslash must be escaped, so every match of
			// backSlashWindows becomes two literal backslashes.
			retorno = linha.replaceAll(TspdUtils.backSlashWindows, "\\\\\\\\");
		}

		return retorno;
	}

	private final String trataTx2TagManager(String xml) {
		String TXTratado = "";
		if (xml.toUpperCase().contains("IMPRESSORA")) {
			try {
				// Lines are rejoined with System.lineSeparator, so the result uses the platform's
				// line ending even when the input did not.
				for (String linha : IOUtils.readLines(new StringReader(xml))) {
					if (linha.toUpperCase().contains("IMPRESSORA")) {
						TXTratado += trataImpressora(linha) + System.lineSeparator();
					} else {
						TXTratado += linha + System.lineSeparator();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			TXTratado = xml;
		}
		return TXTratado;
	}

	private final void trataCamposRetorno(TspdProperties tx2) {
		String camposRetornoTx2 = tx2.getProperty("CamposRetorno");
		// Splitting an empty string yields one empty element, so a missing CamposRetorno key falls
		// into the branch that uses the original field list.
		List<String> camposRetorno = TspdUtils.returnArrayAsList((camposRetornoTx2 == null ? "" : camposRetornoTx2).split(","));
		// The singleton is cleared first, so fields from an earlier conversion never carry over.
		TspdCamposRetorno.getInstance().getCamposRetorno().clear();
		
		if (camposRetorno != null && camposRetorno.get(0).isEmpty()) {
			TspdCamposRetorno.getInstance()
					.setCamposRetorno(TspdCamposRetornoConstants.CamposRetornoNFCe.getCamposOriginais());
		} else {
			List<String> camposRetornoDestino = TspdCamposRetornoConstants.CamposRetornoNFCe.getCampos();
			
			for (String campoRetorno : camposRetorno) {
				if (camposRetornoDestino.contains(campoRetorno)) {
					TspdCamposRetorno.getInstance().getCamposRetorno().add(campoRetorno);
				} else {
					// One name that is not among the NFCe fields stops the whole conversion, even
					// if the fields before it were already added.
					throw new EspdNeverStopCampoRetornoInvalidoException(TspdConstMessages.CAMPO_RETORNO_INVALIDO, "TspdConverter", campoRetorno);
				}
			}
		}
	}

	private final String getConteudoTX2(String xml) {
		if (TspdUtils.fileExists(xml))
			return TspdUtils.readTextFileTagManager(xml, "IMPRESSORA");
		else
			return xml;
	}

	protected void checkParamsObrigatorios(Properties tx2) {
		if (tx2.containsKey("Formato") && tx2.getProperty("formato").toLowerCase().equals("tx2")) {
			return;
		}

		throw new EspdNeverStopParametroNaoEncontradoException(TspdConstMessages.SEM_CAMPO_FORMATO, "TspdConverter");
	}

	protected final String convertFieldParaXML(String... campos) {
		return convertFieldParaXML(getTx2(), campos);
	}

	protected final String convertFieldParaXML(TspdProperties item, String... campos) {
		String retorno = "";

		for (String campo : campos) {
			TspdDictionaryField dicionarioCampo = getDicionario().getFieldByName(campo);
			String valor = item.getProperty(campo);

			// A field is skipped when it is not in the dictionary, has no value, has the value
			// NULL in any letter case, or is marked not visible.
			if ((dicionarioCampo != null) && (valor != null) && (!valor.toUpperCase().equals("NULL")) && (dicionarioCampo.getVisivel())) {
				// Trunca valores que excedem o tamanho máximo do campo
				if (dicionarioCampo.getTamanho() != null && valor.length() > dicionarioCampo.getTamanho()) {
					valor = valor.substring(0, dicionarioCampo.getTamanho());
				}

				// The XML name is the dictionary name up to its first underscore; for example, a
				// dictionary field Texto_2 with size 3 and value abcde, as an element, gives
				// <Texto>abc</Texto>.
				String nomeCampo = dicionarioCampo.getNome().split("_")[0];

				if (dicionarioCampo.getTipoNode() == TspdNodeType.element) {
					if(dicionarioCampo.getTagVazia() || !valor.isEmpty()) {
						// For a printer, only the text before the first & is written.
						if("Impressora".equals(nomeCampo)) valor = valor.split("&")[0];
						retorno += "<" + nomeCampo + ">" + valor.replace("<", "&lt;") + "</" + nomeCampo + ">";
					}

				} else {
					// As an attribute, a value a"b gives Texto="a&quot;b", with no space added
					// between attributes.
					retorno += nomeCampo + "=\"" + valor.replace("<", "&lt;").replace("\"", "&quot;") + "\"";

				}
			}
		}
		return retorno;
	}

	protected final String convertDataset(TspdProperties item, String dataSet, String... campos) {
		String retorno = convertFieldParaXML(item, campos);
		if (!retorno.isEmpty()) {
			// The wrapper tag is written only when at least one field produced output, so an empty
			// dataset adds nothing.
			return String.format("<%s>%s</%s>", dataSet, retorno, dataSet);
		}

		return "";
	}

	protected final String convertDataset(String dataSet, String... campos) {
		return convertDataset(getTx2(), dataSet, campos);
	}

	protected final String convertParte(TspdProperties item, String REGEX_INICIO, String REGEX_FIM, Callback callback) {
		String result = "";
		TspdSubstring expression = new TspdSubstring(item.getOriginalContent(), String.format("\\b%s\\b", REGEX_INICIO), String.format("\\b%s\\b", REGEX_FIM));

		Integer contador = 0;
		// Each match of the start and end patterns is loaded as its own properties set and
		// converted in order, with the results joined.
		while (expression.find()) {
			contador++;
			TspdProperties propertiesSubstring = new TspdProperties();
			propertiesSubstring.load(expression.getContent());
			result += callback.convertRecords(propertiesSubstring);
		}
		return result;
	}

	protected abstract String convTagPrincipal();

	protected final TspdProperties getItemAtual() {
		return itemAtual;
	}

	protected final void setItemAtual(TspdProperties detItem) {
		this.itemAtual = detItem;
	}

	protected final TspdProperties getTx2() {
		return tx2;
	}

	protected final TspdDictionary getDicionario() {
		return dicionario;
	}

	protected final void setTx2(TspdProperties tx2) {
		this.tx2 = tx2;
	}

	protected final void setDicionario(TspdDictionary dicionario) {
		this.dicionario = dicionario;
	}
}
