/*
 * Turns every recognizer, audio, result and grammar event into a short string in events, so tests
 * can compare sequences or wait for them. Each access to events goes through methods synchronized
 * on the Recorder, and add wakes any waiter. await checks count about every 100 ms for up to ten
 * seconds and fails with the whole list; snapshot gives tests a copy to compare.
 */
package com.ibm.speech.recognition;

import java.util.Arrays;
import java.util.Vector;

import javax.speech.EngineErrorEvent;
import javax.speech.EngineEvent;
import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.GrammarListener;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerAudioListener;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerListener;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.ResultToken;

/**
 * Records the events a recognizer, its grammars and results send, as short strings; waits for
 * them to come.
 */
class Recorder implements RecognizerListener, RecognizerAudioListener, ResultListener, GrammarListener {
	/**
	 * Some tests read this directly, without the lock; the synchronized methods are the ones that
	 * guard it.
	 */
	Vector events = new Vector();

	synchronized void add(String s) {
		events.addElement(s);
		notifyAll();
	}

	/** waits until n events start with prefix */
	synchronized void await(String prefix, int n) throws InterruptedException {
		// wait releases the monitor so listener threads can add, and notifyAll from add ends the
		// wait early.
		long end = System.currentTimeMillis() + 10000;
		while (count(prefix) < n && System.currentTimeMillis() < end)
			wait(100);
		if (count(prefix) < n)
			throw new AssertionError(n + " times " + prefix + " not in " + events);
	}

	synchronized Vector snapshot() {
		// A copy lets the caller compare or index it while events keep arriving.
		return new Vector(events);
	}

	synchronized int count(String prefix) {
		int n = 0;
		for (int i = 0; i < events.size(); i++)
			if (((String)events.elementAt(i)).startsWith(prefix))
				n++;
		return n;
	}

	static String words(ResultToken[] tokens) {
		StringBuffer b = new StringBuffer();
		// A null array gives "", and ["the", "cat"] gives "the cat".
		for (int i = 0; tokens != null && i < tokens.length; i++)
			b.append(i > 0 ? " " : "").append(tokens[i].getSpokenText());
		return b.toString();
	}

	public void engineAllocated(EngineEvent e) { add("allocated"); }
	public void engineAllocatingResources(EngineEvent e) { add("allocating"); }
	public void engineDeallocated(EngineEvent e) { add("deallocated"); }
	public void engineDeallocatingResources(EngineEvent e) { add("deallocating"); }
	public void enginePaused(EngineEvent e) { add("paused"); }
	public void engineResumed(EngineEvent e) { add("resumed"); }
	public void engineError(EngineErrorEvent e) { add("error " + e.getEngineError().getMessage()); }
	public void recognizerProcessing(RecognizerEvent e) { add("processing"); }
	public void recognizerSuspended(RecognizerEvent e) { add("suspended"); }
	public void changesCommitted(RecognizerEvent e) { add("committed " + e.getGrammarException()); }
	public void focusGained(RecognizerEvent e) {
		// Only a real change of state with FOCUS_ON set records "focusGained"; anything else
		// records a longer string, so sequence checks fail.
		boolean states = e.getOldEngineState() != e.getNewEngineState()
			&& (e.getNewEngineState() & Recognizer.FOCUS_ON) != 0;
		add(states ? "focusGained" : "focusGained without the states");
	}
	public void focusLost(RecognizerEvent e) { add("focusLost"); }

	public void audioLevel(RecognizerAudioEvent e) { add("level " + e.getAudioLevel()); }
	public void speechStarted(RecognizerAudioEvent e) { add("speechStarted"); }
	public void speechStopped(RecognizerAudioEvent e) { add("speechStopped"); }

	public void resultCreated(ResultEvent e) { add("created"); }
	public void grammarFinalized(ResultEvent e) {
		add("finalized " + ((Result)e.getSource()).getGrammar().getName());
	}
	public void resultUpdated(ResultEvent e) {
		Result r = (Result)e.getSource();
		// Final words, then the unfinalized ones, split by " / ".
		add("updated " + words(r.getBestTokens()) + " / " + words(r.getUnfinalizedTokens()));
	}
	public void resultAccepted(ResultEvent e) {
		Result r = (Result)e.getSource();
		String s = "accepted " + words(r.getBestTokens());
		// Rule results add grammar.rule and the tags; dictation results give words only, as in
		// "accepted go go north".
		if (r instanceof FinalRuleResult) {
			FinalRuleResult f = (FinalRuleResult)r;
			s += " <" + f.getRuleGrammar(0).getName() + "." + f.getRuleName(0) + "> "
				+ Arrays.toString(f.getTags());
		}
		add(s);
	}
	public void resultRejected(ResultEvent e) { add("rejected " + ((Result)e.getSource()).getGrammar().getName()); }
	public void audioReleased(ResultEvent e) { }
	public void trainingInfoReleased(ResultEvent e) { }

	public void grammarActivated(GrammarEvent e) { add("activated " + ((Grammar)e.getSource()).getName()); }
	public void grammarDeactivated(GrammarEvent e) { add("deactivated " + ((Grammar)e.getSource()).getName()); }
	public void grammarChangesCommitted(GrammarEvent e) {
		add("grammarCommitted " + ((Grammar)e.getSource()).getName() + " " + e.getGrammarException());
	}
}
