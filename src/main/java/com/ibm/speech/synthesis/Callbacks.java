/*
 * Remote callback interface invoked over RMI; every method can throw RemoteException, so callers
 * must handle remote failure on each call.
 */
package com.ibm.speech.synthesis;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface Callbacks extends Remote {
	void setSyncThread(Thread waitThread) throws RemoteException;
	void bookmark(int id) throws RemoteException;
	void wordPosition(int charOffset) throws RemoteException;
	void serviceQueue() throws RemoteException;
	void error(Throwable e) throws RemoteException;
}
