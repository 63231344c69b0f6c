/*
 * Remote callback interface through which a recognizer reports progress to its client over RMI:
 * audio, speech and decoder start and stop, volume, focus, recognized text and words, firm and
 * infirm results, completion and errors, so every call can fail with RemoteException.
 */
package com.ibm.speech.recognition;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface Callbacks extends Remote {

    void ping() throws RemoteException;

    void audio(boolean start) throws RemoteException;

    void volume(int level) throws RemoteException;

    void speech(boolean start) throws RemoteException;

    void decoder(boolean start) throws RemoteException;

    void focus(boolean gotFocus) throws RemoteException;

    void text(String text) throws RemoteException;

    void phrase(String phrase, boolean rejected) throws RemoteException;

    void word(String word, String words) throws RemoteException;

    void firm(String words, IBMResultToken tokens[]) throws RemoteException;

    void infirm(String words, String rejected) throws RemoteException;

    void completed() throws RemoteException;

    void error(Throwable t) throws RemoteException;

    void setSyncThread(Thread t) throws RemoteException;
}
