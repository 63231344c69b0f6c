/*
 * Checks DM and IBMResultToken without an engine: the DM constructor derives attachment and
 * capitalization from its flags and case constant, and token builds a word token tied to a
 * dictation result whose grammar is on a recognizer made with null arguments, so the hint getters
 * can run.
 */
package com.ibm.speech.recognition;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules behind the dictation tokens' hints, without an engine: DM entries and word flags.
 */
public class ResultRulesTest {
	@Test
	public void dmEntriesSumTheirAttachmentAndMapTheirCase() {
		DM dm = new DM("comma", ",", true, false, true, DM.DM_CASE_UPPERCASE);
		assertEquals(5, dm.attachment);
		assertEquals(12, dm.capitalization);
		assertEquals(3, new DM("a", "b", true, true, false, DM.DM_CASE_LOWERCASE).attachment);
		assertEquals(10, new DM("a", "b", false, false, false, DM.DM_CASE_NONE).capitalization);
		// A case value of 7, not one of the named constants used here, gives 0.
		assertEquals(0, new DM("a", "b", false, false, false, 7).capitalization);
	}

	static IBMResultToken token(int flags) throws Exception {
		IBMDictationResult result = new IBMDictationResult();
		result.setGrammar(new IBMDictationGrammar(new IBMRecognizer(null, null, null), "d", "text"));
		IBMResultToken t = new IBMResultToken("word", 1, flags, 0, 0);
		t.setResult(result, 0);
		return t;
	}

	@Test
	public void wordFlagsGiveHintsUnlessAFormatTypeIsSet() throws Exception {
		// Flags 0xf give capitalization 11 and spacing 7; the start time is -1 although the token
		// was built with zeros.
		IBMResultToken t = token(0xf);
		assertEquals(11, t.getCapitalizationHint());
		assertEquals(7, t.getSpacingHint());
		assertEquals(-1, t.getStartTime());
		// Adding 0x400 to the same flags gives 10 and 0, and the written text stays the word
		// itself.
		t = token(0x400 | 0xf);
		assertEquals(10, t.getCapitalizationHint());
		assertEquals(0, t.getSpacingHint());
		assertEquals("word", t.getWrittenText());
	}
}
