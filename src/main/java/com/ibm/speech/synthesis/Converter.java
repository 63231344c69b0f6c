/*
 * Turns JSML markup, or raw text, into one synthesizer command string of backslash control
 * sequences, and converts phonetic spellings between IPA and a native notation using tables loaded
 * from the table.utf8 resource. The public jsml2nat resets currentParms, then the private
 * recursive jsml2nat walks the element tree with an inherited Parms, and updateParms emits only
 * the settings that differ from what was last emitted. Marks and speakable events are registered
 * with the synthesizer, and the returned numbers are embedded as \mrk sequences. apiParms holds
 * the values set through the property methods and serves as the starting point and the "reset"
 * target.
 */
package com.ibm.speech.synthesis;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.Voice;

class Converter implements SynthesizerProperties {

	// IPA-to-native and native-to-IPA translation tables,
	// loaded from a flat file.
	private Table ipa2natTable = new Table();
	private Table nat2ipaTable = new Table();
	
	/**
	 * Converts each whitespace-separated IPA word separately and joins the results with single
	 * spaces, e.g. a word the table turns into "ab" becomes ".0ab", then ".1ab", then "`[.1ab]".
	 */
	private String ipa2nat(String ipa) {
		String result = "";
		StringTokenizer st = new StringTokenizer(ipa);
		while (st.hasMoreElements()) {
			String word = st.nextToken();
			// Build the native word, prefixing stress level 0
			// when no stress mark is present.
			String natWord = ipa2natTable.convert(word);
			if (!natWord.startsWith(".")) {
				natWord = ".0" + natWord;
			}
			// Without any level 1 or 2 stress, promote
			// level 0 stress to level 1.
			if ((natWord.indexOf("1") < 0) && (natWord.indexOf("2") < 0)) {
				// Replaces every '0' in the word, not only the stress digit.
				natWord = natWord.replace('0', '1');
			}
			natWord = "`[" + natWord + "]";
			if (result.equals("")) {
				result = natWord;
			} else {
				result += " " + natWord;
			}
		}
		return result;
	}
	
	/**
	 * Scans only the `[...] segments and ignores text between them; an opener with no closing ']'
	 * stops the scan. A word starting with ".0" loses that prefix; otherwise the first two
	 * characters are dropped only when the word has exactly one '.', so "`[.1ab]" yields "ab"
	 * before table lookup.
	 */
	String nat2ipa(String nat) {
		String ibmWord;
		String result = "";
		int quoteEnd = 0;
		while (true) {
			quoteEnd = nat.indexOf("`[", quoteEnd);
			if (quoteEnd < 0)
				break;
			// Skips the two-character opener so the word starts after it.
			quoteEnd += 2;
			int quoteEnd2 = nat.indexOf("]", quoteEnd);
			if (quoteEnd2 < 0)
				break;
			String natWord = nat.substring(quoteEnd, quoteEnd2);
			// Resumes after the ']' so the next search finds the following segment.
			quoteEnd = quoteEnd2 + 1;
			ibmWord = natWord;
			if (!ibmWord.startsWith(".0")) {
				int count = 0;
				for (int i = 0; i < ibmWord.length(); i++) {
					if (ibmWord.charAt(i) == '.') {
						count++;
					}
				}
				if (count == 1) {
				    ibmWord = ibmWord.substring(2);
				}
			} else {
				ibmWord = ibmWord.substring(2);
			}
			String ipa = nat2ipaTable.convert(ibmWord);
			if (result.equals(""))
				result = ipa;
			else
				result += " " + ipa;
		}
		return result;
	}
	
	/**
	 * Longest-match substitution table; maxLen is the length of the longest key stored so far.
	 */
	private class Table {
		Hashtable table = new Hashtable();
		int maxLen;
		void put(String from, String to) {
			if (from.length() > maxLen) {
				maxLen = from.length();
			}
			table.put(from, to);
		}
		/**
		 * At each position tries the longest possible key first, shrinking to one character; a
		 * character that starts no key is dropped. With keys "a" and "ab", "abc" gives the value
		 * for "ab" and then drops "c". With an empty table every character is dropped and the
		 * result is "".
		 */
		String convert(String from) {
			int pos = 0;
			String result = "";
			while (pos < from.length()) {
				int len = maxLen;
				boolean done = false;
				while (len > 0) {
					// Shortens the probe near the end so substring stays within bounds.
					if (pos + len > from.length()) {
						len--;
						continue;
					}
					String query = from.substring(pos, pos + len);
					String v = (String)table.get(query);
					if (v != null) {
						result += v;
						pos += len;
						done = true;
						break;
					}
					len--;
				}
				if (!done) {
					pos++;
				}
			}
			return result;
		}
	}
	
