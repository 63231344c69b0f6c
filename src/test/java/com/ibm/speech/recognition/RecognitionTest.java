/*
 * Drives recognition end to end through javax.speech.Central. register sets the debug file and
 * registers the engine central once; allocated writes a recording (or clears the property when
 * there is none), then creates, wires and allocates a US recognizer; load attaches the Recorder to
 * each grammar; listen gives focus and resumes, so the recording is played to the engine. Tests
 * check Recorder strings and the debug file read back through traced. recording, mode and traced
 * are static so DictationTest uses them too.
 */
package com.ibm.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyVetoException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.speech.Central;
import javax.speech.EngineList;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.SpeakerProfile;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The recognition jobs through javax.speech.Central, the engine stand-in and recordings.
 */
public class RecognitionTest {
	/**
	 * Static and shared with DictationTest, whose own setup replaces it.
	 */
	static File trace;
	Recognizer r;
	Recorder ev = new Recorder();

	@BeforeClass
	public static void register() throws Exception {
		trace = File.createTempFile("reco", ".trace");
		System.setProperty("com.ibm.speech.recognition.debug", "on");
		System.setProperty("com.ibm.speech.recognition.dbgFile", trace.getPath());
		Central.registerEngineCentral("com.ibm.speech.recognition.IBMEngineCentral");
	}

	static String traced() throws Exception {
		// Reads the whole file each time, so lines from earlier tests are also present; tests only
		// check with contains.
		return new String(Files.readAllBytes(trace.toPath()), "UTF-8");
	}

	/** a recording the stand-in hears: a 4-byte header, then one utterance a line */
	static File recording(String text) throws Exception {
		File f = File.createTempFile("reco", ".pcm");
		FileWriter w = new FileWriter(f);
		w.write("REC\n" + text);
		w.close();
		return f;
	}

	static RecognizerModeDesc mode(Locale l) {
		// Selects by locale alone and takes the first match; the discovery test below expects one
		// mode per locale.
		EngineList list = Central.availableRecognizers(new RecognizerModeDesc(l, null));
		return (RecognizerModeDesc)list.elementAt(0);
	}

	Recognizer allocated(String heard) throws Exception {
		// With no text the property is cleared, so a recording named by an earlier test is not
		// used.
		if (heard != null)
			System.setProperty("com.ibm.speech.recognition.pcmfile", recording(heard).getPath());
		else
			System.clearProperty("com.ibm.speech.recognition.pcmfile");
		r = Central.createRecognizer(mode(Locale.US));
		r.addEngineListener(ev);
		r.addResultListener(ev);
		r.getAudioManager().addAudioListener(ev);
		r.allocate();
		return r;
	}

	RuleGrammar load(String jsgf) throws Exception {
		RuleGrammar g = r.loadJSGF(new StringReader(jsgf));
		g.addGrammarListener(ev);
		return g;
	}

	void listen() throws Exception {
		r.requestFocus();
		r.resume();
	}

	@After
	public void deallocate() throws Exception {
		if (r != null)
			r.deallocate();
	}

	@Test
	public void discoveryGivesAModePerLocaleWithProfiles() {
		// Three modes in all: US, UK and Germany.
		assertEquals(3, Central.availableRecognizers(null).size());
		IBMRecognizerModeDesc us = (IBMRecognizerModeDesc)mode(Locale.US);
		assertEquals("US English general", us.getModeName());
		SpeakerProfile[] p = us.getSpeakerProfiles();
		assertEquals("alice / at the desk", p[0].getId());
		assertEquals("bob / office", p[1].getId());
		assertEquals("E1", us.defaultSpeakerProfile.enrollId);
		IBMRecognizerModeDesc uk = (IBMRecognizerModeDesc)mode(Locale.UK);
		assertEquals("E2", uk.defaultSpeakerProfile.enrollId);
		assertEquals("de", mode(Locale.GERMANY).getLocale().getLanguage());
	}

