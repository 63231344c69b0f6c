/*
 * Serializable description of one synthesis mode, as returned by Synth.nextMode: mode ID bytes,
 * names and voice attributes.
 */
package com.ibm.speech.synthesis;

import java.io.Serializable;

class MI implements Serializable {
	public byte[] modeID;
	public String modeName;
	public String productName;
	public String mfgName;

	public String language;
	public String dialect;
	public String country;
    public int age;
    public int gender;
	public String speaker;
	public String style;
}
