/*
 * Set of voice settings: a voice plus rate, volume, pitch, range and two strings, duplicated
 * through copy().
 */
package com.ibm.speech.synthesis;

import java.io.Serializable;

//-------------------------------------------------------------------------
// class Parms - voice parameters
//-------------------------------------------------------------------------
class Parms implements Cloneable, Serializable {

	//-------------------------------------------------------------------------
	// copy:
	//-------------------------------------------------------------------------
	Parms copy() {
		// Object.clone makes a shallow copy, so the copy shares the same IBMVoice. Because the
		// class implements Cloneable, the null return is not reached.
		try {
			return (Parms)clone();
		} catch (CloneNotSupportedException ex) {
			return null;
		}
	}

	//-------------------------------------------------------------------------
	// fields
	//-------------------------------------------------------------------------
	IBMVoice voice;
	float rate;
	float vol;
	float pitch;
	float range;

	String level;
	String tone;
}
