/*
 * Holds the version that SynthImpl.loadLibraries requires the native library's version() to equal
 * exactly.
 */
package com.ibm.speech.synthesis;

//-------------------------------------------------------------------------
// class Version: Version of Synthesis
//-------------------------------------------------------------------------
class Version {
	static String version = "1.0.0.13";
}
