/*
 * Synthesizer engine operations that can be called locally or over RMI. They cover mode listing
 * via nextMode, allocation, mode selection and info, event callbacks, the service queue, speaking,
 * phoneme conversion, audio reset, pause and resume, and deallocation. coInit and coUninit bracket
 * the calls.
 */
package com.ibm.speech.synthesis;

public interface Synth extends java.rmi.Remote {

	void coInit() throws java.rmi.RemoteException;
	void coUninit() throws java.rmi.RemoteException;

	MI nextMode() throws java.rmi.RemoteException;

	void allocate() throws java.rmi.RemoteException;
	void info(byte[] modeID, Parms parms) throws java.rmi.RemoteException;
	void select(byte[] modeID) throws java.rmi.RemoteException;
	void events(Callbacks callbacks) throws java.rmi.RemoteException; 

	void requestServiceQueue() throws java.rmi.RemoteException;
	void speak(String text) throws java.rmi.RemoteException;

	String phoneme(String text) throws java.rmi.RemoteException;
	void audioReset() throws java.rmi.RemoteException;
	void audioPause() throws java.rmi.RemoteException;
	void audioResume() throws java.rmi.RemoteException;
	void deallocate() throws java.rmi.RemoteException;
}
