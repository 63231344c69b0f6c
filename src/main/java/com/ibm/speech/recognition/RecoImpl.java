/*
 * Implements Reco mostly through native methods. loadLibraries must run before an instance is
 * made, because the constructor calls native initialize. make returns a local instance when no
 * host property is set and otherwise asks that host's factory. The four-argument connect runs
 * native connect and then the native event loop on its own thread. It blocks the caller only until
 * the connect outcome is known.
 */
package com.ibm.speech.recognition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.speech.recognition.GrammarException;

final class RecoImpl extends UnicastRemoteObject implements Reco
{
	public static native String version();
	public static native void    dbg(boolean d);
	public static native void    dbgFile(String s);

	public        native boolean VV98();

	public native void audioHost(String host);
	public native void audioSource(String source);
	public native void saveAudio(boolean doit);
	public        native void micOn();
	public        native void micOff();
	public        native void decoderOn();
	public        native void decoderOff();
	public        native void forceFinalize(boolean yesno);
	public        native void requestFocus();
	public        native void releaseFocus();
	public        native void defineGrammar(String name, String text, boolean allowNumbers) throws GrammarException;
	public        native void defineVocab(String name, String[] words)                      throws GrammarException;
	public        native void addToVocab(String name, String[] words);
	public        native void removeFromVocab(String name, String[] words);
	public        native void newContext(String[] grammars);
	public        native void undefine(String name);
	public        native void enable(String name);
	public        native void disable(String name);
	public        native IBMResultToken[] queryAlternates(int[] indices);
	public        native void playWords(int[] indices);
	public        native void discardSpeechData(int begin_ms, int end_ms);
	public        native void compile(String vocabName, String tmpFile);
	public        native DM[] getDM();
	public        native void train(String[] filenames);
	public        native int  engineTimeMillis();
	public        native void deallocate();

	/**
	 * Connects and then runs the event loop on one new thread. Returns once the connection is
	 * made, while events keep flowing on that thread; a failed connection is thrown here and
	 * starts no event loop.
	 */
	public void connect(final String user, final String enroll, final String task, final Callbacks c) throws RemoteException, InterruptedException
	{
		final Object sync = new Object();
		// A one-slot holder, since the anonymous thread can capture only final variables; it
		// carries a connect failure back to the caller.
		final Throwable[] failure = new Throwable[1];
		Thread t = new Thread("RecoEventThread")
							   {
							   	   public void run()
							   	   {
							   	   	   try { connect (user, enroll, task); }
							   	   	   catch (Throwable e) { failure[0] = e; }
							   	   	   // Wakes the caller whether or not connect succeeded, so a
							   	   	   // failure never leaves the caller waiting.
							   	   	   synchronized(sync){sync.notify();}

							   	   	   if (failure[0] == null)
							   	   	   	   events(c);
							   	   }
							   };
		c.setSyncThread(t);
		// The caller holds sync from starting the thread until wait releases it, so the thread's
		// notify cannot run before the caller waits.
		synchronized(sync){t.start(); sync.wait();}
		if (failure[0] != null)
			throw new RemoteException("connect failed", failure[0]);
	}

	static Reco make() throws RemoteException, NotBoundException, MalformedURLException
	{
		String host = System.getProperty("com.ibm.speech.recognition.host");
		// The recognition-specific host property takes precedence over the shared one.
		if(host == null)
			host = System.getProperty("com.ibm.speech.host");
		
		if(host != null)
			dbg("reco host is "+host);
		
		// no host configured: run the recognizer locally
		if(host == null)	{
			return new RecoImpl();
		}

		return FactoryImpl.getFactory(host).makeReco();
	}

	public native String tempFile(String suffix);

	/**
	 * Creates or truncates the file in this process and exposes it through RemoteOutputImpl.
	 */
	public RemoteOutput serverOpen(File f) throws IOException
	{
		FileOutputStream out = new FileOutputStream(f);
		return new RemoteOutputImpl(out);
	}

	public void mkdir(File f)
	{
		f.mkdir();
	}

	public void delete(File f)
	{
		f.delete();
	}

	public void connect() throws RemoteException
	{
		// Uses native connect with null user, enrollment and task; no event thread is started.
		connect(null, null, null);
	}

	public native IBMEngineCentral.Default    queryDefault();
	public native IBMEngineCentral.Task[]     queryTasks();
	public native IBMEngineCentral.User[]     queryUsers();
	public native IBMEngineCentral.EnrollId[] queryEnrollIds(String user);

	private native void initialize();
	final native void connect(String user, String enroll, String task);
	final native void events(Callbacks c);

	RecoImpl() throws RemoteException
	{
		initialize();
	}

	static void loadLibraries()
	{
		dbgFlag =    System.getProperty("com.ibm.speech.debug")
			      != null
				  ||  System.getProperty("com.ibm.speech.recognition.debug")
				  != null;

		// Falls back to the second library name when the first cannot be linked; ibmreco has no
		// fallback.
		try
			{
				System.loadLibrary("vtbnfcjs");
			}
		catch (UnsatisfiedLinkError x)
			{
				System.loadLibrary("vtbnfc31");
			}

		System.loadLibrary("ibmreco");

		dbg("Java version is " + Version.version);
		dbg("DLL version is " + version());

		// A version mismatch between the native library and Version.version is fatal; both
		// versions are printed first when debugging is on.
		if (! version().equals(Version.version))
			throw new RuntimeException("Java version " + Version.version + ", DLL version " + version());

		// Passes the debug flag to native code, then passes the optional dbgFile property value to
		// native code as well.
		dbg(dbgFlag);

		String s = System.getProperty("com.ibm.speech.recognition.dbgFile");
		if (s != null)
			dbgFile(s);
	}

	static boolean dbgFlag;

	static void dbg(String s)
	{
		// Prints only when either debug property was set when loadLibraries ran.
		if (dbgFlag)
			System.out.println(s);
	}
}
