/*
 * Implements both JSAPI listener interfaces by turning each callback into a short string appended
 * to one Vector. The tests compare that Vector against expected lists or count its entries by
 * prefix. add notifies waiters, so await wakes as soon as a new string arrives. All access goes
 * through the object's lock, because callbacks may come from threads other than the test's.
 */
package com.ibm.speech.synthesis;

import java.util.Vector;

import javax.speech.EngineErrorEvent;
import javax.speech.EngineEvent;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerEvent;
import javax.speech.synthesis.SynthesizerListener;

/**
 * Records the events a synthesizer sends, as short strings; waits for one to come.
 */
class Recorder implements SpeakableListener, SynthesizerListener {
	Vector events = new Vector();

	synchronized void add(String s) {
		events.addElement(s);
		notifyAll();
	}

	synchronized void await(String s) throws InterruptedException {
		// await gives up after ten seconds, rechecking at least every 100 ms, and then fails with
		// every event seen so far.
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(s) && System.currentTimeMillis() < end)
			wait(100);
		if (!events.contains(s))
			throw new AssertionError("no event " + s + " in " + events);
	}

	synchronized int count(String prefix) {
		int n = 0;
		for (int i = 0; i < events.size(); i++)
			if (((String)events.elementAt(i)).startsWith(prefix))
				n++;
		return n;
	}

	public void topOfQueue(SpeakableEvent e) { add("top"); }
	public void speakableStarted(SpeakableEvent e) { add("started"); }
	public void speakableEnded(SpeakableEvent e) { add("ended"); }
	/**
	 * The source is kept so tests can tell which of several queued items was cancelled.
	 */
	public void speakableCancelled(SpeakableEvent e) { add("cancelled " + e.getSource()); }
	public void speakablePaused(SpeakableEvent e) { add("paused"); }
	public void speakableResumed(SpeakableEvent e) { add("resumed"); }
	public void markerReached(SpeakableEvent e) { add("marker " + e.getText() + " " + e.getMarkerType()); }
	public void wordStarted(SpeakableEvent e) {
		add("word " + e.getText() + " " + e.getWordStart() + "-" + e.getWordEnd());
	}

	public void queueEmptied(SynthesizerEvent e) {
		// Any state pair other than queue not empty to queue empty is recorded as a different
		// string, so an exact list comparison fails on it.
		boolean states = (e.getOldEngineState() & Synthesizer.QUEUE_NOT_EMPTY) != 0
			&& (e.getNewEngineState() & Synthesizer.QUEUE_EMPTY) != 0;
		add(states ? "queueEmptied" : "queueEmptied without the states");
	}
	public void queueUpdated(SynthesizerEvent e) { add("queueUpdated"); }
	public void engineAllocated(EngineEvent e) { add("allocated"); }
	public void engineAllocatingResources(EngineEvent e) { add("allocating"); }
	public void engineDeallocated(EngineEvent e) { add("deallocated"); }
	public void engineDeallocatingResources(EngineEvent e) { add("deallocating"); }
	public void enginePaused(EngineEvent e) { add("enginePaused"); }
	public void engineResumed(EngineEvent e) { add("engineResumed"); }
	public void engineError(EngineErrorEvent e) { add("error " + e.getEngineError().getMessage()); }
}