	@Test
	public void engineLifeFocusAndPause() throws Exception {
		allocated(null);
		assertEquals(Arrays.asList("allocating", "allocated"), ev.events);
		// After allocate the engine is paused and without focus, so commit alone does not activate
		// an enabled grammar.
		assertTrue(r.testEngineState(Recognizer.ALLOCATED | Recognizer.PAUSED | Recognizer.FOCUS_OFF));
		RuleGrammar g = load("grammar g; public <a> = a;");
		g.setEnabled(true);
		r.commitChanges();
		assertFalse(g.isActive());
		r.requestFocus();
		r.waitEngineState(Recognizer.FOCUS_ON);
		ev.await("activated g", 1);
		assertTrue(g.isActive());
		r.releaseFocus();
		r.waitEngineState(Recognizer.FOCUS_OFF);
		ev.await("deactivated g", 1);
		r.resume();
		r.waitEngineState(Recognizer.RESUMED);
		r.pause();
		r.waitEngineState(Recognizer.PAUSED);
		r.deallocate();
		assertTrue(r.testEngineState(Recognizer.DEALLOCATED));
		// The full order: commit events first, then focus with activation, loss with deactivation,
		// resume, pause and the two deallocation events.
		assertEquals(Arrays.asList("allocating", "allocated", "grammarCommitted g null", "committed null",
			"focusGained", "activated g", "focusLost", "deactivated g", "resumed", "paused",
			"deallocating", "deallocated"), ev.snapshot());

		// a failed allocate leaves the engine deallocated
		System.setProperty("com.ibm.speech.recognition.pcmfile", "/no/such/recording.pcm");
		Recognizer bad = Central.createRecognizer(mode(Locale.US));
		// The bad path is cleared at once so later tests never see it; allocate must still fail
		// and leave the engine deallocated.
		System.clearProperty("com.ibm.speech.recognition.pcmfile");
		try {
			bad.allocate();
			fail();
		} catch (RuntimeException e) {
		}
		assertTrue(bad.testEngineState(Recognizer.DEALLOCATED));
	}

	@Test
	public void listenersMayRemoveThemselvesWhenCalled() throws Exception {
		System.clearProperty("com.ibm.speech.recognition.pcmfile");
		r = Central.createRecognizer(mode(Locale.US));
		r.addEngineListener(new javax.speech.recognition.RecognizerAdapter() {
			// Removing itself during the allocating event must not stop ev, added after it, from
			// getting every event.
			public void engineAllocatingResources(javax.speech.EngineEvent e) { r.removeEngineListener(this); }
		});
		r.addEngineListener(ev);
		r.allocate();
		final RuleGrammar g = r.loadJSGF(new StringReader("grammar g; public <a> = a;"));
		g.addGrammarListener(new javax.speech.recognition.GrammarAdapter() {
			public void grammarChangesCommitted(javax.speech.recognition.GrammarEvent e) { g.removeGrammarListener(this); }
		});
		g.addGrammarListener(ev);
		r.commitChanges();
		assertEquals(Arrays.asList("allocating", "allocated", "grammarCommitted g null"), ev.snapshot().subList(0, 3));
	}

	@Test
	public void ruleGrammarsFromReadersURLsAndCode() throws Exception {
		allocated(null);
		File dir = Files.createTempDirectory("gram").toFile();
		// Only main.gram and colors.gram are written; loading main from the directory URL is still
		// expected to give three grammars, one of them named shapes.
		FileWriter w = new FileWriter(new File(dir, "main.gram"));
		w.write("#JSGF V1.0;\ngrammar main;\nimport <colors.*>;\nimport <shapes.shape>;\n"
			+ "public <cmd> = paint the <shape> <color> {paint} | <colors.shade>; // comment\n");
		w.close();
		w = new FileWriter(new File(dir, "colors.gram"));
		w.write("grammar colors;\npublic <color> = red | green;\n<shade> = dark <color>;\n");
		w.close();
		RuleGrammar g = r.loadJSGF(dir.toURI().toURL(), "main");
		assertEquals(3, r.listRuleGrammars().length);
		assertEquals("shapes", r.getRuleGrammar("shapes").getName());
		g.setEnabled(true);
		assertEquals(Arrays.asList("paint"),
			Arrays.asList(g.parse("paint the box green", null).getTags()));
		// Without a colour the sentence matches neither alternative of <cmd>.
		assertNull(g.parse("paint the box", null));
		assertEquals("(<cmd> = (<colors.shade> = dark (<colors.color> = red)))",
			g.parse(new String[] { "dark", "red" }, "cmd").toString());

		RuleGrammar b = r.newRuleGrammar("built");
		b.setRule("go", b.ruleForJSGF("go <where> [now] {go}"), true);
		// The rule name may carry angle brackets or not; both end up as plain names in
		// listRuleNames.
		b.setRule("<where>", b.ruleForJSGF("north | south"), false);
		b.addImport(new RuleName("colors.*"));
		assertEquals(Arrays.asList("go", "where"), Arrays.asList(sorted(b.listRuleNames())));
		assertFalse(b.isRulePublic("where"));
		assertEquals("north | south", b.getRule("where").toString());
		assertEquals("<colors.*>", b.listImports()[0].toString());
		// toString writes the grammar statement first, then the imports.
		assertTrue(b.toString().startsWith("grammar built;\nimport <colors.*>;\n"));
		r.commitChanges();
		assertEquals(Arrays.asList("go"), Arrays.asList(b.parse("go south", "go").getTags()));
		b.deleteRule("go");
		assertNull(b.getRule("go"));
		// Deleting the grammar takes effect at the next commit, after which the lookup gives null.
		r.deleteRuleGrammar(b);
		r.commitChanges();
		assertNull(r.getRuleGrammar("built"));

		try {
			// The unclosed group makes the parser reach the end of input.
			load("grammar bad;\npublic <x> = a (b | c;\n");
			fail();
		} catch (GrammarException e) {
			assertTrue(e.getMessage().startsWith("unexpected end of file in line"));
		}
	}

