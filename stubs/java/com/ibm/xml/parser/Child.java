/*
 * Stand-in for the XML parser that JSML imports (com.ibm.xml.parser), which cannot be had:
 * what TXElement and TXText share, an org.w3c.dom.Node that hands each call to the node
 * the JDK's parser built.
 */
package com.ibm.xml.parser;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

abstract class Child implements Node {
	Node node;

	Child(Node node) {
		this.node = node;
	}

	public String getNodeName() { return node.getNodeName(); }
	public String getNodeValue() throws DOMException { return node.getNodeValue(); }
	public void setNodeValue(String v) throws DOMException { node.setNodeValue(v); }
	public short getNodeType() { return node.getNodeType(); }
	public Node getParentNode() { return node.getParentNode(); }
	public NodeList getChildNodes() { return node.getChildNodes(); }
	public Node getFirstChild() { return node.getFirstChild(); }
	public Node getLastChild() { return node.getLastChild(); }
	public Node getPreviousSibling() { return node.getPreviousSibling(); }
	public Node getNextSibling() { return node.getNextSibling(); }
	public NamedNodeMap getAttributes() { return node.getAttributes(); }
	public Document getOwnerDocument() { return node.getOwnerDocument(); }
	public Node insertBefore(Node n, Node ref) { return node.insertBefore(n, ref); }
	public Node replaceChild(Node n, Node old) { return node.replaceChild(n, old); }
	public Node removeChild(Node old) { return node.removeChild(old); }
	public Node appendChild(Node n) { return node.appendChild(n); }
	public boolean hasChildNodes() { return node.hasChildNodes(); }
	public Node cloneNode(boolean deep) { return node.cloneNode(deep); }
	public void normalize() { node.normalize(); }
	public boolean isSupported(String feature, String version) { return node.isSupported(feature, version); }
	public String getNamespaceURI() { return node.getNamespaceURI(); }
	public String getPrefix() { return node.getPrefix(); }
	public void setPrefix(String prefix) { node.setPrefix(prefix); }
	public String getLocalName() { return node.getLocalName(); }
	public boolean hasAttributes() { return node.hasAttributes(); }
	public String getBaseURI() { return node.getBaseURI(); }
	public short compareDocumentPosition(Node other) { return node.compareDocumentPosition(other); }
	public String getTextContent() { return node.getTextContent(); }
	public void setTextContent(String text) { node.setTextContent(text); }
	public boolean isSameNode(Node other) { return node.isSameNode(other); }
	public String lookupPrefix(String ns) { return node.lookupPrefix(ns); }
	public boolean isDefaultNamespace(String ns) { return node.isDefaultNamespace(ns); }
	public String lookupNamespaceURI(String prefix) { return node.lookupNamespaceURI(prefix); }
	public boolean isEqualNode(Node other) { return node.isEqualNode(other); }
	public Object getFeature(String feature, String version) { return node.getFeature(feature, version); }
	public Object setUserData(String key, Object data, UserDataHandler h) { return node.setUserData(key, data, h); }
	public Object getUserData(String key) { return node.getUserData(key); }
}