	/**
	 * Gives plain text a single jsml root element so the parser sees one document; input starting
	 * with an XML declaration (either case shown) is left as is.
	 */
	private String wrap(String text) {
		if (!text.startsWith("<?xml") && !text.startsWith("<?XML")) {
			text = "<jsml>" + text + "</jsml>";
		}
		return text;
	}
	
	/**
	 * Registers the event and embeds the synthesizer's mark number, preceded by a space so it
	 * stays apart from the preceding word.
	 */
	private String doMark(String text, int id) {
		SpeakableEvent evt =
			new SpeakableEvent(source, SpeakableEvent.MARKER_REACHED, text, id);
		int m = synthesizer.addMark(evt);
		return " \\mrk=" + m + "\\";
	}
	
	private String doEvent(int id) {
		SpeakableEvent evt = new SpeakableEvent(source, id);
		int m = synthesizer.addMark(evt);
		return " \\mrk=" + m + "\\";
	}
	
	// Emit control sequences for the parameters that differ
	// from the current ones.
	
	String updateParms(Parms desired) {
		// A voice change is handled first and replaces currentParms with that voice's defaults, so
		// pitch, volume and rate are then compared against the new voice. Pitch and rate are
		// truncated to int; volume is scaled, so 0.5 becomes 32767. Range, level and tone are
		// never emitted here.
		String s = "";
		if (desired.voice != currentParms.voice) {
			s += "\\Vce=Speaker=" + desired.voice.speaker + "\\";
			currentParms = desired.voice.parms.copy();
		}
		if (currentParms.pitch != desired.pitch) {
			s += "\\pit=" + (int)desired.pitch + "\\";
			currentParms.pitch = desired.pitch;
		}
		if (currentParms.vol != desired.vol) {
			s += "\\vol=" + (int)(desired.vol * 65535) + "\\";
			currentParms.vol = desired.vol;
		}
		if (currentParms.rate != desired.rate) {
			s += "\\spd=" + (int)desired.rate + "\\";
			currentParms.rate = desired.rate;
		}
		return s;
	}
	
	/**
	 * The object being spoken; set by the public jsml2nat before any mark or event is created,
	 * since each event names it as its source.
	 */
	Object source;
	
	/**
	 * Maps EMP level names and numeric strings to inline control sequences; pauMap and toneMap do
	 * the same for BREAK sizes and EMP tones.
	 */
	Hashtable levelMap = new Hashtable(20);
	Hashtable pauMap;
	Hashtable toneMap;
	Hashtable ageMap1, ageMap2;
	Hashtable genderMap1, genderMap2;
	
	/**
	 * Resolves a prosody attribute against the current value: absent keeps cur, "reset" gives
	 * reset, "10%" on 200 gives 220, "12#" doubles cur, "+5" adds 5, and a plain number is
	 * absolute. A malformed number throws NumberFormatException to the caller.
	 */
	float num(JSML jsml, String name, float cur, float reset) {
		String v = jsml.getAttribute(name);
		if (v == null) {
			return cur;
		}
		if (v.equals("reset")) {
			return reset;
		}
		if (v.endsWith("%")) {
			float percent = Float.valueOf(v.substring(0, v.length() - 1));
			return (float)(1.0 + percent / 100.0) * cur;
		}
		if (v.endsWith("#")) {
			float halftones = Float.valueOf(v.substring(0, v.length() - 1));
			return (float)(cur * Math.pow(2.0, halftones / 12.0));
		}
		if (v.startsWith("+") || v.startsWith("-")) {
			return cur + Float.valueOf(v);
		}
		return Float.valueOf(v);
	}
	
	/**
	 * Default settings; copied into currentParms at the start of every conversion and into
	 * apiParms by reset.
	 */
	Parms resetParms = new Parms();
	
	/**
	 * apiParms is what the property setters change; currentParms is the state most recently
	 * emitted into the output.
	 */
	Parms apiParms, currentParms;
	
