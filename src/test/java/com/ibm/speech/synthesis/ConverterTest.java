/*
 * Checks how Converter turns JSML into the engine's control-sequence text, how IBMVoice matches
 * javax.speech voices, and how the IPA table converts in both directions, all without an engine.
 * setUp puts four voices into one mode description and builds a synthesizer from it. It then takes
 * that synthesizer's converter and points resetParms at the male voice's parms. Reset and relative
 * prosody values below are therefore worked from rate 170 and pitch 110. Each expectation is an
 * exact string, so a change to spacing or escape order shows up here.
 */
package com.ibm.speech.synthesis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.Voice;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the synthesis jobs rest on: JSML to the engine's text, voice matching and the IPA
 * table, without an engine.
 */
public class ConverterTest {
	IBMVoice male, female, child, elder;
	IBMSynthesizer synth;
	Converter c;

	/**
	 * Builds a voice whose mode name and speaker are both name, with volume fixed at 1 and parms
	 * pointing back at the voice; the gender numbers are passed through as given.
	 */
	static IBMVoice voice(String name, int age, int gender, float rate, float pitch) {
		MI mi = new MI();
		mi.modeName = mi.speaker = name;
		mi.age = age;
		mi.gender = gender;
		IBMVoice v = new IBMVoice(mi);
		v.parms = new Parms();
		v.parms.rate = rate;
		v.parms.vol = 1;
		v.parms.pitch = pitch;
		v.parms.voice = v;
		return v;
	}

	@Before
	public void setUp() throws Exception {
		male = voice("Male", 35, 2, 170, 110);
		female = voice("Female", 30, 1, 175, 210);
		child = voice("Child", 8, 0, 160, 290);
		elder = voice("Elder", 70, 2, 150, 100);
		IBMSynthesizerModeDesc m = new IBMSynthesizerModeDesc();
		m.addVoice(male);
		m.addVoice(female);
		m.addVoice(child);
		m.addVoice(elder);
		m.initialVoice = male;
		synth = new IBMSynthesizer(m);
		c = synth.converter;
		c.resetParms = male.parms;
	}

	/** the engine text of the JSML, without the start and end marks around it */
	String nat(String jsml) {
		// The start mark takes the number held before the call and the end mark the last one
		// issued, so this works whatever marks earlier calls used up.
		int first = synth.markNumber;
		String s = c.jsml2nat(jsml, jsml, false);
		String start = "\\rst\\  \\mrk=" + first + "\\";
		String end = " \\mrk=" + (synth.markNumber - 1) + "\\";
		assertTrue(s, s.startsWith(start) && s.endsWith(end));
		return s.substring(start.length(), s.length() - end.length());
	}

	@Test
	public void textIsBracketedByStartAndEndMarks() {
		// On a fresh synthesizer marks start at 1; with true the text reaches the output as given,
		// backslash included, and the end mark's event keeps the source.
		String s = c.jsml2nat("src", "a \\b", true);
		assertEquals("\\rst\\  \\mrk=1\\a \\b \\mrk=2\\", s);
		assertEquals(SpeakableEvent.SPEAKABLE_STARTED, ((SpeakableEvent)synth.marks.get(new Integer(1))).getId());
		assertEquals(SpeakableEvent.SPEAKABLE_ENDED, ((SpeakableEvent)synth.marks.get(new Integer(2))).getId());
		assertEquals("src", ((SpeakableEvent)synth.marks.get(new Integer(2))).getSource());
	}

	@Test
	public void emphasisAndProsody() {
		assertEquals(" `2 big `2 word", nat("<EMP>big word</EMP>"));
		assertEquals(" `ah  `4 a `ah  `4 b", nat("<EMP LEVEL=\"strong\" IBMTONE=\"high\">a b</EMP>"));
		assertEquals("\\spd=180\\a", nat("<PROS RATE=\"+10\">a</PROS>"));
		// From pitch 110, 50% up gives 165; volume 0.5 gives 32767, half of the 65535 that volume
		// 1 gives in the trace.
		assertEquals("\\pit=165\\\\vol=32767\\a", nat("<PROS PITCH=\"50%\" VOL=\"0.5\">a</PROS>"));
		assertEquals("\\pit=220\\a", nat("<PROS PITCH=\"12#\">a</PROS>"));
		// A plain number sets the rate outright, and reset inside it goes back to the resetParms
		// rate of 170.
		assertEquals("\\spd=10\\a\\spd=170\\b", nat("<PROS RATE=\"10\">a<PROS RATE=\"reset\">b</PROS></PROS>"));
	}

