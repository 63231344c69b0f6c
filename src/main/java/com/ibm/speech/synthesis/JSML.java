/*
 * Parses JSML markup into a light wrapper over the IBM XML parser's element tree. Text is turned
 * into UTF-8 bytes and parsed from a stream. A static error listener, shared by every parse,
 * throws IBMJSMLException on the first error. Each JSML wraps one element. elements() builds a
 * cached list of child elements and text strings on its first call, so callers can walk nested
 * markup by repeated calls.
 */
package com.ibm.speech.synthesis;

import com.ibm.xml.parser.ErrorListener;
import com.ibm.xml.parser.Parser;
import com.ibm.xml.parser.TXDocument;
import com.ibm.xml.parser.TXElement;
import com.ibm.xml.parser.TXText;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Node;

//---------------------------------------------------------------------------
// class JSML - a parsed JSML element
//---------------------------------------------------------------------------

class JSML {
	//--------------------------------------------------------------------------
	// parse: parse JSML text
	//--------------------------------------------------------------------------
	static JSML parseJSML(String s) {
		try {
			// Turns the text into bytes for the stream parser, for example "<s>hi</s>" becomes 9
			// bytes.
			byte[] bb = s.getBytes("UTF8");
			return parseJSML(new ByteArrayInputStream(bb));

		} catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		// Reached only when encoding or reading fails; parse errors are IBMJSMLException, a
		// RuntimeException, so they pass through both catches to the caller.
		return null;
	}

	//--------------------------------------------------------------------------
	// parse: parse JSML from a stream
	//--------------------------------------------------------------------------
	static JSML parseJSML(InputStream in) {
		TXDocument doc;
		JSML jsml;
		// Every parser shares the one static errorListener, so any parse error ends the parse with
		// an exception rather than a partial document.
		Parser parser = new Parser("JSML", errorListener, null);
		// Turns off the warnings for input that has no DOCTYPE or XML declaration.
		parser.setWarningNoDoctypeDecl(false);
		parser.setWarningNoXMLDecl(false);
		doc = parser.readStream(in);
		// The cast assumes the document root is a TXElement.
		jsml = new JSML((TXElement)doc.getDocumentElement());
		return jsml;
	}

	//--------------------------------------------------------------------------
	// constructor: disallowed
	//--------------------------------------------------------------------------
	private JSML(TXElement elt) {
		// Private, so instances come only from parseJSML and from elements() wrapping child
		// elements.
		this.elt = elt;
	}

	//--------------------------------------------------------------------------
	// getAttribute: return attribute value of element
	//--------------------------------------------------------------------------
	String getAttribute(String tag) {
		return elt.getAttribute(tag);
	}

	//--------------------------------------------------------------------------
	// getName: return tag name of element
	//--------------------------------------------------------------------------
	String getName() {
		return elt.getTagName();
	}

	//--------------------------------------------------------------------------
	// isEmpty: true if element has no content
	//--------------------------------------------------------------------------
	boolean isEmpty() {
		return elt.isEmpty();
	}

	//--------------------------------------------------------------------------
	// elements: return Vector of JSML and or Strings
	//
	// Results are cached locally so that it can be called multiple times
	//--------------------------------------------------------------------------
	Enumeration elements() {
		// The child list is built once; later calls return a new Enumeration over the same cached
		// Vector.
		if (elts == null) {
			elts = new Vector();
			for (Enumeration e = elt.elements(); e.hasMoreElements();) {
				Node node = (Node)e.nextElement();
				// Children that are neither elements nor text are left out of the result.
				if (node instanceof TXElement)
					elts.addElement(new JSML((TXElement)node));
				else if (node instanceof TXText) 
					elts.addElement(((TXText)node).getText());
			}
		}
		return elts.elements();
	}

	//--------------------------------------------------------------------------
	// dbg: print a debug message
	//--------------------------------------------------------------------------
	static void dbg(String s) {
		System.out.println(s);
	}

	//--------------------------------------------------------------------------
	// fields
	//--------------------------------------------------------------------------
	TXElement elt;
	/**
	 * Stays null until elements() is first called.
	 */
	Vector elts;

	//--------------------------------------------------------------------------
	// inner classes
	//--------------------------------------------------------------------------
	static class IBMJSMLException extends RuntimeException {
		/**
		 * Unchecked, so the error listener can throw it and it can leave parseJSML, which declares
		 * no exceptions.
		 */
		IBMJSMLException(String s) {
			super(s);
		}
	}

	//--------------------------------------------------------------------------
	// fields
	//--------------------------------------------------------------------------
	static ErrorListener errorListener = new ErrorListener() {
		public int error(String type, int line, int col, Object externalId, String s) {
			if (!s.startsWith("line"))
				s = "line " + line + ", char " + col + ": " + s;
			// Throws on every call, so the int return value is never produced.
			throw new IBMJSMLException(s);
		}
	};
}