	/**
	 * Returns the command text for one element and its children. p is the inherited state and is
	 * copied before any change, so settings made inside an element never leak to its parent or
	 * siblings.
	 */
	private String jsml2nat(JSML jsml, Parms p) {
		String s = "";
		String markName = jsml.getAttribute("MARK");
		if (markName != null) {
			// An element with content gets an open mark here and a close mark at the end; an empty
			// element gets a single EMPTY mark.
			if (!jsml.isEmpty()) {
				s += doMark(markName, SpeakableEvent.ELEMENT_OPEN);
			} else {
				s += doMark(markName, SpeakableEvent.ELEMENT_EMPTY);
			}
		}
		if (jsml.getName().equals("EMP")) {
			String levelName = jsml.getAttribute("LEVEL");
			String toneName = jsml.getAttribute("IBMTONE");
			if (levelName == null && toneName == null) {
				levelName = "moderate";
			}
			String levelChar = null, toneChar = null;
			if (levelName != null) {
				levelChar = (String)levelMap.get(levelName);
			}
			if (toneName != null) {
				toneChar = (String)toneMap.get(toneName);
			}
			// An empty EMP emits its sequences right here; a non-empty one stores them in its copy
			// of p so they prefix every word of its content.
			if (jsml.isEmpty()) {
				if (levelChar != null) {
					s += levelChar;
				}
				if (toneChar != null) {
					s += toneChar;
				}
			} else {
				p = p.copy();
				if (levelChar != null) p.level = levelChar;
				if (toneChar != null) p.tone = toneChar;
			}
		}
		if (jsml.getName().equals("PROS")) {
			p = p.copy();
			// "reset" goes back to apiParms, the values set through the API, not to resetParms.
			p.rate = num(jsml, "RATE", p.rate, apiParms.rate);
			p.vol = num(jsml, "VOL", p.vol, apiParms.vol);
			p.pitch = num(jsml, "PITCH", p.pitch, apiParms.pitch);
			p.range = num(jsml, "RANGE", p.range, apiParms.range);
		}
		// Starts from the current voice's age and gender, overrides them with recognized attribute
		// names and ignores unknown ones, then takes the parameters of the best matching voice
		// while keeping the current speaking rate.
		if (jsml.getName().equals("IBMVOICE")) {
			Voice v = new Voice();
			v.setAge(p.voice.getAge());
			v.setGender(p.voice.getGender());
			float rate = p.rate;
			String a = jsml.getAttribute("AGE");
			if (a != null) {
				Integer age = (Integer)ageMap1.get(a);
				if (age != null) {
					v.setAge(age.intValue());
				}
			}
			String a2 = jsml.getAttribute("GENDER");
			if (a2 != null) {
				Integer gender = (Integer)genderMap1.get(a2);
				if (gender != null) {
					v.setGender(gender.intValue());
				}
			}
			IBMVoice v2 = synthesizer.mode.findMatch(v);
			if (v2 != null) {
				p = v2.parms.copy();
			}
			p.rate = rate;
		}
		// MSECS is copied through as is; a SIZE name not in pauMap emits nothing.
		if (jsml.getName().equals("BREAK")) {
			String msec = jsml.getAttribute("MSECS");
			if (msec != null) {
				s += "\\pau=" + msec + "\\";
			}
			String sz = jsml.getAttribute("SIZE");
			if (sz != null) {
				sz = (String)pauMap.get(sz);
			}
			if (sz != null) {
				s += sz;
			}
		}
		
		String spell = "";
		boolean raw = false;
		boolean digits = false;
		// CLASS="literal" spells the content character by character; PHON or SUB replaces the
		// content entirely, because raw then skips the children.
		if (jsml.getName().equals("SAYAS")) {
			String f = jsml.getAttribute("CLASS");
			if (f != null && f.equals("literal")) {
				digits = true;
			}
			String v = jsml.getAttribute("PHON");
			if (v != null) {
				s += ipa2nat(v);
				raw = true;
			}
			v = jsml.getAttribute("SUB");
			if (v != null) {
				s += v;
				raw = true;
			}
		}
		if (!raw && !jsml.isEmpty()) {
			if (p.tone != null) {
				spell += p.tone;
			}
			if (p.level != null) {
				spell += p.level;
			}
			Enumeration e = jsml.elements();
			while (e.hasMoreElements()) {
				Object child = e.nextElement();
				if (child instanceof String) {
					// Called before every text child, so after a nested element with other
					// settings returns, this element's settings are emitted again.
					s += updateParms(p);
					if (digits) {
						// Digits are followed by a space and other characters by ". ", so "a1"
						// becomes "A. 1 " with any spell prefix before each character.
						String t = ((String)child).toUpperCase();
						String v = "";
						for (int i = 0; i < t.length(); i++) {
							char c = t.charAt(i);
							// spelling each character
							v += spell + c +
								(Character.isDigit(c) ? " " : ". ");
						}
						s += v;
					} else if (spell.equals("")) {
						s += (String)child;
					} else {
						// Each word gets the prefix; the mapped sequences start and end with a
						// space, which keeps consecutive words apart.
						StringTokenizer st = new StringTokenizer((String)child);
						while (st.hasMoreTokens()) {
							String word = st.nextToken();
							s += spell + word;
						}
					}
				} else if (child instanceof JSML) {
					s += jsml2nat((JSML)child, p);
				}
			}
		}
		// Sentence and paragraph endings are added after the children.
		if (jsml.getName().equals("SENT")) {
			// A sentence or paragraph that trims to an empty string gets only the space.
			s = s.trim();
			// "Hello" becomes "Hello. ", while "Hi?" becomes "Hi? ".
			if (s.length() > 0 && Character.isLetterOrDigit(s.charAt(s.length() - 1))) {
				s += ". ";
			} else {
				s += " ";
			}
		}
		if (jsml.getName().equals("PARA")) {
			s = s.trim();
			// An empty paragraph uses ' ' here, so it yields a single space; a trailing period is
			// replaced by the paragraph sequence rather than kept beside it.
			char lastCh = s.length() > 0 ? s.charAt(s.length() - 1) : ' ';
			if (lastCh == '.') {
				s = s.substring(0, s.length() - 1) + " `/. ";
			} else {
				if (Character.isLetterOrDigit(lastCh)) {
					s += " `/. ";
				} else {
					s += " ";
				}
			}
		}
		if (markName != null) {
			if (!jsml.isEmpty()) {
				s += doMark(markName, SpeakableEvent.ELEMENT_CLOSE);
			}
		}
		return s;
	}
	
