/*
 * Loads a field dictionary from an XML file and holds it as a list of TspdDictionaryField, one per
 * campo element. Each field's dataset is the name of its grandparent element. listaCamposDoDataset
 * and getFieldByName answer lookups by matching names without regard to case, and the two
 * convenience constructors build the file path from a schema version.
 */
package br.zalbetix.converter;

import br.zalbetix.exceptions.EspdNeverStopConverterTX2ParaXMLException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.types.TspdNodeType;
import br.zalbetix.types.TspdVersaoEsquema;
import br.zalbetix.types.TspdVersaoEsquemaSat;
import br.zalbetix.utils.TspdUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class TspdDictionary extends ArrayList<TspdDictionaryField> {
	public TspdDictionary(String sxmlDicionario) {
		super();

		try {
			String xmlStr = TspdUtils.readTextFile(sxmlDicionario);
			Document doc;

			doc = TspdUtils.loadXMLFromString(xmlStr);

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();

			// Matches campo elements at any depth, and the list follows document order, which
			// fixes the field order returned by listaCamposDoDataset.
			XPathExpression expr = xpath.compile("//campo");

			Object result = expr.evaluate(doc, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			for (int i = 0; i < nodes.getLength(); i++) {
				TspdDictionaryField field = new TspdDictionaryField();
				Element e = (Element) nodes.item(i);
				field.setNome(e.getAttribute("nome"));
				field.setDataset(getNomeNodePai(e));
				// Any field whose name contains handle, in any case, is left out of the
				// dictionary.
				if (field.getNome().toLowerCase()
						.contains("handle".toLowerCase()))
					continue;

				field.setTipoNode(TspdNodeType.getEnumByName(e
						.getAttribute("tpnode")));
				// A flag is set only for the exact value s; any other value keeps the false
				// default. Fields under a manager grandparent are visible whatever their visible
				// attribute says.
				if (e.getAttribute("requerido").equals("s"))
					field.setRequerido(true);
				if (e.getAttribute("visible").equals("s")
						|| paiEhTagManager(e))
					field.setVisivel(true);
				if (e.getAttribute("tagvazia").equals("s"))
					field.setTagVazia(true);
				if (e.hasAttribute("tamanho"))
					field.setTamanho(Integer.valueOf(e.getAttribute("tamanho")));

				this.add(field);
			}

		} catch (Exception e) {
			throw new EspdNeverStopConverterTX2ParaXMLException(TspdConstMessages.ERRO_CONVERTER, "TspdConverter", e.getMessage());
		}
	}
	
	public TspdDictionary(TspdVersaoEsquema vEsquema) {
		this(String.format("resources/dicionario/%s/NFCeDataSets.xml", vEsquema.getVersaoManual()));
	}
	
	public TspdDictionary(TspdVersaoEsquemaSat versaoEsquema) {
		this(String.format("resources/dicionario/cfeSat/%s/CFeSatDataSets.xml", versaoEsquema.toString()));
	}

	/**
	 * Takes the grandparent, so the dataset element must sit two levels above each campo.
	 */
	private String getNomeNodePai(Element e) {
		return e.getParentNode().getParentNode().getNodeName();
	}

	private Boolean paiEhTagManager(Element e) {
		return this.getNomeNodePai(e).equalsIgnoreCase("manager");
	}

	/**
	 * Scans the whole list and keeps the last match, so with duplicate names the later entry wins;
	 * returns null when nothing matches.
	 */
	public TspdDictionaryField getFieldByName(String fieldName) {
		TspdDictionaryField result = null;
		for (TspdDictionaryField field : this) {
			if (fieldName.equalsIgnoreCase(field.getNome()))
				result = field;
		}
		return result;
	}

	/**
	 * Returns names in dictionary order; an unknown dataset gives an empty array.
	 */
	public String[] listaCamposDoDataset(String nomeDataSet) {
		List<String> resultado = new ArrayList<String>();
		for (TspdDictionaryField field : this) {

			if (nomeDataSet.equalsIgnoreCase(field.getDataset()))
				resultado.add(field.getNome());
		}
		return resultado.toArray(new String[resultado.size()]);
	}

}
