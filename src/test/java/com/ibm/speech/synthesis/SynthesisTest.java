/*
 * Runs the synthesizer end to end through javax.speech.Central. register turns on the debug trace
 * into a temporary file and registers IBMEngineCentral once for the class. Each test creates its
 * own synthesizer with a Recorder attached, and deallocate releases it afterwards. Tests speak
 * JSML, URLs, Speakables and plain text, then check the exact events recorded, and some also read
 * the trace to see what the engine was told. Tests that act while an item is being spoken use
 * rates of 200 to 600; the others use 3000.
 */
package com.ibm.speech.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.speech.Central;
import javax.speech.EngineList;
import javax.speech.synthesis.JSMLException;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.SynthesizerQueueItem;
import javax.speech.synthesis.Voice;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The synthesis jobs through javax.speech.Central and the engine stand-in.
 */
public class SynthesisTest {
	static File trace;
	Synthesizer s;
	Recorder r = new Recorder();

	@BeforeClass
	public static void register() throws Exception {
		trace = File.createTempFile("synth", ".trace");
		System.setProperty("com.ibm.speech.synthesis.debug", "on");
		System.setProperty("com.ibm.speech.synthesis.dbgFile", trace.getPath());
		Central.registerEngineCentral("com.ibm.speech.synthesis.IBMEngineCentral");
	}

	static Synthesizer create(SynthesizerModeDesc require) throws Exception {
		EngineList l = Central.availableSynthesizers(require);
		// Takes the first matching mode; an empty EngineList makes elementAt throw here.
		return Central.createSynthesizer((SynthesizerModeDesc)l.elementAt(0));
	}

	Synthesizer allocated(float rate) throws Exception {
		s = create(new SynthesizerModeDesc(Locale.US));
		s.addEngineListener(r);
		s.allocate();
		s.getSynthesizerProperties().setSpeakingRate(rate);
		return s;
	}

	@After
	public void deallocate() throws Exception {
		if (s != null)
			s.deallocate();
	}

	static String traced() throws Exception {
		return new String(Files.readAllBytes(trace.toPath()), "UTF-8");
	}

	static Vector names(Voice[] voices) {
		Vector v = new Vector();
		for (int i = 0; i < voices.length; i++)
			v.addElement(voices[i].getName());
		return v;
	}

	@Test
	public void discoveryGivesAModePerLocaleWithItsVoices() throws Exception {
		EngineList all = Central.availableSynthesizers(null);
		// Three modes in all; the US mode lists four voices, and Robot is not among them.
		assertEquals(3, all.size());
		SynthesizerModeDesc us = (SynthesizerModeDesc)
			Central.availableSynthesizers(new SynthesizerModeDesc(Locale.US)).elementAt(0);
		Vector names = names(us.getVoices());
		assertEquals(4, names.size());
		assertFalse(names.contains("Robot"));
		// With no voice required the synthesizer starts on Adult Male; requiring a female voice
		// gives Adult Female.
		assertEquals("Adult Male", create(us).getSynthesizerProperties().getVoice().getName());

		Voice female = new Voice(null, Voice.GENDER_FEMALE, Voice.AGE_DONT_CARE, null);
		SynthesizerModeDesc require = new SynthesizerModeDesc(null, null, Locale.US, null,
			new Voice[] { female });
		assertEquals("Adult Female", create(require).getSynthesizerProperties().getVoice().getName());
	}

