/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had:
 * a run of text in a parsed document.
 */
package com.ibm.xml.parser;

import org.w3c.dom.Text;

public class TXText extends Child {
	Text text;

	TXText(Text text) {
		super(text);
		this.text = text;
	}

	public String getText() {
		return text.getData();
	}
}