	@Test
	public void breaksSayAsAndStructure() {
		assertEquals("\\pau=300\\ `#9 ", nat("<BREAK MSECS=\"300\" SIZE=\"large\"/>"));
		assertEquals("`[.1hElo]", nat("<SAYAS PHON=\"ˈhɛloʊ\">hello</SAYAS>"));
		assertEquals("doctor", nat("<SAYAS SUB=\"doctor\">Dr</SAYAS>"));
		assertEquals("A. B. 1 ", nat("<SAYAS CLASS=\"literal\">ab1</SAYAS>"));
		assertEquals("one. two! ", nat("<SENT>one</SENT><SENT>two!</SENT>"));
		assertEquals("end `/. ", nat("<PARA>end.</PARA>"));
		assertEquals(" ", nat("<PARA><SENT> </SENT></PARA>"));
	}

	@Test
	public void voiceElementsAndMarks() {
		// Switching by gender picks the Female speaker but writes the current rate 170, not the
		// female voice's 175.
		assertEquals("\\Vce=Speaker=Female\\\\spd=170\\a", nat("<IBMVOICE GENDER=\"FEMALE\">a</IBMVOICE>"));
		assertEquals("\\Vce=Speaker=Child\\\\spd=170\\a", nat("<IBMVOICE AGE=\"CHILD\">a</IBMVOICE>"));
		// The start and end marks from nat take m and m + 3, so the element's open and close marks
		// are m + 1 and m + 2.
		int m = synth.markNumber;
		assertEquals(" \\mrk=" + (m + 1) + "\\ `0 x \\mrk=" + (m + 2) + "\\",
			nat("<EMP LEVEL=\"none\" MARK=\"here\">x</EMP>"));
		SpeakableEvent open = (SpeakableEvent)synth.marks.get(new Integer(m + 1));
		assertEquals("here", open.getText());
		assertEquals(SpeakableEvent.ELEMENT_OPEN, open.getMarkerType());
		assertEquals(SpeakableEvent.ELEMENT_CLOSE,
			((SpeakableEvent)synth.marks.get(new Integer(m + 2))).getMarkerType());
	}

	@Test
	public void ipaTableBothWays() {
		// nat2ipa converts only the `[...] groups and drops the text between them; a .1 at the
		// start of a word gives no stress mark, while one inside a word gives ˈ.
		assertEquals("hɛllɔ ʃɪp", c.nat2ipa("`[.1hEllO] x `[.1SIp]"));
		assertEquals("hɛˈloʊ ˌaɪˈdʒ", c.nat2ipa("`[.0hE.1lo] `[.2Y.1J]"));
		assertEquals("`[.0hE.1lo] `[.1C]", nat("<SAYAS PHON=\"hɛˈloʊ tʃ\"/>"));
		assertEquals("`[.2@.1D]", nat("<SAYAS PHON=\"ˌæˈð\"/>"));
	}

	@Test
	public void voiceMatching() {
		// Ages 12 and 35 both give 14 and ages 60 and 70 both give 16, so the stored age is folded
		// into bands; gender 0 gives 3.
		assertEquals(14, male.getAge());
		assertEquals(16, elder.getAge());
		assertEquals(3, child.getGender());
		assertEquals(14, voice("x", 12, 1, 1, 1).getAge());
		assertEquals(16, voice("x", 60, 1, 1, 1).getAge());
		Voice adultMale = new Voice(null, Voice.GENDER_MALE, Voice.AGE_MIDDLE_ADULT, null);
		assertTrue(male.match(adultMale));
		assertFalse(elder.match(adultMale));
		assertTrue(child.match(new Voice(null, Voice.GENDER_FEMALE, Voice.AGE_CHILD, null)));
		assertFalse(male.match(new Voice("Female", Voice.GENDER_DONT_CARE, Voice.AGE_DONT_CARE, null)));
		assertFalse(male.match(new Voice(null, Voice.GENDER_DONT_CARE, Voice.AGE_DONT_CARE, "casual")));
		assertSame(male, synth.mode.findMatch(new Voice(null, Voice.GENDER_MALE, Voice.AGE_DONT_CARE, null)));
		assertNull(synth.mode.findMatch(new Voice("Nobody", Voice.GENDER_DONT_CARE, Voice.AGE_DONT_CARE, null)));

		// With no matching voice, both the voice and the pitch just set stay as they are; a match
		// switches the voice and takes pitch 210 from the female's parms.
		c.setPitch(99);
		c.setVoice(new Voice("Nobody", Voice.GENDER_DONT_CARE, Voice.AGE_DONT_CARE, null));
		assertSame(male, c.getVoice());
		assertEquals(99, c.getPitch(), 0);
		c.setVoice(new Voice(null, Voice.GENDER_FEMALE, Voice.AGE_DONT_CARE, null));
		assertSame(female, c.getVoice());
		assertEquals(210, c.getPitch(), 0);
	}
}
