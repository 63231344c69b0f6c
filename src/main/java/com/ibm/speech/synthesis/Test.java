/*
 * Command-line check of a JSAPI synthesizer. main creates a synthesizer through Central, allocates
 * it, and speaks a JSML file from a fixed file URL. It waits for the queue to empty and then
 * deallocates. The static listeners react to speakable events: one exits the JVM when a speakable
 * ends; the other logs each event with its source and pauses the synthesizer at markers.
 */
package com.ibm.speech.synthesis;

import java.net.URL;

import javax.speech.Central;
import javax.speech.synthesis.SpeakableAdapter;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;

public class Test {
	//-------------------------------------------------------------------------
	// main: 
	//-------------------------------------------------------------------------
    public static void main(String[] args) {
    	try {

			// A null mode description lets Central choose among the registered synthesizers.
			synthesizer = Central.createSynthesizer(null);
    		synthesizer.allocate();

			// Reads from this fixed local path, so the file must exist there.
			URL url = new URL("file:///c:/temp/test.jsml");

			// No SpeakableListener is passed for this speakable.
			synthesizer.speak(url, null);

			// wait until the queue is empty
			synthesizer.waitEngineState(Synthesizer.QUEUE_EMPTY);

        } catch (Exception e) {
			e.printStackTrace();
		}
		// Deallocated however it went, so the engine's thread ends.
		try {
			// The null check covers failures before a synthesizer was created.
			if (synthesizer != null)
				synthesizer.deallocate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------------------
	// pr: 
	//-------------------------------------------------------------------------
	static void pr(String s) {
		System.out.println(s);
	}

	//-------------------------------------------------------------------------
	// static definitions:
	//-------------------------------------------------------------------------
	static Synthesizer synthesizer;

	static SpeakableListener exitWhenDone = new SpeakableAdapter() {
		public void speakableEnded(SpeakableEvent se) {
			System.out.println("exit");
			// Ends the whole JVM as soon as one speakable finishes.
			System.exit(0);
		}
	};

	static SpeakableListener listener = new SpeakableListener() {
        public void speakableStarted(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " speakableStarted " + se.paramString());
		}

        public void speakableCancelled(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " speakableCancelled " + se.paramString());
		}

        public void speakableEnded(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " speakableEnded " + se.paramString());
		}

        public void markerReached(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " markerReached " + se.paramString());
			// Pausing inside the callback halts output at every marker until something resumes the
			// synthesizer.
			synthesizer.pause();
		}

        public void speakablePaused(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " speakablePaused " + se.paramString());
		}

        public void speakableResumed(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " speakableResumed " + se.paramString());
		}

        public void wordStarted(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " wordStarted " + se.paramString());
		}

        public void topOfQueue(SpeakableEvent se) {
			String sSource = se.getSource().toString();
			pr(sSource + " topOfQueue " + se.paramString());
		}
	};
}