	/**
	 * Used to register marks and to look up voices through its mode.
	 */
	IBMSynthesizer synthesizer;
	
	/**
	 * Output is always bracketed by reset plus a SPEAKABLE_STARTED and a SPEAKABLE_ENDED event.
	 * When nat is true, the text passes through unparsed.
	 */
	String jsml2nat(Object obj, String text, boolean nat) {
		// Recorded first, because doEvent and doMark read it when building events.
		source = obj;
		String s = "\\rst\\ ";
		// Reset on every call so the first text emits every setting that differs from the
		// defaults, matching the \rst\ just emitted.
		currentParms = resetParms.copy();
		s += doEvent(SpeakableEvent.SPEAKABLE_STARTED);
		// An InputStream is always parsed as JSML, whatever nat says.
		if (obj instanceof InputStream) {
			JSML jsml = JSML.parseJSML((InputStream)obj);
			s += jsml2nat(jsml, apiParms);
		} else if (!nat) {
			text = wrap(text);
			JSML jsml = JSML.parseJSML(text);
			s += jsml2nat(jsml, apiParms);
		} else {
			// Raw text gets only the current API settings placed before it.
			s += updateParms(apiParms);
			s += text;
		}
		s += doEvent(SpeakableEvent.SPEAKABLE_ENDED);
		return s;
	}
	
	public void reset() {
		// Later conversions start from the defaults; currentParms is unaffected until the next
		// conversion.
		apiParms = resetParms.copy();
	}
		
	public float getPitch() {
		return apiParms.pitch;
	}
	
	/**
	 * Setters change apiParms in place; the change appears in the next conversion's output, not in
	 * text already converted.
	 */
	public void setPitch(float pitch) {
		apiParms.pitch = pitch;
	}
		
	public float getPitchRange() {
		return apiParms.range;
	}
	
	public void setPitchRange(float range) {
		apiParms.range = range;
	}
		
	public float getSpeakingRate() {
		return apiParms.rate;
	}
	
	public void setSpeakingRate(float rate) {
		apiParms.rate = rate;
	}
		
	public float getVolume() {
		return apiParms.vol;
	}
	
	public void setVolume (float vol) {
		apiParms.vol = vol;
	}
		
	public Voice getVoice() {
		return apiParms.voice;
	}
	
	public void setVoice(Voice v) {
		// An unmatched voice leaves apiParms unchanged; a match replaces all of them, discarding
		// pitch, rate and volume set earlier.
		IBMVoice v2 = synthesizer.mode.findMatch(v);
		if (v2 != null) {
			apiParms = v2.parms.copy();
		}
	}
		
	public Component getControlComponent() {
		return null;
	}
	
