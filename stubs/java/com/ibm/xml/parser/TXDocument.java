/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had:
 * a parsed document.
 */
package com.ibm.xml.parser;

import org.w3c.dom.Document;

public class TXDocument {
	Document document;

	TXDocument(Document document) {
		this.document = document;
	}

	public TXElement getDocumentElement() {
		return new TXElement(document.getDocumentElement());
	}
}
