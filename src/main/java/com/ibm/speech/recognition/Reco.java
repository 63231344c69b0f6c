/*
 * Declares the engine operations: audio and microphone control, focus, grammar and vocabulary
 * definition, result alternatives, training and engine queries. Every method declares
 * RemoteException, so callers treat a local RecoImpl and one obtained from a host's factory the
 * same way.
 */
package com.ibm.speech.recognition;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.speech.recognition.GrammarException;

interface Reco extends Remote
{
	boolean VV98() throws RemoteException;

	void audioHost(String host) throws RemoteException;
	void audioSource(String source) throws RemoteException;
	void saveAudio(boolean doit) throws RemoteException;

	/**
	 * The callbacks receive the engine's events after the connection is made.
	 */
	void connect(String user, String enroll, String task, Callbacks c) throws RemoteException, InterruptedException;
	void deallocate() throws RemoteException;
	void requestFocus() throws RemoteException;
	void releaseFocus() throws RemoteException;
	void micOn() throws RemoteException;
	void micOff() throws RemoteException;
	void decoderOn() throws RemoteException;
	void decoderOff() throws RemoteException;
	void forceFinalize(boolean yesno) throws RemoteException;
	void defineGrammar(String name, String text, boolean allowNumbers) throws RemoteException, GrammarException;
	void defineVocab(String name, String[] words) throws RemoteException, GrammarException;
	void addToVocab(String name, String[] words) throws RemoteException;
	void removeFromVocab(String name, String[] words) throws RemoteException;
	void newContext(String[] grammars) throws RemoteException;
	void undefine(String name) throws RemoteException;
	void enable(String name) throws RemoteException;
	void disable(String name) throws RemoteException;
	IBMResultToken[] queryAlternates(int[] indices) throws RemoteException;
	void discardSpeechData(int begin_ms, int end_ms) throws RemoteException;
	void playWords(int[] indices) throws RemoteException;

	// stuff needed for Java implementation
	String tempFile(String suffix) throws RemoteException;
	/**
	 * Opens a file where the implementation runs and returns a writer that RemoteOutputStream can
	 * wrap.
	 */
	RemoteOutput serverOpen(File file) throws RemoteException, IOException;
	int engineTimeMillis() throws RemoteException;
	void compile(String vocabName, String tmpFile) throws RemoteException;
	void mkdir(File f) throws RemoteException;
	void delete(File f) throws RemoteException;
	DM[] getDM() throws RemoteException;
	void train(String[] filenames) throws RemoteException;
	/**
	 * Connects with no user, enrollment or task, and takes no callbacks.
	 */
	void connect() throws RemoteException;

	IBMEngineCentral.Default    queryDefault()     throws RemoteException;
	IBMEngineCentral.Task[]     queryTasks()       throws RemoteException;
	IBMEngineCentral.User[]     queryUsers()       throws RemoteException;
	IBMEngineCentral.EnrollId[] queryEnrollIds(String user) throws RemoteException;
}
