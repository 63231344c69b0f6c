/*
 * Adapts a list of word tags to the AudioClip interface: play asks the recognizer's engine to play
 * those words back, while loop and stop do nothing. A RemoteException is printed rather than
 * thrown.
 */
package com.ibm.speech.recognition;

import java.applet.AudioClip;
import java.rmi.RemoteException;

class IBMAudioClip implements AudioClip {

    IBMRecognizer recognizer;
    int[] tags;

    public void play() {
        try {
            recognizer.reco.playWords(tags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void loop() {
    }

    public void stop() {
    }

    IBMAudioClip(IBMRecognizer recognizer, int[] tags) {
        this.recognizer = recognizer;
        this.tags = tags;
    }
}
