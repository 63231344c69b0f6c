/*
 * Byte-sink operations that mirror OutputStream's, with each one also declaring RemoteException.
 */
package com.ibm.speech.recognition;

import java.io.IOException;
import java.rmi.RemoteException;

interface RemoteOutput extends Remote
{
	void close() throws IOException, RemoteException;
	void flush() throws IOException, RemoteException;
	void write(byte[] b) throws IOException, RemoteException;
	void write(byte[] b, int off, int len) throws IOException, RemoteException;
	void write(int b) throws IOException, RemoteException;
}
