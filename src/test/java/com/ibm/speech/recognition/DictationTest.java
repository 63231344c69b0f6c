/*
 * Runs dictation end to end: each test points a system property at a recording or a URL, creates a
 * recognizer through Central, allocates it with dictation enabled, then resumes it and waits on
 * the Recorder for accepted results. A listener keeps the accepted results in arrival order and
 * runs afterFirst once, so a test can change grammars between two utterances. register must run
 * before any test because it sends debug output to a temp file, which tests read back through
 * RecognitionTest.traced, and registers the engine central. deallocate after each test frees
 * whatever recognizer r holds.
 */
package com.ibm.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.speech.Central;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.ResultAdapter;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Dictation, rule grammars while dictating, URL audio and replay, through javax.speech.Central
 * and the engine stand-in.
 */
public class DictationTest {
	Recognizer r;
	Recorder ev = new Recorder();
	/**
	 * The sources of resultAccepted events in arrival order; tests cast element 0 to
	 * FinalDictationResult.
	 */
	Vector results = new Vector();
	/** run on the AWT thread when the first result is accepted, while the engine waits */
	Runnable afterFirst;

	@BeforeClass
	public static void register() throws Exception {
		System.setProperty("com.ibm.speech.recognition.debug", "on");
		// Replaces the static file RecognitionTest.traced reads, so that file has to be set before
		// dbgFile points the engine at it.
		RecognitionTest.trace = File.createTempFile("dictation", ".trace");
		System.setProperty("com.ibm.speech.recognition.dbgFile", RecognitionTest.trace.getPath());
		Central.registerEngineCentral("com.ibm.speech.recognition.IBMEngineCentral");
	}

	/** allocated, hearing the text from a recording, or from a URL when url is set */
	DictationGrammar dictating(String heard, boolean url) throws Exception {
		File f = RecognitionTest.recording(heard);
		// Both audio properties are cleared first so a value left by an earlier test cannot choose
		// the source; only one of them is set below.
		System.clearProperty("com.ibm.speech.recognition.pcmfile");
		System.clearProperty("com.ibm.speech.recognition.audURL");
		if (url) {
			// For URL audio the temp file is overwritten with the bare text, dropping the "REC\n"
			// header that recording wrote.
			FileWriter w = new FileWriter(f);
			w.write(heard);
			w.close();
			System.setProperty("com.ibm.speech.recognition.audURL", f.toURI().toString());
		} else
			System.setProperty("com.ibm.speech.recognition.pcmfile", f.getPath());
		r = Central.createRecognizer(RecognitionTest.mode(Locale.US));
		r.addResultListener(new ResultAdapter() {
			public void resultAccepted(ResultEvent e) {
				results.addElement(e.getSource());
				// The check for exactly one result makes afterFirst run at most once per
				// recognizer, on the first accepted result only.
				if (results.size() == 1 && afterFirst != null)
					afterFirst.run();
			}
		});
		r.addResultListener(ev);
		r.getAudioManager().addAudioListener(ev);
		r.allocate();
		// A null name asks JSAPI for the default dictation grammar.
		DictationGrammar d = r.getDictationGrammar(null);
		d.setEnabled(true);
		return d;
	}

	void listen() throws Exception {
		// Enabling dictation and any rule grammars takes effect at commit, which has to come
		// before focus and resume start the audio.
		r.commitChanges();
		r.requestFocus();
		r.resume();
	}

	@After
	public void deallocate() throws Exception {
		if (r != null)
			r.deallocate();
	}

	static String hints(ResultToken t) {
		return t.getWrittenText() + ":" + t.getSpacingHint() + ":" + t.getCapitalizationHint();
	}

	@Test
	public void dictationGivesTokensWithHintsTimesAndAlternatives() throws Exception {
		// "|" marks alternatives, as the asserts below show: "cat|hat" gives "hat" and "'s|s"
		// gives "s" as alternatives; "um" is removed, so the second line comes back as "my cat".
		DictationGrammar d = dictating("the cat|hat 's|s - 42 period now all-caps um\nmy um cat\n", false);
		d.removeWord("um");
		d.setContext("before this", "after");
		((IBMDictationGrammar)d).train(new String[] { "train.wav" });
		listen();
		ev.await("accepted", 2);
		// Two events after "created", every word is still unfinalized (the empty best list leaves
		// two spaces); the next update has all of them final.
		assertEquals("updated  / the cat 's - 42 period now all-caps", ev.events.elementAt(ev.events.indexOf("created") + 2));
		assertEquals("updated the cat 's - 42 period now all-caps / ", ev.events.elementAt(ev.events.indexOf("created") + 3));
		ev.await("accepted my cat", 1);

		FinalDictationResult res = (FinalDictationResult)results.elementAt(0);
		ResultToken[] t = res.getBestTokens();
		// t[0] is "the", so hints start at t[1]; the all-caps token is t[7] and its written text
		// is empty, hence the leading colon in ":4:12".
		assertEquals("cat:0:10 's:1:10 -:3:10 42:4:10 .:2:10 now:0:11 :4:12",
			hints(t[1]) + " " + hints(t[2]) + " " + hints(t[3]) + " " + hints(t[4]) + " "
			+ hints(t[5]) + " " + hints(t[6]) + " " + hints(t[7]));
		assertTrue(t[0].getStartTime() > 0);
		assertTrue(t[1].getStartTime() > t[0].getEndTime());

		// Asking for at most 5 alternatives for the span cat..'s gives three rows, the best span
		// first; a limit of 2 cuts it to two, and even a limit of 0 on one token still gives one
		// row.
		ResultToken[][] alt = res.getAlternativeTokens(t[1], t[2], 5);
		assertEquals(3, alt.length);
		assertEquals("cat 's", Recorder.words(alt[0]));
		assertEquals("hat", Recorder.words(alt[1]));
		assertEquals("s", Recorder.words(alt[2]));
		assertEquals(2, res.getAlternativeTokens(t[1], t[2], 2).length);
		assertEquals(1, res.getAlternativeTokens(t[0], t[0], 0).length);

		String trace = RecognitionTest.traced();
		assertTrue(trace.contains("[ibmreco] newContext: before this\n"));
		assertTrue(trace.contains("[ibmreco] train: train.wav\n"));
	}

