/*
 * Serializable holder for a rule grammar's rule table, imports and two byte arrays; the
 * constructor stores a reference to the grammar's rules table and prints each key and value.
 */
package com.ibm.speech.recognition;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

class IBMVendorGrammar implements Serializable {
  Hashtable rules;
  Hashtable imports;

  byte[] fsgBytes;
  byte[] eseBytes;

  IBMVendorGrammar(IBMRuleGrammar g) {
    rules = g.rules;
    Enumeration e = rules.keys();
    while(e.hasMoreElements()) {
      Object o = e.nextElement();
      System.out.println("o: "+o);
      Object oo = rules.get(o);
      System.out.println("oo: "+oo);
    }
  }
}
