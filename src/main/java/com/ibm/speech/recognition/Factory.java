/*
 * Remote interface that creates a Reco engine on demand over RMI.
 */
package com.ibm.speech.recognition;

import java.rmi.Remote;
import java.rmi.RemoteException;

interface Factory extends Remote {
    Reco makeReco() throws RemoteException;
}