	@Test
	public void removedWordsAreNotHeardUntilAddedBack() throws Exception {
		final DictationGrammar d = dictating("one two\none two\n", false);
		d.removeWord("two");
		// Adding "two" back and committing inside the first accepted event means the second
		// utterance is heard with the word present.
		afterFirst = new Runnable() {
			public void run() {
				d.addWord("two");
				try {
					r.commitChanges();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		listen();
		ev.await("accepted one two", 1);
		// The first utterance is heard without "two" because it was removed before listening.
		assertEquals("accepted one", accepted().elementAt(0));
		// Adding a removed word takes it off the removed list and puts it on the added list.
		assertEquals(0, d.listRemovedWords().length);
		assertEquals("two", d.listAddedWords()[0]);
	}

	@Test
	public void resultAudioIsProvidedOnlyWhenAsked() throws Exception {
		dictating("unsaved words\n", false);
		// Turning result audio on and then off must leave it off, so play later writes no "plays"
		// line to the debug file.
		r.getRecognizerProperties().setResultAudioProvided(true);
		r.getRecognizerProperties().setResultAudioProvided(false);
		assertFalse(r.getRecognizerProperties().isResultAudioProvided());
		listen();
		ev.await("accepted unsaved words", 1);
		((FinalDictationResult)results.elementAt(0)).getAudio().play();
		assertFalse(RecognitionTest.traced().contains("plays"));
	}

	@Test
	public void ruleGrammarsAreHeardWhileDictating() throws Exception {
		dictating("go north\ngo now south\ngo go north\nplease go\nturn east\nface west\n", false);
		// dirs is loaded and never enabled; nav imports its public <dir> rule, which <turn> uses
		// by its short name.
		r.loadJSGF(new java.io.StringReader("grammar dirs; public <dir> = east | west;"));
		RuleGrammar g = r.loadJSGF(new java.io.StringReader("grammar nav; import <dirs.dir>; public <go> = "
			+ "go [now] (north | south {s}); public <please> = please go+; public <turn> = turn <dir> | face <dirs.dir> <NULL>;"));
		g.setEnabled(true);
		listen();
		// "go go north" matches no rule and comes through dictation with no rule part; {s} on
		// south gives [s], untagged rules give null, and <NULL> after <dirs.dir> matches nothing.
		ev.await("accepted", 6);
		assertEquals(Arrays.asList("accepted go north <nav.go> null", "accepted go now south <nav.go> [s]",
			"accepted go go north", "accepted please go <nav.please> null", "accepted turn east <nav.turn> null",
			"accepted face west <nav.turn> null"), accepted());
		// <go> expands to 4 phrases: go north, go south, go now north, go now south.
		assertTrue(RecognitionTest.traced().contains("defineVocab $nav.go: 4 phrases"));
	}

	Vector accepted() {
		Vector v = new Vector();
		for (int i = 0; i < ev.events.size(); i++)
			if (((String)ev.events.elementAt(i)).startsWith("accepted"))
				v.addElement(ev.events.elementAt(i));
		return v;
	}

	@Test
	public void urlAudioLevelsAndReplay() throws Exception {
		dictating("hello from a url\n", true);
		r.getRecognizerProperties().setResultAudioProvided(true);
		listen();
		ev.await("accepted hello from a url", 1);
		// On URL audio the first two audio events are speechStarted and then a level of 0.3;
		// speechStopped comes later.
		assertEquals(Arrays.asList("speechStarted", "level 0.3"), ev.snapshot().subList(0, 2));
		ev.await("speechStopped", 1);
		((FinalDictationResult)results.elementAt(0)).getAudio().play();
		String trace = RecognitionTest.traced();
		assertTrue(trace.contains("[ibmreco] AudJava: type: "));
		assertTrue(trace.contains("[ibmreco] sound: ibmreco plays \"hello from a url\""));
	}
}