	@Test
	public void speaksJSMLWithQueueAndSpeakableEvents() throws Exception {
		allocated(3000);
		assertTrue(r.events.contains("allocating"));
		assertTrue(r.events.contains("allocated"));
		// Clearing after allocation leaves only the events of the speak call for the comparison
		// below.
		r.events.clear();
		s.speak("Hello <EMP>big</EMP> world <BREAK MARK=\"m1\"/>", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		Vector expected = new Vector();
		// Word offsets are character positions in the JSML source, so big spans 11-14 just after
		// the opening EMP tag; the BREAK mark arrives as a marker of type 622 after the last word.
		String[] e = { "queueUpdated", "top", "started", "word Hello 0-5", "word big 11-14",
			"word world 21-26", "marker m1 622", "ended", "queueEmptied" };
		for (int i = 0; i < e.length; i++)
			expected.addElement(e[i]);
		assertEquals(expected, r.events);
		s.deallocate();
		r.await("deallocated");
		assertTrue(s.testEngineState(Synthesizer.DEALLOCATED));
	}

	@Test
	public void speaksSpeakablesURLsAndPlainText() throws Exception {
		allocated(3000);
		s.speak(new Speakable() {
			public String getJSMLText() { return "<SENT>from a speakable source</SENT>"; }
		}, r);
		File f = File.createTempFile("speak", ".jsml");
		FileWriter w = new FileWriter(f);
		w.write("<jsml>from a file</jsml>");
		w.close();
		s.speak(f.toURI().toURL(), r);
		s.speakPlainText("1 < 2", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertTrue(r.events.contains("word speakable 13-22"));
		// Words from a URL carry offsets 0-0 and speakable text is offset within its JSML; plain
		// text keeps the raw < at 2-3, so it is not parsed as markup.
		assertTrue(r.events.contains("word file 0-0"));
		assertTrue(r.events.contains("word < 2-3"));
		assertEquals(3, r.count("ended"));
		try {
			// An unclosed element makes speak throw JSMLException at once, with a message that
			// starts with the line.
			s.speak("<EMP>unclosed", r);
			fail();
		} catch (JSMLException ex) {
			assertTrue(ex.getMessage().startsWith("line 1"));
		}
	}

	@Test
	public void pauseResumeAndCancelsControlTheQueue() throws Exception {
		allocated(300);
		s.speak("one two three four", r);
		r.await("word one 0-3");
		s.pause();
		r.await("paused");
		// The sleep gives time for a further word to arrive, and the count shows none came while
		// paused.
		Thread.sleep(500);
		assertEquals(1, r.count("word"));
		assertTrue(r.events.contains("enginePaused"));
		String a = "first", b = "second";
		s.speak(a, r);
		s.speak(b, r);
		// b is queued twice, so cancel(b) removes both items and records two cancellations.
		s.speak(b, r);
		Enumeration q = s.enumerateQueue();
		assertEquals("one two three four", ((SynthesizerQueueItem)q.nextElement()).getSource());
		assertEquals(a, ((SynthesizerQueueItem)q.nextElement()).getSource());
		s.cancel(b);
		assertEquals(2, r.count("cancelled second"));
		s.resume();
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertTrue(r.events.contains("resumed"));
		assertEquals(5, r.count("word"));

		s.speak("five six seven eight", r);
		r.await("word five 0-4");
		// cancel with no argument cancels the item being spoken, recorded once.
		s.cancel();
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertEquals(1, r.count("cancelled five"));

		s.pause();
		s.waitEngineState(Synthesizer.PAUSED);
		s.speak(a, r);
		s.speak(b, r);
		// cancelAll while paused empties the whole queue, bringing second's cancellations in this
		// test to three.
		s.cancelAll();
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertEquals(1, r.count("cancelled first"));
		assertEquals(3, r.count("cancelled second"));
	}

	@Test
	public void deallocatingWhileSpeakingCancels() throws Exception {
		allocated(200);
		s.speak("a long sentence to cut short", r);
		r.await("word a 0-1");
		s.deallocate();
		// deallocate returns with the engine deallocated and the queue empty, the cut item
		// cancelled once and fewer than all six of its words spoken.
		assertTrue(s.testEngineState(Synthesizer.DEALLOCATED | Synthesizer.QUEUE_EMPTY));
		assertEquals(1, r.count("cancelled"));
		assertTrue(r.count("word") < 6);
	}

	@Test
	public void phonemeGivesIPAAndSpeakingGoesOn() throws Exception {
		allocated(600);
		assertEquals("shɪp dɔɡ", s.phoneme("Ship, dog!"));
		s.speak("one", r);
		s.speak("two", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertEquals(2, r.count("word"));
		assertEquals(2, r.count("ended"));
	}

	@Test
	public void phonemeCallersEachGetTheirOwnAnswer() throws Exception {
		allocated(600);
		final String[] wrong = new String[1];
		Thread[] t = new Thread[3];
		for (int i = 0; i < t.length; i++) {
			// The threads use the words ab, bcd and cdef, each compared with the answer from one
			// call made before any thread starts; a thread that later gets a different answer
			// records its word.
			final String word = "abcdef".substring(i, i + 2 + i);
			final String ipa = s.phoneme(word);
			t[i] = new Thread() {
				public void run() {
					for (int j = 0; j < 100; j++)
						if (!ipa.equals(s.phoneme(word)))
							wrong[0] = word;
				}
			};
		}
		for (int i = 0; i < t.length; i++)
			t[i].start();
		for (int i = 0; i < t.length; i++)
			t[i].join();
		assertEquals(null, wrong[0]);
	}

	@Test
	public void aListenerMayRemoveItselfWhenCalled() throws Exception {
		s = create(new SynthesizerModeDesc(Locale.US));
		s.addEngineListener(new javax.speech.synthesis.SynthesizerAdapter() {
			// The first listener removes itself during the allocating callback, and the Recorder
			// must still see each event exactly once.
			public void engineAllocatingResources(javax.speech.EngineEvent e) { s.removeEngineListener(this); }
		});
		s.addEngineListener(r);
		s.allocate();
		assertEquals(1, r.count("allocating"));
		assertEquals(1, r.count("allocated"));
	}

	@Test
	public void propertiesReachTheEngine() throws Exception {
		allocated(3000);
		SynthesizerProperties p = s.getSynthesizerProperties();
		p.setVoice(new Voice("Adult Female", Voice.GENDER_DONT_CARE, Voice.AGE_DONT_CARE, null));
		p.setPitch(150);
		p.setVolume(0.5f);
		p.setSpeakingRate(3000);
		s.speak("hi", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		// reset goes back to the initial voice and its values, seen in the trace as Adult Male at
		// rate 170, volume 65535 and pitch 110.
		p.reset();
		s.speak("ho", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		String t = traced();
		assertTrue(t, t.contains("Adult Female says \"hi\" (rate 3000, volume 32767, pitch 150)"));
		assertTrue(t, t.contains("Adult Male says \"ho\" (rate 170, volume 65535, pitch 110)"));
	}

	@Test
	public void anEngineErrorIsReportedAndTheQueueMovesOn() throws Exception {
		allocated(3000);
		// The bad MSECS value reaches the engine as \pau=soon\, which is reported as an error;
		// that item speaks no word, and the next item still plays.
		s.speak("<BREAK MSECS=\"soon\"/> bad", r);
		s.speak("good", r);
		s.waitEngineState(Synthesizer.QUEUE_EMPTY);
		assertEquals(1, r.count("error malformed control sequence \\pau=soon\\"));
		assertTrue(r.events.contains("word good 0-4"));
		assertEquals(0, r.count("word bad"));
	}

	@Test
	public void testProgramSpeaksTheFileAndWaits() throws Exception {
		// Writes the file that the Test program speaks, then calls its main, which returns only
		// when the queue is empty.
		File f = new File("/c:/temp/test.jsml");
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write("<jsml>the test program</jsml>");
		w.close();
		com.ibm.speech.synthesis.Test.main(new String[0]);
		assertTrue(com.ibm.speech.synthesis.Test.synthesizer.testEngineState(Synthesizer.QUEUE_EMPTY));
		assertTrue(traced().contains("says \"program\""));
		com.ibm.speech.synthesis.Test.synthesizer.deallocate();
	}
}
