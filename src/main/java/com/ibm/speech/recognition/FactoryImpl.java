/*
 * Server side of the RMI factory: getFactory finds a Factory by the name "//host/" followed by
 * this class's full name, and each makeReco call builds a new RecoImpl engine for the caller.
 */
package com.ibm.speech.recognition;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.server.UnicastRemoteObject;

public final class FactoryImpl extends UnicastRemoteObject implements Factory {

    /**
     * The class name doubles as the registry name, so lookups resolve it the same way on every
     * host.
     */
    static String key = FactoryImpl.class.getName();

    static Factory getFactory(String host) throws NotBoundException, MalformedURLException, UnknownHostException, RemoteException {
        String name = "//" + host + "/" + key;
        dbg("looking up " + name);
        return (Factory) Naming.lookup(name);
    }

    /**
     * Garbage collection and finalization run first, so earlier engines that are no longer
     * reachable get the chance to be finalized before a new one is built.
     */
    public Reco makeReco() throws RemoteException {
        System.gc();
        System.runFinalization();
        Reco reco = new RecoImpl();
        System.out.println("made Reco engine " + reco);
        return reco;
    }

    public FactoryImpl() throws RemoteException {
        super();
    }

    static void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }
}
