/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had.
 * It parses with the JDK's own XML parser and hands each error to the ErrorListener.
 */
package com.ibm.xml.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class Parser {
	String name;
	ErrorListener errorListener;
	boolean warningNoDoctypeDecl = true;
	boolean warningNoXMLDecl = true;

	public Parser(String name, ErrorListener errorListener, Object streamProducer) {
		this.name = name;
		this.errorListener = errorListener;
	}

	public void setWarningNoDoctypeDecl(boolean warn) {
		warningNoDoctypeDecl = warn;
	}

	public void setWarningNoXMLDecl(boolean warn) {
		warningNoXMLDecl = warn;
	}

	/**
	 * Returns the parsed document, or null when the input is not well formed and the error
	 * listener did not throw.
	 */
	public TXDocument readStream(InputStream in) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setCoalescing(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
				}
				public void error(SAXParseException e) {
					report("error", e);
				}
				public void fatalError(SAXParseException e) {
					report("fatal", e);
				}
			});
			return new TXDocument(builder.parse(in));
		} catch (SAXParseException e) {
			// already reported through the error handler
			return null;
		} catch (SAXException | IOException | ParserConfigurationException e) {
			errorListener.error("fatal", 0, 0, name, e.toString());
			return null;
		}
	}

	void report(String type, SAXParseException e) {
		errorListener.error(type, e.getLineNumber(), e.getColumnNumber(), name, e.getMessage());
	}
}
