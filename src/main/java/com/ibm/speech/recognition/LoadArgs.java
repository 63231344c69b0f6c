/*
 * Bundles options for loading a grammar: source URL, whether to load imports, whether to reload,
 * and a vector; the constructor always sets load to true. noLoadImports is a shared instance with
 * no URL, no import loading and no reload.
 */
package com.ibm.speech.recognition;

import java.net.URL;
import java.util.Vector;

class LoadArgs {
  URL url;
  boolean load;
  boolean loadImports;
  boolean reload;
  Vector gs;

  LoadArgs(URL url, boolean loadImports, boolean reload,
           Vector gs) {
    this.url = url; load = true;
    this.loadImports = loadImports;
    this.reload = reload;
    this.gs = gs;
  }

  // Instance with loading of imports turned off
  static LoadArgs noLoadImports = new LoadArgs(null, false, false, null);

  public String toString() {
    return new StringBuffer("[url=").append(
      url).append(",load=").append(
      load).append(",loadImports=").append(
      loadImports).append(",reload=").append(
      reload).append("]").toString();
  }
}
