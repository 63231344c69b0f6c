package com.ibm.speech.recognition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

class IBMRuleGrammar extends IBMGrammar implements RuleGrammar
{
    IBMRuleGrammar(IBMRecognizer recognizer, String name)
    throws IllegalArgumentException
    {
        super(recognizer, name);

        // The name must be unique among this recognizer's rule grammars; a null name is allowed
        // here and set later.
        if (name != null && recognizer.getRuleGrammar(name) != null) {
            String message = "Grammar " + name + " is already defined";
            throw new IllegalArgumentException(message);
        }
    }

    IBMRuleGrammar(IBMRecognizer recognizer, Reader reader, String grammarName,
	    		   LoadArgs args)
    throws IOException, GrammarException, SyntaxError
    {
	// The name comes from the JSGF header, so the name check in the other constructor is bypassed;
	// imports are resolved here without checking.
	super(recognizer, null);

	new JSGF(this, reader, grammarName).compile();
	computeResolve(args, false);
    }

    // inherit javadoc
    void needResult()
    {
	needResult(IBMRuleResult.class);
    }

    // inherit javadoc
    void phrase(String rule, boolean finalResult)
    {
	// A result object of the rule result type is ensured before its fields are set.
	needResult();

	((IBMRuleResult) result).ruleName = rule;

	ResultEvent recUpdate = result.sendRecognitionUpdateEvent();
	IBMResult.sendResultEvent(recUpdate, resultListeners);
	IBMResult.sendResultEvent(recUpdate, recognizer.resultListeners);

	// Update listeners run before the decoder call and completion listeners after it; both go to
	// grammar listeners first, then recognizer listeners.
	recognizer.decoder(false);

	ResultEvent recComplete = result.sendCompletedEvent(finalResult);
	IBMResult.sendResultEvent(recComplete, resultListeners);
	IBMResult.sendResultEvent(recComplete, recognizer.resultListeners);

	// Cleared so the next phrase starts a new result.
	result = null;
    }

    //--------------------------

    public RuleParse parse(String [] tokens, String ruleName)
    throws GrammarException
    {
       return new Parser(recognizer).parse(this, tokens, ruleName);
    }

    public RuleParse parse(FinalRuleResult result, int alt,
       				String ruleName)
    throws GrammarException
    {
        // A null token array for this alternative gives null instead of a parse.
        ResultToken[] tokens = result.getAlternativeTokens(alt);
	if (tokens != null) {
	    String[] strings = new String[tokens.length];
            for (int i = 0; i < strings.length; i++)
		strings[i] = tokens[i].getSpokenText();
	    return parse(strings, ruleName);
        } else
	    return null;
    }

    public RuleParse parse(String sentence, String ruleName)
    throws GrammarException
    {
        Vector tokenVector = new Vector();
        StringReader srd = new StringReader(sentence);
        JSGF jsgf = new JSGF(tokenVector, srd);
        jsgf.tokenize();
        String[] tokens = new String[tokenVector.size()];
        tokenVector.copyInto(tokens);
        return parse(tokens, ruleName);
    }

    //--------------------------

    /**
     * Called whenever something in this grammar changes.
     * When that happens the engine data must be regenerated. This is
     * delayed by setting this flag, Later, when the engine does
     * something with this Rule Grammar this flag is looked at.
     */
    private void grammarDefinitionChanged()
    {
	engineVocabsValid = false;
	grammarCompiled = false;
	// Clearing these forces imports to be resolved again, so renamed, added or removed rules are
	// picked up.
	resolveTable = null;
	checkedImports = false;
	importedGrammars = null;
	definitionChange = true;
    }

    void delete()
    {
	deleted = true;
    }

    void setName(String name)
    {
	dbg("setting name to '" + name + "' (was '" + this.name + "')");
	this.name = name;
	grammarDefinitionChanged();
    }

    private String normalize(String s)
    {
	// takes <name> -> name
	if (s.charAt(0) == '<' && s.charAt(s.length()-1) == '>')
	    s = s.substring(1, s.length()-1);
	return s;
    }

    /**
     * Set a rule.
     */
    public void setRule(String ruleName, Rule rule, boolean pub)
    {
	// A copy is stored, so later changes to the caller's Rule object do not alter this grammar
	// unless setRule is called again.
	rule = rule.copy();

	ruleName = normalize(ruleName);
	
	RuleInfo ri = (RuleInfo) rules.get(ruleName);
	if (ri == null)
	    ri = new RuleInfo(ruleName);
	ri.rule = rule;
	ri.pub = pub;
	rules.put(ruleName, ri);

	// References are only ever added; removing or replacing a rule leaves its old references in
	// the set.
	addReferences(rule);

	grammarDefinitionChanged();
    }

