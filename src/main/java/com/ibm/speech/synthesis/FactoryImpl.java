/*
 * Runs as an RMI server: main installs a security manager, exports one factory and binds it under
 * this class's full name. Clients find it with getFactory and call makeSynth, which creates a new
 * SynthImpl on every call.
 */
package com.ibm.speech.synthesis;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.server.UnicastRemoteObject;

public final class FactoryImpl extends UnicastRemoteObject implements Factory {
	private static String key = FactoryImpl.class.getName();
	public static void main(String args[]) {
		try {
			System.setSecurityManager(new RMISecurityManager());
			FactoryImpl factory = new FactoryImpl();
			// rebind replaces any object already bound under the same name.
			Naming.rebind(key, factory);
			System.out.println("bound '" + key + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Factory getFactory(String hostPort)
		throws NotBoundException,  MalformedURLException,
			UnknownHostException,  RemoteException {
		// Builds the name as "//" + hostPort + "/" + key, matching the name main binds.
		return (Factory)Naming.lookup("//" + hostPort + "/" + key);
	}
	public Synth makeSynth() throws RemoteException {
		Synth synth = new SynthImpl();
		System.out.println("made synth " + synth);
		return synth;
	}
	public FactoryImpl() throws RemoteException {
	}
}
