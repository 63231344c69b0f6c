/*
 * Tests the JSGF loading and parsing of IBMRecognizer and the language and profile bookkeeping of
 * IBMEngineCentral directly, with no allocated engine. setUp builds a recognizer with null
 * arguments and gives it two fresh grammar tables before each test, so names loaded by one test
 * cannot clash with another's. load enables each grammar it loads; syntaxError expects a
 * GrammarException whose message starts with the given text.
 */
package com.ibm.speech.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the recognition jobs rest on, without an engine: JSGF, parsing, locales and the
 * default speaker profile.
 */
public class GrammarRulesTest {
	IBMRecognizer r;

	@Before
	public void setUp() throws Exception {
		r = new IBMRecognizer(null, null, null);
		r.grammarsByName = new Hashtable();
		r.grammarsByEngineName = new Hashtable();
	}

	RuleGrammar load(String jsgf) throws Exception {
		RuleGrammar g = r.loadJSGF(new StringReader(jsgf));
		g.setEnabled(true);
		return g;
	}

	void syntaxError(String jsgf, String message) throws Exception {
		try {
			load(jsgf);
			// fail throws an AssertionError, not a GrammarException, so a source that loads
			// without error escapes the catch below.
			fail(jsgf);
		} catch (GrammarException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	@Test
	public void jsgfStatementsAndErrors() throws Exception {
		// The header, both comment styles, a wildcard import and /n/ weights are all accepted; the
		// weights no longer appear when the rule is printed.
		RuleGrammar g = load("#JSGF V1.0 ISO8859-1 en;\n/* a comment */ /**/ grammar cities; // another\n"
			+ "import <places.*>;\npublic <trip> = /2/ to \"New York\" {ny} | /1/ <stay> ;\n<stay> = stay [here] *;\n");
		assertEquals("cities", g.getName());
		assertEquals("to \"New York\" {ny} | <stay>", g.getRule("trip").toString());
		assertEquals("<places.*>", g.listImports()[0].toString());
		assertTrue(g.isRulePublic("trip"));
		syntaxError("#JSGF V2.0; grammar x;", "Bad version in JSGF header");
		syntaxError("public <a> = b;", "first statement must be grammar statement");
		// "cities" is already registered by the first load of this test.
		syntaxError("grammar cities;", "Grammar cities is already defined");
		// Once the first alternative has a weight every one needs one, and a weight after an
		// unweighted first alternative is refused.
		syntaxError("grammar w; public <a> = /1/ b | c;", "missing probability");
		syntaxError("grammar w; public <a> = b | /1/ c;", "probability not allowed here");
		syntaxError("grammar w; public <a> = (b | c;", "unexpected end of file");
	}

	@Test
	public void parserCountsOptionalsAndAlternatives() throws Exception {
		// a+ needs at least one a, b* any number of b, [c] is optional: "b d" fails for lack of an
		// a, "a e" because e needs f, and "a d d" because only one of d or e f is allowed.
		RuleGrammar g = load("grammar p; public <r> = a+ b* [c {opt}] (d | e f {ef});");
		assertEquals("[ef]", Arrays.toString(g.parse("a a b e f", "r").getTags()));
		// A null rule name lets the parser try the public rules of the grammar, as in JSAPI.
		assertEquals("[opt]", Arrays.toString(g.parse("a c d", null).getTags()));
		assertNull(g.parse("b d", "r"));
		assertNull(g.parse("a e", "r"));
		assertNull(g.parse("a d d", "r"));
		RuleParse p = g.parse(new String[] { "a", "a", "d" }, "r");
		assertEquals("<r>", p.getRuleName().toString());
		// Optional parts that matched nothing appear as <NULL> in the parse.
		assertEquals("(<r> = ( a a ) ( <NULL> ) ( <NULL> ) ( d ))", p.toString());
		// a repeat that fails after one more try must not count it
		g = load("grammar q; public <t> = (a | a b | b c)* c;");
		assertEquals("(<t> = ( ( a b ) ) c)", g.parse("a b c", "t").toString());
	}

	@Test
	public void parserResolvesImports() throws Exception {
		load("grammar places; public <city> = paris | rome;");
		RuleGrammar g = load("grammar trip; import <places.city>; public <go> = go to <city>;");
		// An imported rule is shown by its full name, places.city.
		assertEquals("(<go> = go to (<places.city> = rome))", g.parse("go to rome", "go").toString());
		// resolve gives the full grammar name "places", and looking it up returns the same grammar
		// object.
		assertSame(r.getRuleGrammar("places"), r.getRuleGrammar(g.resolve(
			new javax.speech.recognition.RuleName("city")).getFullGrammarName()));
	}

	@Test
	public void languageCodesMapToLocales() {
		IBMEngineCentral c = new IBMEngineCentral();
		assertEquals(Locale.US, c.localeForLanguage("EN_US"));
		assertEquals(Locale.UK, c.localeForLanguage("EN_UK"));
		assertEquals(Locale.GERMANY, c.localeForLanguage("GR_GR"));
	}

	static IBMEngineCentral.EnrollId enrollment(String id, String language) {
		IBMEngineCentral.EnrollId e = new IBMEngineCentral.EnrollId();
		e.enrollId = id;
		e.language = language;
		e.description = "desc " + id;
		return e;
	}

	@Test
	public void theDefaultProfileHasTheHighestScore() {
		IBMEngineCentral c = new IBMEngineCentral();
		// modes is static; a fresh table holding only the US desc makes addEnrollId update that
		// object.
		IBMEngineCentral.modes = new Hashtable();
		IBMRecognizerModeDesc us = new IBMRecognizerModeDesc();
		IBMEngineCentral.modes.put(Locale.US, us);
		IBMEngineCentral.Default d = new IBMEngineCentral.Default();
		d.userId = "U1";
		d.enrollId = "E1";
		IBMEngineCentral.User u1 = new IBMEngineCentral.User(), u2 = new IBMEngineCentral.User();
		u1.userId = "U1";
		u1.user = "alice";
		u2.userId = "U2";
		u2.user = "bob";

		// E3 is the only candidate and becomes the default; E1 then wins because it matches
		// d.enrollId, and still wins over E9 for alice, whose user matches d.userId; E1 for alice
		// matches both and wins.
		c.addEnrollId(d, u2, enrollment("E3", "EN_US"), false);
		assertEquals("E3", us.defaultSpeakerProfile.enrollId);
		c.addEnrollId(d, u2, enrollment("E1", "EN_US"), true);
		assertEquals("E1", us.defaultSpeakerProfile.enrollId);
		c.addEnrollId(d, u1, enrollment("E9", "EN_US"), true);
		assertEquals("U2", us.defaultSpeakerProfile.userId);
		c.addEnrollId(d, u1, enrollment("E1", "EN_US"), false);
		assertEquals("U1", us.defaultSpeakerProfile.userId);
		c.addEnrollId(d, u1, enrollment("E5", "FR_FR"), true);
		// Entries added with true list "user / description", those with false only the user; the
		// FR_FR entry does not show up in the US mode.
		assertEquals(Arrays.asList("bob", "bob / desc E1", "alice / desc E9", "alice"), ids(us));
	}

	static java.util.List ids(IBMRecognizerModeDesc d) {
		java.util.Vector v = new java.util.Vector();
		for (int i = 0; i < d.getSpeakerProfiles().length; i++)
			v.addElement(d.getSpeakerProfiles()[i].getId());
		return v;
	}
}
