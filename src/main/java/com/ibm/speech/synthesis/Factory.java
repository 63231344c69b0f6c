/*
 * Remote interface clients use to obtain a new Synth from a server.
 */
package com.ibm.speech.synthesis;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface Factory extends Remote {
	Synth makeSynth() throws RemoteException;
}
