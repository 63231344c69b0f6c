/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had:
 * an element of a parsed document.
 */
package com.ibm.xml.parser;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class TXElement extends Child {
	Element element;

	TXElement(Element element) {
		super(element);
		this.element = element;
	}

	/**
	 * Null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public String getTagName() {
		return element.getTagName();
	}

	public boolean isEmpty() {
		return !element.hasChildNodes();
	}

	/**
	 * The children in document order: elements as TXElement, text as TXText, other nodes as
	 * they are.
	 */
	public Enumeration elements() {
		Vector v = new Vector();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element)
				v.addElement(new TXElement((Element)n));
			else if (n instanceof Text)
				v.addElement(new TXText((Text)n));
			else
				v.addElement(n);
		}
		return v.elements();
	}
}
