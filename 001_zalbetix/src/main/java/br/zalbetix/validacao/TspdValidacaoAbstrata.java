/*
 * Validates an XML string against an XML Schema file and returns every reported problem joined
 * into one string. validateXml resets the shared accumulator, checks that the schema file exists
 * and builds a validating, namespace-aware parser with this object as its error handler, then
 * parses. During the parse, the parser calls error, fatalError and warning. Each of these passes
 * the message through tratamentoRetorno and appends it, but error first filters messages through
 * isError, so some validation codes never reach the result.
 */
package br.zalbetix.validacao;

import br.zalbetix.exceptions.EspdNeverStopArquivoSchemaNaoLocalizadoException;
import br.zalbetix.types.TspdConstMessages;
import br.zalbetix.utils.TspdLog;
import br.zalbetix.utils.TspdUtils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Level;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class TspdValidacaoAbstrata implements ErrorHandler {

	/**
	 * Static, so all instances share one accumulator. validateXml resets it to empty at the start
	 * of each call, and the handler methods append to it until the parse ends.
	 */
	private static String listaComErrosDeValidacao;

	public TspdValidacaoAbstrata( ) {
		super( );
	}

	public String validateXml( String xml, String caminhoEsquema ) {

		listaComErrosDeValidacao = "";

		// A missing schema is logged and raised as an exception instead of being returned as a
		// validation message.
		if( !TspdUtils.fileExists( caminhoEsquema ) ) {

			TspdLog.log( TspdValidacaoAbstrata.class.getSimpleName( ), Level.ERROR, TspdConstMessages.ERRO_CARREGAR_ARQUIVO_SCHEMA, "Arquivo esquema não localizado" );
			throw new EspdNeverStopArquivoSchemaNaoLocalizadoException( TspdConstMessages.ERRO_CARREGAR_ARQUIVO_SCHEMA, TspdValidacaoAbstrata.class.getSimpleName( ) );
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );

		DocumentBuilder builder = null;

		try {

			factory.setNamespaceAware( true );
			factory.setValidating( true );
			// o XML validado vem de fora: nao aceita DOCTYPE nem entidades externas
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			factory.setExpandEntityReferences( false );
			// Together with setValidating(true), these attributes make the parser validate against
			// the XSD at caminhoEsquema instead of a DTD.
			factory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema" );
			factory.setAttribute( "http://java.sun.com/xml/jaxp/properties/schemaSource", caminhoEsquema );			
			builder = factory.newDocumentBuilder( );
			
			// Registering this object sends every problem the parser reports to error, fatalError
			// and warning below.
			builder.setErrorHandler( this );

		} catch( ParserConfigurationException e ) {

			TspdLog.log( TspdValidarEsquema.class.getSimpleName( ), Level.ERROR, e.getMessage( ) );
		}

		// Parse failures are only logged. Messages already appended by the handler are still
		// returned, so an empty string means that no problem was reported.
		try {

			builder.parse( new InputSource( new StringReader( xml ) ) );

		} catch( Exception e ) {

			TspdLog.log( TspdValidarEsquema.class.getSimpleName( ), Level.ERROR, e.getMessage( ) );
		}

		return getListaComErrosDeValidacao( );
	}

	/**
	 * Shortens and translates a parser message using regex replacements, so the dots in the codes
	 * match any character. Example: "cvc-complex-type.2.4.a: Invalid content was found starting
	 * with element 'x'." becomes "* Encontrado o campo 'x'." plus a trailing space, which
	 * separates it from the next appended message. On any exception the message is returned in
	 * whatever state it had reached.
	 */
	private String tratamentoRetorno(String mensagem) {
	    try {
	        mensagem = mensagem.replaceAll("cvc-type.3.1.3:", "*");
	        mensagem = mensagem.replaceAll("cvc-attribute.3:", "*");
	        mensagem = mensagem.replaceAll("cvc-complex-type.2.4.a:", "*");
	        mensagem = mensagem.replaceAll("cvc-complex-type.2.4.b:", "*");
	        mensagem = mensagem.replaceAll("The value", "O valor");
	        mensagem = mensagem.replaceAll("of element", "do campo");
	        mensagem = mensagem.replaceAll("is not valid", "nao é valido");
	        mensagem = mensagem.replaceAll("Invalid content was found starting with element",
	                "Encontrado o campo");
	        mensagem = mensagem.replaceAll("One of", "Campo(s)");
	        mensagem = mensagem.replaceAll("is expected", "é obrigatorio");
	        mensagem = mensagem.replaceAll("\\{", "");
	        mensagem = mensagem.replaceAll("\\}", "");
	        mensagem = mensagem.replaceAll("\"", "");
	        mensagem = mensagem.replaceAll("http://www.portalfiscal.inf.br/nfe:", "");

	        if (mensagem.startsWith("- O valor") && mensagem.length() > 200) {
	            mensagem = trataMensagemMuitoGrande(mensagem);
	        }

	        return mensagem.trim() + " ";
	    } catch (Exception e) {
	        TspdLog.log(TspdValidarEsquema.class.getSimpleName(), Level.ERROR, e.getMessage());
	        return mensagem;
	    }
	}

	private String trataMensagemMuitoGrande(String mensagem) {
	    try {
	    	TspdLog.log( TspdValidacaoAbstrata.class.getSimpleName( ), Level.INFO, "Tratando retorno do esquema quando for maior que 200 caracteres");
	        String texto = mensagem;
	        Integer posicao = texto.indexOf("do elemento");
	        // fim always equals texto.length(). For example, length 250 and posicao 180 give fim
	        // 250, so the result is the first 60 characters, then "...' ", then characters 180 to
	        // 249.
	        Integer fim = (texto.length() - posicao) + posicao;
	        return texto.substring(0, 60) + "...' " + texto.substring(posicao, fim);

	    } catch (Exception e) {
	        TspdLog.log(TspdValidarEsquema.class.getSimpleName(), Level.ERROR, e.getMessage());
	        return mensagem;
	    }
	}

	/**
	 * Returns false for enumeration, pattern, length and datatype messages, for one InvalidRegex
	 * message, and for a message naming infNFeSupl and Signature, so error drops all of these.
	 * fatalError and warning apply no such filter.
	 */
	private boolean isError(SAXParseException e) {

		return !(e.getMessage( ).startsWith( "cvc-enumeration-valid" )
				|| e.getMessage( ).startsWith( "cvc-pattern-valid" )
				|| e.getMessage( ).startsWith( "cvc-maxLength-valid" )
				|| e.getMessage( ).startsWith( "cvc-minLength-valid" )
				|| e.getMessage( ).startsWith( "cvc-datatype" )
				|| e.getMessage( ).startsWith( "InvalidRegex: O valor do padrão '\\A[0-9]{1}[.][0-9]{4}\\z" )
				|| e.getMessage( ).contains( "'{\"http://www.portalfiscal.inf.br/nfe\":infNFeSupl, \"http://www.w3.org/2000/09/xmldsig#\":Signature}'" ) );
	}

	public void error( SAXParseException e ) throws SAXException {

		if( isError( e ) ) {
			
			listaComErrosDeValidacao += tratamentoRetorno( e.getMessage( ) );
		}
	}

	public void fatalError( SAXParseException e ) throws SAXException {
		listaComErrosDeValidacao += tratamentoRetorno( e.getMessage( ) );
	}

	public void warning( SAXParseException e ) throws SAXException {
		listaComErrosDeValidacao += tratamentoRetorno( e.getMessage( ) );
	}

	private String getListaComErrosDeValidacao( ) {
		
		return listaComErrosDeValidacao;
	}
}