	/**
	 * Listener registration does nothing, so property changes are never reported.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}

	/**
	 * Builds the lookup maps, takes the default voice's parameters as the API settings, then loads
	 * the phonetic tables.
	 */
	Converter(IBMSynthesizer synth, IBMVoice defVoice) {
		levelMap.put("strong", " `4 ");
		levelMap.put("moderate", " `2 ");
		levelMap.put("none", " `0 ");
		levelMap.put("reduced", " `00 ");
		// numeric form
		levelMap.put("00", " `00 ");
		levelMap.put("0", " `0 ");
		levelMap.put("1", " `1 ");
		levelMap.put("2", " `2 ");
		levelMap.put("3", " `3 ");
		levelMap.put("4", " `4 ");

		pauMap = new Hashtable(20);
		pauMap.put("none", " `#0 ");
		pauMap.put("small", " `#3 ");
		pauMap.put("medium", " `#6 ");
		pauMap.put("large", " `#9 ");
		
		toneMap = new Hashtable(20);
		toneMap.put("low", " `al ");
		toneMap.put("high", " `ah ");
		toneMap.put("falling", " `af ");
		toneMap.put("rising", " `ar ");
		toneMap.put("scooped", " `as ");
		toneMap.put("downstepped", " `ad ");
		
		ageMap1 = new Hashtable(20);
		ageMap1.put("CHILD", new Integer(Voice.AGE_CHILD));
		ageMap1.put("TEENAGER", new Integer(Voice.AGE_TEENAGER));
		ageMap1.put("YOUNGER_ADULT", new Integer(Voice.AGE_YOUNGER_ADULT));
		ageMap1.put("MIDDLE_ADULT", new Integer(Voice.AGE_MIDDLE_ADULT));
		ageMap1.put("OLDER_ADULT", new Integer(Voice.AGE_OLDER_ADULT));
		ageMap1.put("DONT_CARE", new Integer(Voice.AGE_DONT_CARE));
		ageMap1.put("NEUTRAL", new Integer(Voice.AGE_NEUTRAL));

		ageMap2 = new Hashtable(20);
		ageMap2.put(new Integer(Voice.AGE_CHILD), "Child");
		ageMap2.put(new Integer(Voice.AGE_TEENAGER), "Adolescent");
		ageMap2.put(new Integer(Voice.AGE_YOUNGER_ADULT), "Adult");
		ageMap2.put(new Integer(Voice.AGE_MIDDLE_ADULT), "Adult");
		ageMap2.put(new Integer(Voice.AGE_OLDER_ADULT), "Elderly");

		genderMap1 = new Hashtable(20);
		genderMap1.put("DONT_CARE", new Integer(Voice.GENDER_DONT_CARE));
		genderMap1.put("FEMALE", new Integer(Voice.GENDER_FEMALE));
		genderMap1.put("MALE", new Integer(Voice.GENDER_MALE));
		genderMap1.put("NEUTRAL", new Integer(Voice.GENDER_NEUTRAL));

		genderMap2 = new Hashtable(20);
		genderMap2.put(new Integer(Voice.GENDER_MALE), "Male");
		genderMap2.put(new Integer(Voice.GENDER_FEMALE), "Female");
		genderMap2.put(new Integer(Voice.GENDER_NEUTRAL), "Neutral");
		
		synthesizer = synth;
		apiParms = defVoice.parms.copy();
		
		InputStream f = null;
		try {
			// Resolved relative to this class's package.
			f = getClass().getResourceAsStream("table.utf8");
			InputStreamReader g = new InputStreamReader(f, "UTF8");
			StreamTokenizer st = new StreamTokenizer(g);
			String a, b, c;
			// Each line supplies three tokens: a direction word and two spellings; "nat2ipa"
			// stores the pair reversed, and any word other than "ipa2nat", "nat2ipa" or "<skip>"
			// fills both tables.
			while (true) {
				a = nextWord(st);
				b = nextWord(st);
				c = nextWord(st);
				if (a == null) break;
				if (a.equals("<skip>")) {
					continue;
				}
				if (a.equals("ipa2nat")) {
					ipa2natTable.put(b, c);
				} else if (a.equals("nat2ipa")) {
					nat2ipaTable.put(c, b);
				} else {
					ipa2natTable.put(b, c);
					nat2ipaTable.put(c, b);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (f != null) f.close(); } catch (IOException e) { }
		}
	}

	/**
	 * Returns null at end of input; StreamTokenizer also leaves sval null for a token it parses as
	 * a number, so such a token in the first position ends loading.
	 */
	private String nextWord(StreamTokenizer st) throws IOException {
		int type = st.nextToken();
		if (type == StreamTokenizer.TT_EOF) {
			return null;
		}
		return st.sval;
	}
	
	static void dbg(String msg) {
		IBMSynthesizer.dbg(msg);
	}

}
