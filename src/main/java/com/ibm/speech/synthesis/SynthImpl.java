/*
 * Java side of a native synthesizer. make() picks where synthesis runs: if a host property is set,
 * it gets a Synth from that host's factory; otherwise it builds a local SynthImpl, whose
 * constructor calls native initialize(). loadLibraries() must have run before any native method is
 * used: it loads ibmsynth, rejects a library whose version() differs from Version.version, and
 * passes on the debug settings. speak() is the only Synth method written in Java.
 */
package com.ibm.speech.synthesis;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

//-------------------------------------------------------------------------
// class SynthImpl - peered implementation
//-------------------------------------------------------------------------
public final class SynthImpl extends UnicastRemoteObject implements Synth
{
	//-------------------------------------------------------------------------
	// Native methods
	//-------------------------------------------------------------------------
    public native static String version();	// must match jar
    /**
     * Passes the debug flag to the native side; loadLibraries calls it after the version check.
     */
    public native static void dbg(boolean flag);
    /**
     * Names a file for native debug output, set only when the dbgFile property is present.
     */
    public native static void dbgFile(String fileName);

    public native void coInit();
	public native void coUninit();
	public native MI nextMode();
	public native void allocate();
	public native void info(byte[] modeID, Parms parms);
	public native void select(byte[] modeID);
	public native void events(Callbacks callbacks);
	public native String phoneme(String text);
	public native void requestServiceQueue();
    public native void audioReset();
    public native void audioPause();
    public native void audioResume();
	public native void deallocate();

	//-------------------------------------------------------------------------
	// speak: send audio to the stream if there is one, else speak locally
	//-------------------------------------------------------------------------
	public void speak(String text) {
		try {
			if (audioStream != null) {
				// The whole utterance is rendered to one byte array before any of it is written.
				byte[] buf = getAudio(text);
				audioStream.write(buf);
				// Flushing after each utterance pushes its bytes on before speak returns.
				audioStream.flush();
			}
			else
				speakLocally(text);
		} catch (IOException ex) {
			// Write errors are printed and not rethrown, so the caller sees speak return normally.
			ex.printStackTrace();
		}
	}

	//-------------------------------------------------------------------------
	// make: create a synth implementation
	//-------------------------------------------------------------------------
	static Synth make() throws 
		IOException, 
		NotBoundException, 
		MalformedURLException
	{
		// The synthesis-specific property is checked first; com.ibm.speech.host is the fallback
		// for both engines.
		String hostName = System.getProperty("com.ibm.speech.synthesis.host");
		if (hostName == null)
			hostName = System.getProperty("com.ibm.speech.host");

		if (hostName != null)
			dbg("synth host is " + hostName);

		// With a host, the Synth comes from that host's FactoryImpl rather than from this JVM.
		return  (hostName == null ? 
			new SynthImpl() : 
			FactoryImpl.getFactory(hostName).makeSynth()
		);
	}

	//-------------------------------------------------------------------------
	// Private native methods
	//-------------------------------------------------------------------------
	private native void initialize();
	private native byte[] getAudio(String s);
	private native void speakLocally(String s);

	//-------------------------------------------------------------------------
	// constructor: 
	//-------------------------------------------------------------------------
	SynthImpl() throws RemoteException {
		// Calls the native setup before any other native method can be used on this object.
		initialize();
	}

	//-------------------------------------------------------------------------
	// loadLibraries: load the native library and check its version
	//-------------------------------------------------------------------------
	static void loadLibraries() {
		// Set before the library loads so that the version messages below print when either debug
		// property is present.
		dbgFlag = System.getProperty("com.ibm.speech.debug") != null || 
			         System.getProperty("com.ibm.speech.synthesis.debug") != null;

		System.loadLibrary("ibmsynth");

		dbg("Java version " + Version.version);
		dbg("DLL version " + version());

		if (!version().equals(Version.version))
			throw new RuntimeException(
				"Java version " + Version.version + 
				", DLL version " + version()
			);
		dbg(dbgFlag);

		String s = System.getProperty("com.ibm.speech.synthesis.dbgFile");
		if (s != null)
			dbgFile(s);
	}		

	//-------------------------------------------------------------------------
	// dbg:
	//-------------------------------------------------------------------------
	static void dbg(String s) {
		// Prints only when one of the debug properties was set at loadLibraries time.
		if (dbgFlag)
			System.out.println(s);
	}

	//-------------------------------------------------------------------------
	// fields
	//-------------------------------------------------------------------------
	static boolean dbgFlag;

	private int cpp_this;
	/**
	 * When null, speak() plays the audio locally instead of writing bytes.
	 */
	private OutputStream audioStream;
}