	static String[] sorted(String[] s) {
		Arrays.sort(s);
		return s;
	}

	@Test
	public void commitSendsGrammarsAndReportsAFailingOne() throws Exception {
		allocated("north\neast\nwest\n");
		RuleGrammar a = load("grammar a; public <n> = north; public <e> = east;");
		// <loop> refers to itself first; commit is expected to fail naming bad.loop, yet grammar a
		// commits with no exception and "west" is still accepted under bad.w.
		RuleGrammar bad = load("grammar bad; public <loop> = <loop> x | x; public <w> = west;");
		a.setEnabled(true);
		bad.setEnabled(true);
		// With <e> disabled, "east" is rejected.
		a.setEnabled("e", false);
		try {
			r.commitChanges();
			fail();
		} catch (GrammarException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("bad.loop"));
		}
		ev.await("grammarCommitted bad javax.speech.recognition.GrammarException", 1);
		ev.await("grammarCommitted a null", 1);
		listen();
		ev.await("rejected", 1);
		ev.await("accepted west <bad.w>", 1);
		assertEquals(1, ev.count("accepted north <a.n>"));
		assertEquals(1, ev.count("committed javax.speech.recognition.GrammarException"));
		// At least one suspended event is expected for each of the three utterances.
		assertTrue(ev.count("suspended") >= 3);
	}

	@Test
	public void modalAndGlobalActivation() throws Exception {
		allocated("one\ntwo\nthree\n");
		RuleGrammar modal = load("grammar modal; public <x> = one | three;");
		RuleGrammar other = load("grammar other; public <y> = two;");
		RuleGrammar global = load("grammar global; public <z> = three;");
		// "one" goes to the modal grammar, "two" is rejected because other is not heard beside it,
		// and "three" is still accepted.
		modal.setActivationMode(Grammar.RECOGNIZER_MODAL);
		global.setActivationMode(Grammar.GLOBAL);
		modal.setEnabled(true);
		other.setEnabled(true);
		global.setEnabled(true);
		r.commitChanges();
		String t = traced();
		assertTrue(t.contains("defineGrammar global.z from"));
		assertTrue(t.contains(", enabled\n"));
		listen();
		ev.await("accepted one <modal.x>", 1);
		ev.await("rejected", 1);
		ev.await("accepted three", 1);
		assertEquals(0, ev.count("accepted two"));
	}

	@Test
	public void commandsFromARecording() throws Exception {
		allocated("Hello world\n\nnothing at all\nhi world\n");
		RuleGrammar g = load("grammar greet;\npublic <greet> = (hello {hi} | hi {hi}) [there] world {w};");
		g.addResultListener(ev);
		g.setEnabled(true);
		r.commitChanges();
		listen();
		ev.await("accepted", 4);
		java.util.List events = ev.snapshot();
		int first = events.indexOf("processing");
		// Each result event appears twice because ev listens on both the recognizer and the
		// grammar; "Hello" from the recording comes back as the grammar's "hello".
		assertEquals(Arrays.asList("processing", "created", "finalized greet", "finalized greet",
			"updated hello world / ", "updated hello world / ", "suspended",
			"accepted hello world <greet.greet> [hi, w]", "accepted hello world <greet.greet> [hi, w]"),
			events.subList(first, first + 9));
		// "nothing at all" is rejected, again reported twice.
		ev.await("rejected greet", 2);
		ev.await("accepted hi world <greet.greet> [hi, w]", 2);
	}

	@Test
	public void audioServerSkipsPayloadsAndKeepsSamplesWhole() throws Exception {
		// Each frame the client sends starts with its total length, header included, then its
		// type: 20000 bytes of PLAY_DATA, a 4-byte PLAY_PARM and a bare RECORD_START. The reply is
		// RECORD_DATA of 8 + 6 bytes, the 6 bytes of "heard\n", which shows the payloads were
		// skipped without losing frame alignment.
		AudioServer server = new AudioServer(new ByteArrayInputStream("REC\nheard\n".getBytes()));
		java.net.Socket s = new java.net.Socket("127.0.0.1", server.getPort());
		s.setSoTimeout(5000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeInt(8 + 20000);
		out.writeInt(AudioServer.PLAY_DATA);
		out.write(new byte[20000]);
		out.writeInt(8 + 4);
		out.writeInt(AudioServer.PLAY_PARM);
		out.writeInt(1);
		out.writeInt(8);
		out.writeInt(AudioServer.RECORD_START);
		s.getOutputStream().write(bytes.toByteArray());
		java.io.DataInputStream in = new java.io.DataInputStream(s.getInputStream());
		assertEquals(8 + 6, in.readInt());
		assertEquals(AudioServer.RECORD_DATA, in.readInt());
		s.close();

		// samples are byte-swapped in pairs; the odd last byte stays as it is
		File f = File.createTempFile("reco", ".pcm");
		FileWriter w = new FileWriter(f);
		w.write("PCM header      \nayb" + "e");
		w.close();
		// The bytes in this file have no "REC\n" header and are expected to reach the grammar as
		// "bye" after the pairwise swap.
		System.setProperty("com.ibm.speech.recognition.pcmfile", f.getPath());
		r = Central.createRecognizer(mode(Locale.US));
		r.addResultListener(ev);
		r.allocate();
		load("grammar w; public <w> = a | bye;").setEnabled(true);
		r.commitChanges();
		listen();
		ev.await("accepted bye", 1);
	}

	@Test
	public void propertiesAndVendorGrammar() throws Exception {
		allocated(null);
		RecognizerProperties p = r.getRecognizerProperties();
		// Defaults are a confidence of 0.5 and 10 alternatives; both setters below are vetoed, and
		// a vetoed set leaves the old value.
		assertEquals(0.5f, p.getConfidenceLevel(), 0);
		assertEquals(10, p.getNumResultAlternatives());
		assertTrue(p.isTrainingProvided());
		try {
			p.setConfidenceLevel(1);
			fail();
		} catch (PropertyVetoException e) {
		}
		try {
			p.setIncompleteTimeout(1);
			fail();
		} catch (PropertyVetoException e) {
		}
		assertEquals(0.5f, p.getConfidenceLevel(), 0);

		RuleGrammar g = load("grammar v; public <a> = x {t};");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The vendor grammar is a zip with one entry, JSGF, holding the rules without the grammar
		// statement; "\r" is stripped so line endings do not matter.
		r.writeVendorGrammar(out, g);
		ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		ZipEntry e = z.getNextEntry();
		assertEquals("JSGF", e.getName());
		assertEquals("public <a> = x {t};\n", new String(z.readAllBytes()).replace("\r", ""));
		assertNull(z.getNextEntry());
	}

	@Test
	public void bnfIsWrittenForTheEngine() throws Exception {
		allocated(null);
		RuleGrammar g = load("grammar b; import <colors.*>; public <s> = go (a | b) [c] <d>* <NULL> e+; <d> = <colors.color>;");
		// colors is loaded after b imports it, and the import still resolves at commit.
		load("grammar colors; public <color> = red;");
		g.setEnabled(true);
		IBMRecognizer.dbgFlag = true;
		try {
			r.commitChanges();
		} finally {
			// Restored in finally so a failing commit cannot leave the flag on for later tests.
			IBMRecognizer.dbgFlag = false;
		}
		File dir = ((IBMRecognizer)r).fsgDir;
		String bnf = new String(Files.readAllBytes(new File(dir, "b.bnf").toPath()));
		assertTrue(bnf, bnf.startsWith("//b\n\n"));
		// In the BNF, [c] becomes "c" ?, <d>* and e+ keep their operators, and <NULL> becomes an
		// empty string.
		assertTrue(bnf, bnf.contains("<<b.s>> = <b.s>.\n<b.s> =\n  (\n    \"go\" \n    (\n      \"a\" \n"
			+ "    |\n      \"b\" \n    ) \n    \"c\" ?\n    <b.d> *\n    \"\" \n    \"e\" +\n  ) \n.\n"));
		assertTrue(bnf, bnf.contains("<b.d> =\n  <colors.color> \n.\n"));
		assertTrue(bnf, bnf.contains("//colors\n\n<colors.color> =\n  \"red\" \n.\n"));
		// A .fsg file is written for the public rule <s>.
		assertTrue(new File(dir, "b.s.fsg").exists());
	}

	@Test
	public void traceGoesToTheDbgFile() throws Exception {
		com.ibm.speech.recognition.Test.main(new String[0]);
		// Test.main keeps its recognizer in a static; putting it in r lets deallocate free it.
		r = com.ibm.speech.recognition.Test.recognizer;
		assertTrue(r.testEngineState(Recognizer.ALLOCATED));
		String t = traced();
		assertTrue(t, t.contains("[ibmreco] connected: user U1, enrollment E"));
	}
}
