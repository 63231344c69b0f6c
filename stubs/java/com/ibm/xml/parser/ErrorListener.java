/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had:
 * the error callback a Parser reports each error to.
 */
package com.ibm.xml.parser;

public interface ErrorListener {
	int error(String type, int line, int col, Object externalId, String message);
}