    /**
     * Return a copy of the rule.
     */
    public Rule getRule(String s)
    {
	Rule r = getRuleInternal(s);
    	if (r != null) r = r.copy();
	return r;
    }

    /**
     * Return a reference to the internal rule object, without
     * copying the rule definition.
     */
    public Rule getRuleInternal(String s)
    {
	s = normalize(s);
	RuleInfo ri = (RuleInfo) rules.get(s);
	if (ri == null)
	    return null;
	else
	    return ri.rule;
    }

    /**
     * Delete a rule.
     */
    public void deleteRule(String n)
    {
	n = normalize(n);

	// Save the current engine definitions so they can be undefined
	// on the next commit.

	RuleInfo ri = (RuleInfo) rules.get(n);
	// Engine names are queued so commitDefinitionChanges can undefine them, because the RuleInfo
	// holding them is removed here.
	if (ri != null) {
	    if (ri.engineGrammar != null)
		deletedRules.addElement(ri.engineGrammar);
	    if (ri.engineVocab != null)
		deletedRules.addElement(ri.engineVocab);
	    rules.remove(n);
	}

	grammarDefinitionChanged();
    }

    /**
     * Convert JSGF rule into tree.
     */
    public Rule ruleForJSGF(String jsgf)
    throws GrammarException
    {
	// The parser reads a rule body up to its terminating semicolon, so one is added to the text
	// passed in.
	Reader rd = new StringReader(jsgf + ";");
	JSGF j = new JSGF(rd);
	try {
	    return j.getAlternatives();
	} catch (IOException ex) {
	    // A read failure is printed and turned into a null result; grammar syntax errors still
	    // surface as GrammarException.
	    ex.printStackTrace();
	    return null;
	}
    }

    /**
     * Imported rule names, used as a set.
     */
    Hashtable imports = new Hashtable();

    /**
     * Add the RuleName as an import.
     */
    public void addImport(RuleName r)
    {
	imports.put(r, "");
	grammarDefinitionChanged();
    }

    /**
     * Remove the RuleName as an import.
     */
    public void removeImport(RuleName r)
    {
	imports.remove(r);
	grammarDefinitionChanged();
    }

    /**
     * Return list of import rule names. Import names can be of the form
     * <cities.usa> or <cities.*> meaning "all names in the grammar called
     * 'cities'".
     */
    public RuleName [] listImports()
    {
	RuleName [] list = new RuleName[imports.size()];
	int i = 0;
	for (Enumeration e = imports.keys(); e.hasMoreElements(); )
	    list[i++] = (RuleName) e.nextElement();
	return list;
    }

    /** 
     * Rule names referenced by the rules of this grammar, used as a set.
     */
    Hashtable references = new Hashtable();

    /**
     * Add RuleNames, reference lists to RuleName's internally 
     * referenced within this rule.
     */
    void addReferences(Rule r)
    {
	if (r instanceof RuleName)
	    references.put(r, "");
	else if (r instanceof RuleSequence) {
	    Rule [] elements = ((RuleSequence)r).getRules();
	    for (int i = 0; i < elements.length; i++) {
		addReferences(elements[i]);
	    }
	} else if (r instanceof RuleAlternatives) {
	    Rule [] elements = ((RuleAlternatives)r).getRules();
	    for (int i = 0; i < elements.length; i++) {
		addReferences(elements[i]);
	    }
	} else if (r instanceof RuleTag) {
	    addReferences(((RuleTag)r).getRule());
	} else if (r instanceof RuleCount) {
	    addReferences(((RuleCount)r).getRule());
	}
    }

    /**
     * Return true if rule is public
     */
    public boolean isRulePublic(String ruleName)
    throws IllegalArgumentException
    {
	ruleName = normalize(ruleName);

	RuleInfo ri = (RuleInfo) rules.get(ruleName);
	if (ri == null)
	    throw new IllegalArgumentException(ruleName);

	return ri.pub;
    }

    /**
     * Return the keys of the table as strings.
     */
    private String[] getStringKeys(Hashtable t)
    {
	int nEntries = t.size();

	String [] rules = new String[nEntries];

	int i = 0;
	for (Enumeration e = t.keys(); e.hasMoreElements(); ) {
	    rules[i] = (String) e.nextElement();
	    i++;
	}

	return rules;
    }

    /**
     * Return array of rule names defined in this gammar.
     */
    public String[] listRuleNames()
    {
	return getStringKeys(rules);
    }

    /**
     * Hashtable<String, RuleInfo>
     */
    Hashtable rules = new Hashtable();

    boolean engineVocabsValid = true;

    boolean grammarCompiled = true;

    /**
     * Set activation mode.
     */
    public void setActivationMode(int activationMode)
    {
	int oldMode = this.activationMode;
	this.activationMode = activationMode;

	// Switching to or from GLOBAL requires recompiling all the
	// vocabs/grammars.

	if ((activationMode == GLOBAL && oldMode != GLOBAL) ||
	    (activationMode != GLOBAL && oldMode == GLOBAL)) {
	    grammarDefinitionChanged();
	}
    }

    /**
     * Enable rule grammar - same meaning as in super method.
     */
    public void setEnabled(boolean enabled)
    {
	for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
	    RuleInfo ri = (RuleInfo) e.nextElement();
	    // Non-public rules are skipped because the private overload throws for them.
	    if (ri.pub)
		setEnabled(ri.name, ri, enabled);
	}
    }

    /**
     * Enable list of rules.
     */
    public void setEnabled(String[] ruleList, boolean enabled)
    {
	for (int i = 0; i < ruleList.length; i++)
	    setEnabled(ruleList[i], enabled);
    }

    /**
     * Enable one named rule.
     */
    public void setEnabled(String name, boolean enabled)
    {
	name = normalize(name);
	setEnabled(name, (RuleInfo) rules.get(name), enabled);
    }

    /**
     * Enable one named rule.
     */
    private void setEnabled(String name, RuleInfo ri, boolean enabled)
    {
	if (ri == null)
	    throw new IllegalArgumentException("unknown rule " + name);
	// Only public rules can be enabled; a non-public name gives IllegalArgumentException, as does
	// an unknown one.
	if (! ri.pub)
	    throw new IllegalArgumentException(
				"non-public /*synchronized*/ rule " + name);
	ri.enabled = enabled;
    }

    /**
     * Return true if given rule is enabled.
     */
    public boolean isEnabled(String name)
    {
	name = normalize(name);
	RuleInfo ri = (RuleInfo) rules.get(name);
	if (ri == null)
	    throw new IllegalArgumentException("unknown rule name " + name);
	else
	    return ri.enabled;
    }

    /**
     * Return 'true' if any rule is enabled. If no rules are enabled
     * then the grammar cannot be activated.
     */
    public boolean isEnabled()
    {
	for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
	    RuleInfo ri = (RuleInfo) e.nextElement();
	    if (ri.enabled)
		return true;
	}
	return false;
    }

    // -------------- Support Routines for engine ---------------

    private String engineName(String grammarName, String rule)
    {
	return grammarName + "." + rule;
    }

    /*
     * Set by delete(); the engine definitions are removed on the
     * next commit.
     */
    boolean deleted = false;

    /*
     * When the engine is looking at this grammar exceptions may occur.
     * This variable exists merely so the exception can be rethrown
     * from commitChanges().
     */
    GrammarException exceptionOccurred;

    Object AMBIGUOUS = new Object();

    /**
     * The grammar has changed somehow or needs to be activated/deactivated.
     * Figure out what to do. This may take a while.
     */
    void commitChanges() throws GrammarException
    {
	// Errors from the steps below are collected here instead of thrown at once, so every rule is
	// still processed and the grammar event is still sent before the exception is rethrown.
	exceptionOccurred = null;

	// A deleted grammar is only torn down; definition and activation steps are skipped.
	if (deleted)
	    reallyDelete();
	else {
	    commitDefinitionChanges();
	    commitActivationChanges();
	}

	if (activationChange || definitionChange) {
	    // The collected exception, possibly null, goes with the event, and both flags are cleared
	    // so the event fires once per change.
	    deliverGrammarEvent(GrammarEvent.GRAMMAR_CHANGES_COMMITTED, exceptionOccurred);
	    activationChange = false;
	    definitionChange = false;
	}

	if (exceptionOccurred != null)
	    throw exceptionOccurred;
    }

    private void reallyDelete()
    {
	recognizer.removeRuleGrammar(this);

	try {
	    for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
		RuleInfo ri = (RuleInfo) e.nextElement();
		if (ri.pub) {
		    if (ri.engineVocab != null)
		        recognizer.reco.undefine(ri.engineVocab);
		    if (ri.engineGrammar != null)
		        recognizer.reco.undefine(ri.engineGrammar);
		}
	    }
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    private void defineGrammar() throws GrammarException
    {
	// Write the rule grammar as BNF and compile it into one
	// FSG per public rule.
	try {
	    // One temporary directory is created lazily and shared by all grammars of this recognizer.
	    if (recognizer.fsgDir == null) {
	        String tempDir = recognizer.reco.tempFile("bnf");
	        recognizer.fsgDir = new File(tempDir);
	        dbg("fsgDir '" + recognizer.fsgDir + "'");
	        recognizer.reco.mkdir(recognizer.fsgDir);
	    }

	    File bnfFile = new File(recognizer.fsgDir, name + ".bnf");
	    toBNF(bnfFile);

	    // BNF -> FSG
	    recognizer.reco.compile(bnfFile.getPath(), recognizer.fsgDir.getPath());
	    if (! IBMRecognizer.dbgFlag)
		recognizer.reco.delete(bnfFile);

	    for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
		RuleInfo ri = (RuleInfo) e.nextElement();
		if (ri.pub) {
		    // Any previous engine grammar for the rule is undefined before it is redefined under
		    // the same name.
		    if (ri.engineGrammar != null)
			recognizer.reco.undefine(ri.engineGrammar);

		    String engineGrammarName = engineName(name, ri.name);
		    File fsgFile = new File(recognizer.fsgDir, engineGrammarName + ".fsg");

		    try {
			// Grammars are defined activated only in mode GLOBAL; otherwise activation is left to
			// commitActivationChanges.
			boolean activate = activationMode == GLOBAL;
			recognizer.reco.defineGrammar(engineGrammarName, fsgFile.getPath(), activate);
			ri.engineGrammar = engineGrammarName;
			recognizer.addGrammarEngineName(engineGrammarName, this, ri.name);
		    } catch (GrammarException ex) {
			// A failed rule does not stop the others; only the last failure is kept.
			exceptionOccurred = ex;
		    }
		    if (! IBMRecognizer.dbgFlag)
		    	recognizer.reco.delete(fsgFile);
		}
	    }
        } catch (RemoteException ex) {
            ex.printStackTrace();
	    fail(ex.toString());
        } catch (IOException ex) {
	    ex.printStackTrace();
	    fail(ex.toString());
	}
    }

    private void defineVocab()
    throws GrammarException
    {
	try {
	    for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
		RuleInfo ri = (RuleInfo) e.nextElement();
		if (ri.pub && ri.enabled) {
		    // A vocab is built only once per rule; commitDefinitionChanges clears engineVocab when
		    // definitions become stale.
		    if (ri.engineVocab == null) {
			String vocabName = "$" + engineName(name, ri.name);
			Vector v = toVocab(ri.rule);
			String [] words = new String[v.size()];
			v.copyInto(words);
			try {
			    recognizer.reco.defineVocab(vocabName, words);
			    ri.engineVocab = vocabName;
			    recognizer.addGrammarEngineName(ri.engineVocab, this, ri.name);
			} catch (GrammarException ex) {
			    exceptionOccurred = ex;
			}
		    }
		}
	    }
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    private void commitDefinitionChanges() throws GrammarException
    {
	try {
	    // Queued deletions are undefined before any new definitions are made, so a redefinition
	    // under the same name does not clash.
	    for (int i = 0; i < deletedRules.size(); i++) {
		String name = (String) deletedRules.elementAt(i);
		recognizer.reco.undefine(name);
	    }
	    deletedRules.removeAllElements();
	
	    // Now delete all the old definitions if any.
	    if (!engineVocabsValid) {
		for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
		    RuleInfo ri = (RuleInfo) e.nextElement();
		    if (ri.pub) {
		    // disable before undefining

			if (ri.enabledAs != null)
			    recognizer.reco.disable(ri.enabledAs);
			ri.enabledAs = null;

			if (ri.engineVocab != null) 
			    recognizer.reco.undefine(ri.engineVocab);
			ri.engineVocab = null;

			if (ri.engineGrammar != null)
			    recognizer.reco.undefine(ri.engineGrammar);
			ri.engineGrammar = null;
		    }
		}
		engineVocabsValid = true;
	    }

	    // Grammar mode compiles FSGs only when the definition changed. Dictation mode builds
	    // vocabs for enabled public rules that lack one.
	    if (!recognizer.dictationMode && !grammarCompiled) {
	        defineGrammar();
		grammarCompiled = true;
	    }

	    if (recognizer.dictationMode)
		defineVocab();

	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    private void commitActivationChanges()
    {
	// When the recognizer is modal, only RECOGNIZER_MODAL grammars may stay enabled; all others
	// are disabled here.
	boolean modalOverride = recognizer.modal && activationMode != RECOGNIZER_MODAL;

	// Set again below whenever at least one rule would be enabled, regardless of focus.
	activeButForFocus = false;

	// Finally, enable it.
	try {
	    for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
		RuleInfo ri = (RuleInfo) e.nextElement();
		if (ri.pub) {
		    String enabledAs = null;

		    if (ri.enabled && !modalOverride) {
			if (recognizer.dictationMode)
			    enabledAs = ri.engineVocab;
			else
			    enabledAs = ri.engineGrammar;
			activeButForFocus = true;
		    }

		    // The engine is called only on change: the old name is disabled when it differs from
		    // the new one, and the new one is enabled only if it was not already enabled.
		    if (ri.enabledAs != null &&
				    !ri.enabledAs.equals(enabledAs)) {
			recognizer.reco.disable(ri.enabledAs);
		    }

		    if (enabledAs != null &&
				    !enabledAs.equals(ri.enabledAs)) {
			recognizer.reco.enable(enabledAs);
		    }

		    // Recording what is enabled lets the next commit compare against it and undefine
		    // definitions cleanly.
		    ri.enabledAs = enabledAs;
		}
	    }
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Expand a rule into the list of phrases it can produce.
     */
    private Vector toVocab(Rule r)
    throws GrammarException
    {
	if (r instanceof RuleAlternatives)
	    return toVocab((RuleAlternatives) r);
	else if (r instanceof RuleSequence)
	    return toVocab((RuleSequence) r);
	else if (r instanceof RuleName)
	    return toVocab((RuleName) r);
	else if (r instanceof RuleToken)
	    return toVocab((RuleToken) r);
	else if (r instanceof RuleTag)
	    return toVocab((RuleTag) r);
	else if (r instanceof RuleCount)
	    return toVocab((RuleCount) r);
	else
	    return null;
    }

    private Vector toVocab(RuleCount r)
    throws GrammarException
    {
	    Vector v = toVocab(r.getRule());
	    int count = r.getCount();
	    // An optional or zero-or-more count adds one empty phrase, so a sequence that contains it
	    // yields entries such as "go " with a trailing space. A one-or-more count yields the
	    // phrases of a single repetition.
	    if (count == r.OPTIONAL || count == r.ZERO_OR_MORE)
		v.addElement("");
	    return v;
    }

    private Vector toVocab(RuleAlternatives r)
    throws GrammarException
    {
	Rule [] list = r.getRules();
	// The first alternative's list is extended in place and returned, so the result holds every
	// alternative's phrases in order, duplicates included.
	Vector ab = toVocab(list[0]);

	for (int i = 1; i < list.length; i++) {
	    Vector a = toVocab(list[i]);
	    for (int j = 0; j < a.size(); j++)
		ab.addElement(a.elementAt(j));
	}

	return ab;
    }

    private Vector toVocab(RuleSequence r)
    throws GrammarException
    {
	Rule [] list = r.getRules();
	// Each later element multiplies the phrase list: with "a|b" followed by "c|d" the result is "a
	// c", "a d", "b c", "b d", so the count is the product of the sizes of all elements.
	Vector ab = toVocab(list[0]);

	for (int i = 1; i < list.length; i++) {
	    Vector a = toVocab(list[i]);
	    Vector pairs = new Vector();

	    // every phrase so far combined with every phrase of the next element
	    for (int ai = 0; ai < ab.size(); ai++) {
		String aString = (String) ab.elementAt(ai);
		for (int bi = 0; bi < a.size(); bi++) {
		    String bString = (String) a.elementAt(bi);
		    String pair = aString + " " + bString;
		    pairs.addElement(pair);
		}
	    }

	    ab = pairs;
	}

	return ab;
    }

    private Vector toVocab(RuleToken r)
    {
	Vector ab = new Vector();
	ab.addElement(r.getText());
	return ab;
    }

    private Vector toVocab(RuleTag r)
    throws GrammarException
    {
	return toVocab(r.getRule());
    }

    private Vector toVocab(RuleName r)
    throws GrammarException
    {
	// The name is resolved as in toBNF, so an imported or qualified rule is expanded in its own
	// grammar and <NULL> gives one empty phrase.
	try {
	    if (! checkedImports)
		computeResolve(LoadArgs.noLoadImports, true);
	} catch (IOException ex) {
	    fail(ex.toString());
	}
	RuleName resolution = resolve(r);
	if (resolution == RuleName.NULL) {
	    Vector ab = new Vector();
	    ab.addElement("");
	    return ab;
	}
	IBMRuleGrammar g = (IBMRuleGrammar) recognizer.getRuleGrammar(resolution.getFullGrammarName());
	RuleInfo ri = (RuleInfo) g.rules.get(resolution.getSimpleRuleName());
	return g.toVocab(ri.rule);
    }

    /**
     * Where grammars loaded via "import" are stored 
     * Hashtable<IBMRuleGrammar, String>
     */
    Hashtable importedGrammars;

    /**
     * Hashtable<String, RuleName>
     */
    Hashtable resolveTable;

    /**
     * True once the imports have been resolved with checking.
     */
    boolean checkedImports = false;

    /**
     * Compute resolution.
     */
    private void computeResolve(LoadArgs args, boolean check)
    throws MalformedURLException, IOException, GrammarException
    {
	resolveTable = new Hashtable();
	// Seeded first so that a reference to <NULL> resolves to RuleName.NULL, which toBNF writes as
	// an empty string.
	resolveTable.put("NULL", RuleName.NULL);
	importedGrammars = new Hashtable();

	// Order matters: imports are entered before local rule names, and addResolve lets local
	// definitions replace imported ones, so local rules win.
	for (Enumeration e = imports.keys(); e.hasMoreElements(); ) {
	    RuleName rule = (RuleName) e.nextElement();
	    importExplicit(rule, args, check);
	}

	// Explicitly named rules take precedence over imported rules.

	String [] alist = listRuleNames();
	for (int i = 0; i < alist.length; i++)
	    addResolve(this, alist[i], true);

	// Only references that are still unresolved after explicit imports and local rules trigger an
	// implicit load of their grammar.
	for (Enumeration e = references.keys(); e.hasMoreElements(); ) {
	    RuleName ref = (RuleName) e.nextElement();
	    Object resolution = resolve(ref);
	    if (resolution == null)
		importImplicit(ref, args, check);
	}

	// An unchecked pass, as in the loading constructor, leaves checkedImports false, so toBNF
	// recomputes with checking before writing.
	if (check)
		checkedImports = true;
    }

    private void fail(String msg)
    throws GrammarException
    {
	msg = msg + " in " + getName();
	throw new GrammarException(msg, null);
    }

    /*
     * Map both the qualified and the simple rule name. A simple name
     * that is imported from more than one place becomes ambiguous
     * unless it is defined in this grammar.
     */

    private void addResolve(Grammar grammar, String ruleName, boolean defined)
    throws GrammarException
    {
	String fullRuleName = grammar.getName() + "." + ruleName;
	// The qualified form "grammar.rule" is always stored, so it stays reachable even when the
	// simple name is ambiguous.
	resolveTable.put(fullRuleName, new RuleName(fullRuleName));

	Object existing = resolveTable.get(ruleName);
	// A rule defined in this grammar always overwrites the simple name. An imported name only
	// fills an empty slot; if the slot already holds another import, the name becomes AMBIGUOUS.
	if (existing == null || defined) {
	    resolveTable.put(ruleName, new RuleName(fullRuleName));
	} else if (existing instanceof RuleName && fullRuleName.equals(((RuleName) existing).getRuleName())) {
	    // already resolved to the same rule
	} else {
	    resolveTable.put(ruleName, AMBIGUOUS);
	}
    }

    private void importExplicit(RuleName rule, LoadArgs args, boolean check)
    throws MalformedURLException, IOException, GrammarException
    {
	String grammarName = rule.getFullGrammarName();
	String ruleName = rule.getSimpleRuleName();
	if (grammarName == null)
	    fail("Bad import " + rule);
	IBMRuleGrammar implicitGrammar =
		(IBMRuleGrammar) recognizer.loadJSGF(grammarName, args);
	if (implicitGrammar != null)
	    importGrammar(implicitGrammar, ruleName);
	else if (check)
	    fail("Unknown import " + grammarName);
    }

    private void importImplicit(RuleName rule, LoadArgs args, boolean check)
    throws MalformedURLException, IOException, GrammarException
    {
	IBMRuleGrammar implicitGrammar;

	String grammarName = rule.getFullGrammarName();
	if (grammarName == null) {
	    if (check) {
		fail("Unknown rule " + rule);
	    } else {
		return;
	    }
	}
	String ruleName = rule.getSimpleRuleName();
	implicitGrammar = (IBMRuleGrammar) recognizer.loadJSGF(grammarName, args);
	if (implicitGrammar != null)
	    importGrammar(implicitGrammar, ruleName);
	else if (check) {
	    fail("Unknown rule " + rule);
	}
    }

    private void importGrammar(IBMRuleGrammar newGrammar, String ruleName)
    throws MalformedURLException, IOException, GrammarException
    {
	importedGrammars.put(newGrammar, "");

	// "*" imports every rule of the other grammar by simple name; any other name imports just that
	// rule.
	if (ruleName.equals("*")) {
	    String[] alist = newGrammar.listRuleNames();
            for (int i = 0; i < alist.length; i++)
		addResolve(newGrammar, alist[i], false);
	} else {
	    addResolve(newGrammar, ruleName, false);
	}
    }

    /**
     * Resolve name <foo> to a rule name. Note that explicitly
     * named rules are explicitly imported into this name space
     * so this mechanism is problematic.
     */
    public RuleName resolve(RuleName ruleName)
    throws GrammarException
    {
	Object x = resolveTable.get(ruleName.getRuleName());
	dbg("resolve(" + ruleName + ")->" + x);
	// An ambiguous name fails with an exception from fail(); the return after it is never reached.
	if (x == AMBIGUOUS) {
	    fail("Ambiguous reference <" + ruleName + ">");
	    return null;
	} else {
	    return (RuleName) x;
	}
    }

    /**
     * Write out this grammar as JSGF. The format written
     * is such that it can be read back into a grammar 
     * that is "equals" to this one.
     */
    public String toString()
    {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);

	// Rule order follows the hashtable, so output order is not the order in which rules were
	// defined.
	pw.println("grammar " + name + ";");

	for (Enumeration e = imports.keys(); e.hasMoreElements(); ) {
	    RuleName r = (RuleName) e.nextElement();
	    pw.println("import " + r + ";");
	}

	for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
	    RuleInfo ri = (RuleInfo) e.nextElement();
	    if (ri.pub)
		pw.print("public ");
	    pw.println("<" + ri.name + "> = " + ri.rule + ";");
	}

	pw.close();
	return sw.toString();
    }

    private void toBNF(File bnfFile)
    throws MalformedURLException, IOException, GrammarException
    {
	dbg("toBNF(" + bnfFile + ") for " + getName());
	RemoteOutput vro = recognizer.reco.serverOpen(bnfFile);
	RemoteOutputStream vos = new RemoteOutputStream(vro);
	PrintWriter vpw = new PrintWriter(vos);
	Hashtable visited = new Hashtable();
	try {
	    toBNF(vpw, true, visited);
	} finally {
	    vpw.close();
	}
    }

    /**
     * @param visited Set<Grammar>
     */
    private void toBNF(PrintWriter pw, boolean generateStartRule, Hashtable visited)
    throws MalformedURLException, IOException, GrammarException
    {
	// The resolve table is dropped by grammarDefinitionChanged, so it is rebuilt, with failures
	// reported, before any rule name is written.
	if (! checkedImports)
	    computeResolve(LoadArgs.noLoadImports, true);

	pw.println("//" + getName());
	pw.println();

	for (Enumeration e = rules.keys(); e.hasMoreElements(); ) {
	    String ruleName = (String) e.nextElement();
	    RuleInfo ri = (RuleInfo) rules.get(ruleName);

	    String n = "<" + getName() + "." + ruleName + ">";

	    // public rules of the top grammar also get a start rule
	    if (ri.pub && generateStartRule)
		pw.println("<" + n + "> = " + n + ".");
	    pw.println(n + " =");
            toBNF(pw, ri.rule, 2, "");
	    pw.println(".");
	    pw.println();
	}

	// This grammar is marked visited before its imports are written, so cyclic imports write each
	// grammar only once.
	visited.put(this, "");

	for (Enumeration e = importedGrammars.keys(); e.hasMoreElements(); ) {
	    IBMRuleGrammar g = (IBMRuleGrammar) e.nextElement();
	    if (visited.get(g) == null) {
		g.toBNF(pw, false, visited);
            }
	}

    }

    private void toBNF(PrintWriter pw, Rule rule, int level, String q)
    throws GrammarException
    {
	if (rule instanceof RuleSequence)
	    toBNF(pw, (RuleSequence) rule, level, q);
	else if (rule instanceof RuleAlternatives)
	    toBNF(pw, (RuleAlternatives) rule, level, q);
	else if (rule instanceof RuleName)
	    toBNF(pw, (RuleName) rule, level, q);
	else if (rule instanceof RuleToken)
	    toBNF(pw, (RuleToken) rule, level, q);
	else if (rule instanceof RuleTag)
	    toBNF(pw, (RuleTag) rule, level, q);
	else if (rule instanceof RuleCount)
	    toBNF(pw, (RuleCount) rule, level, q);
    }

    private void toBNF(PrintWriter pw, RuleCount r, int level, String q)
    throws GrammarException
    {
        String countString = null;

	int count = r.getCount();
	if (count == r.ONCE_OR_MORE)
	    countString = "+";
	else if (count == r.ZERO_OR_MORE)
	    countString = "*";
	else if (count == r.OPTIONAL)
	    countString = "?";

	// The count's own quantifier replaces the one passed in, so nested counts keep only the
	// innermost one.
	toBNF(pw, r.getRule(), level, countString);
    }

    private void toBNF(PrintWriter pw, RuleTag r, int level, String q)
    throws GrammarException
    {
	toBNF(pw, r.getRule(), level, q);
    }


    private void toBNF(PrintWriter pw, RuleAlternatives r, int level, String q)
    throws GrammarException
    {
	Rule [] elements = r.getRules();
	// A single alternative is written without parentheses and passes its quantifier straight on.
	if (elements.length == 1) {
	    toBNF(pw, elements[0], level, q);
	    return;
	}
	pw.println(indent(level) + "(");
	for (int i = 0; i < elements.length; i++) {
	    if (i > 0)
		pw.println(indent(level) + "|");
	    toBNF(pw, elements[i], level + 2, "");
	}
	pw.println(indent(level) + ") " + (q != null ? q : ""));
    }

    private void toBNF(PrintWriter pw, RuleSequence r, int level, String q)
    throws GrammarException
    {
	Rule [] elements = r.getRules();
	if (elements.length == 1) {
	    toBNF(pw, elements[0], level, q);
	    return;
	}
	// A sequence is wrapped in parentheses only when a quantifier follows it; plain sequences are
	// written as consecutive lines.
	boolean need_paren = q != null;
	if (need_paren)
	    pw.println(indent(level) + "(");
	// An empty sequence is written as the empty string so that the BNF rule body is never empty.
	if (elements.length == 0) // degenerate case!!!
	    pw.println(indent(level) + "\"\"");
	for (int i = 0; i < elements.length; i++) {
	    toBNF(pw, elements[i], need_paren ? level + 2 : level, "");
	}
	if (need_paren)
	    pw.println(indent(level) + ") " + (q != null ? q : ""));
    }

    private void toBNF(PrintWriter pw, RuleToken r, int level, String q)
    {
	pw.print(indent(level));
	pw.println("\"" + r.getText() + "\" " + (q != null ? q : ""));
    }

    private void toBNF(PrintWriter pw, RuleName r, int level, String q)
    throws GrammarException
    {
	pw.print(indent(level));
	// The reference is written by its resolved qualified name, so rules from different grammars
	// cannot collide in the shared BNF file.
	RuleName resolution = resolve(r);
	String ruleName;
	// RuleName.NULL matches nothing else, so it becomes an empty token instead of a rule
	// reference.
	if (resolution == RuleName.NULL)
	    ruleName = "\"\"";
	else
	    ruleName = "<" + resolution.getRuleName() + ">";
	pw.println(ruleName + " " + (q != null ? q : ""));
    }

    /**
     * Write all rules as JSGF syntax into a single archive
     * entry named "JSGF".
     */
    void writeVendorGrammar(OutputStream os)
    throws IOException
    {
	ZipOutputStream zos = new ZipOutputStream(os);
	// The archive holds one entry of JSGF rule lines, without the grammar header or imports. Only
	// finish() is called, so the caller's stream stays open.
	zos.putNextEntry(new ZipEntry("JSGF"));
	PrintWriter pw = new PrintWriter(zos);
	for (Enumeration e = rules.elements(); e.hasMoreElements(); ) {
	    RuleInfo ri = (RuleInfo) e.nextElement();
	    if (ri.pub)
		pw.print("public ");
	    pw.println("<" + ri.name + "> = " + ri.rule + ";");
	}
	pw.flush();
	zos.closeEntry();
	zos.finish();
    }

    static IBMRuleGrammar readVendorGrammar(InputStream is)
    throws IOException
    {
	// Reading vendor grammars is not supported; only the first
	// entry is opened.
	ZipInputStream zis = new ZipInputStream(is);
	zis.getNextEntry();
	return null;
    }

    /**
     * Engine names of deleted rules. They are undefined on the
     * next commit, before new definitions are defined.
     */
    Vector deletedRules = new Vector();

    private static String indent(int level)
    {
	// Builds a string of spaces, one per level; a level of 0 or below gives "".
	String s = "";
	for (int i = 0; i < level; i++)
	    s = s + " ";
	return s;
    }

    static void dbg(String msg)
    {
	IBMRecognizer.dbg(msg);
    }
}
