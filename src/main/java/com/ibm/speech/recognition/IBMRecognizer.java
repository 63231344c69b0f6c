/*
 * Implements a speech Recognizer whose work is done by a remote engine object held in reco; this
 * object is passed to that engine as its callback target. allocate creates and connects the
 * engine, builds the grammar tables and creates sync, and deallocate tears all of these down, so
 * grammar and event methods are meant for use between the two. Grammars are created or loaded from
 * JSGF resources into grammarsByName and grammarsByEngineName, and commitChanges suspends the
 * decoder, commits dictation then rule grammars, recomputes activation and turns the decoder back
 * on. Engine callbacks update four state fields under the waiter lock and wake waitEngineState
 * callers, while listener notifications and result handling are wrapped in Runnables and passed to
 * sync.
 */
package com.ibm.speech.recognition;

import com.ibm.speech.util.AWTSync;
import com.ibm.speech.util.IBMEngineErrorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.speech.AudioListener;
import javax.speech.AudioManager;
import javax.speech.EngineErrorEvent;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;
import javax.speech.EngineProperties;
import javax.speech.EngineStateError;
import javax.speech.VocabManager;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RecognizerAudioEvent;
import javax.speech.recognition.RecognizerAudioListener;
import javax.speech.recognition.RecognizerEvent;
import javax.speech.recognition.RecognizerListener;
import javax.speech.recognition.RecognizerProperties;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.SpeakerManager;

/**
 * Serves as the Recognizer, as its own AudioManager, and as the Callbacks object handed to
 * reco.connect in allocate.
 */
class IBMRecognizer extends UnicastRemoteObject implements Callbacks, Recognizer, AudioManager {

    // Engine state bits: allocation, audio, decoder and focus.
    private Object waiter = this;
    /**
     * Each state field holds one bit from a range of its own, so getEngineState can OR them
     * without overlap. allocateState moves from DEALLOCATED through ALLOCATING_RESOURCES to
     * ALLOCATED in allocate and through DEALLOCATING_RESOURCES back to DEALLOCATED in deallocate,
     * and returns to DEALLOCATED or ALLOCATED when the engine call fails.
     */
    private long allocateState = Recognizer.DEALLOCATED;
    /**
     * Audio, decoder and focus start paused, suspended and unfocused, and are changed only by the
     * audio, decoder, focus and recognizing callbacks.
     */
    private long audioState = Recognizer.PAUSED;
    private long decoderState = Recognizer.SUSPENDED;
    private long focusState = Recognizer.FOCUS_OFF;

    public long getEngineState() {
        return allocateState | audioState | decoderState | focusState;
    }

    /**
     * True only if every bit in state is set; for example ALLOCATED | RESUMED needs both allocated
     * and audio on. Passing 0 always returns true.
     */
    public boolean testEngineState(long state) {
        // Example: with state ALLOCATED | RESUMED while audio is PAUSED, the AND drops the RESUMED
        // bit, the result differs from state, and false is returned.
        if ((state & getEngineState()) != state) return false;
        return true;
    }

    /**
     * The loop rechecks after every wake-up because notifyAll fires on every state change, not
     * only the wanted one; waiting for bits that are never set blocks until the thread is
     * interrupted.
     */
    public void waitEngineState(long state) throws InterruptedException {
        synchronized (waiter) {
            while (!testEngineState(state)) {
                waiter.wait();
            }
        }
    }

    public void allocate() {
        dbg("IBMRecognizer.allocate");
        // A call during deallocation is rejected; a call while allocating or already allocated
        // returns quietly, so repeated allocate calls do nothing.
        if (testEngineState(Recognizer.DEALLOCATING_RESOURCES))
            throw new EngineStateError("allocate called while deallocating");
        if (!testEngineState(Recognizer.DEALLOCATED)) return;

        // Initialize instance
        sync = new AWTSync();
        // The tables are created fresh on each allocate, so grammars from an earlier session are
        // gone; sync is created before them because every event below is delivered through it.
        grammarsByEngineName = new Hashtable();
        rulesByEngineName = new Hashtable();
        grammarsByName = new Hashtable();
        deletedRuleGrammars = new Hashtable();
        dictationMode = false;
        // Marks the decoder as already off, so the first commitChanges skips reco.decoderOff and
        // goes straight to committing.
        calledSuspend = true;

        synchronized (waiter) {
            // old is read inside the lock so the event reports the state just before this change.
            long old = getEngineState();
            allocateState = Recognizer.ALLOCATING_RESOURCES;
            deliverEngineEvent(RecognizerEvent.ENGINE_ALLOCATING_RESOURCES, old, null);
            waiter.notifyAll();
        }

        try {
            // Interact with remote recognizer
            reco = RecoImpl.make();

            VV98 = reco.VV98();
            dbg("VV98 " + VV98);

            // Difference between the local and engine clocks; for example local 10,000 and engine
            // 4,000 give 6,000, which added to an engine time gives local time.
            timeOffset = System.currentTimeMillis() - reco.engineTimeMillis();
            // Audio inputs are applied before connect in this order: a named source, a PCM file
            // served by a local audio server, then an audio URL; when both the file and URL are
            // set, the URL's host string is sent last.
            if (audioSource != null) reco.audioSource(audioSource);
            if (pcmFile != null) useStreamAudio(new FileInputStream(pcmFile));
            if (audURL != null) useAudURL(audURL);
            // From here on the engine can call back into audio, decoder, focus and the result
            // methods of this object.
            reco.connect(userId, enrollId, task, this);

            // Fills DMs from the engine before properties are applied.
            getDM();

            properties.go(this);
        } catch (Exception e) {
            // Any failure, including a PCM file that cannot be opened, returns the state to
            // DEALLOCATED and rethrows as an unchecked exception carrying only the message.
            e.printStackTrace();
            // Back to deallocated, so a later allocate tries again.
            synchronized (waiter) {
                long old = getEngineState();
                allocateState = Recognizer.DEALLOCATED;
                deliverEngineEvent(RecognizerEvent.ENGINE_DEALLOCATED, old, null);
                waiter.notifyAll();
            }
            throw new RuntimeException(e.getMessage());
        }

        // Reached only when every engine step above succeeded.
        synchronized (waiter) {
            long old = getEngineState();
            allocateState = Recognizer.ALLOCATED;
            deliverEngineEvent(RecognizerEvent.ENGINE_ALLOCATED, old, null);
            waiter.notifyAll();
        }
    }

    public void deallocate() {
        dbg("IBMRecognizer.deallocate");
        // Mirrors allocate: a call during allocation is rejected, and a call in any state other
        // than ALLOCATED returns without doing anything.
        if (testEngineState(Recognizer.ALLOCATING_RESOURCES))
            throw new EngineStateError("deallocate called while allocating");
        if (!testEngineState(Recognizer.ALLOCATED)) return;

        synchronized (waiter) {
            long old = getEngineState();
            allocateState = Recognizer.DEALLOCATING_RESOURCES;
            deliverEngineEvent(RecognizerEvent.ENGINE_DEALLOCATING_RESOURCES, old, null);
            waiter.notifyAll();
        }

        try {
            // Deallocate remote recognizer
            reco.deallocate();
        } catch (RemoteException e) {
            // The remote deallocate failed, so reco and the tables are kept and the state goes
            // back to ALLOCATED.
            e.printStackTrace();
            // The engine is still allocated, so deallocate may be called again.
            synchronized (waiter) {
                long old = getEngineState();
                allocateState = Recognizer.ALLOCATED;
                deliverEngineEvent(RecognizerEvent.ENGINE_ALLOCATED, old, null);
                waiter.notifyAll();
            }
            throw new RuntimeException(e.getMessage());
        }
        // reco is dropped only after the remote deallocate succeeds.
        reco = null;

        // Destroy instance
        grammarsByEngineName = null;
        rulesByEngineName = null;
        grammarsByName = null;
        deletedRuleGrammars = null;
        // The current dictation grammar is cleared without calling its finalized method, unlike
        // finalizeDictation.
        currentDictationGrammar = null;

        synchronized (waiter) {
            long old = getEngineState();
            allocateState = Recognizer.DEALLOCATED;
            deliverEngineEvent(RecognizerEvent.ENGINE_DEALLOCATED, old, null);
            waiter.notifyAll();
        }
        // sync is cleared only after the final ENGINE_DEALLOCATED event has been passed to it.
        sync = null;
    }

    /**
     * Only asks the engine to turn the microphone on; audioState changes solely in the audio
     * callback, so waitEngineState(RESUMED) is how a caller learns the change happened. Remote
     * failures are printed and swallowed.
     */
    public void resume() {
        try {
            reco.micOn();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with resume, audioState is left to the audio callback and remote failures are only
     * printed.
     */
    public void pause() {
        try {
            reco.micOff();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * focusState is changed only by the focus callback, not here; remote failures are only
     * printed.
     */
    public void requestFocus() {
        try {
            reco.requestFocus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void releaseFocus() {
        try {
            reco.releaseFocus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // ############################################################
    // Grammar handling (internal)
    // ############################################################

    void dumpGrammars() {
        // Prints the keys of both grammar tables, but only when dbgFlag is set.
        dbg("grammarsByName:");
        for (Enumeration e = grammarsByName.keys(); e.hasMoreElements(); ) {
            String s = (String) e.nextElement();
            dbg("  key '" + s + "'");
        }
        dbg("grammarsByEngineName:");
        for (Enumeration e = grammarsByEngineName.keys(); e.hasMoreElements(); ) {
            String s = ((String) e.nextElement());
            dbg("  key '" + s + "'");
        }
    }

    // Hashtable mapping engine name to grammar instance.
    Hashtable grammarsByEngineName;

    // Hashtable mapping engine name to rule name.
    Hashtable rulesByEngineName;

    // Get grammar with given engine name (a name used by the engine).
    IBMGrammar getGrammarByEngineName(String engineName) {
        // Unknown names are logged and give null; every result callback below drops its event when
        // this is null.
        IBMGrammar g = (IBMGrammar) grammarsByEngineName.get(engineName);
        if (g == null) dbg("unknown source '" + engineName + "'");
        return g;
    }

    // Get rule with given engine name.
    String getRuleByEngineName(String engineName) {
        // Gives null for names that were registered without a rule, such as dictation grammars and
        // names added by addRuleGrammar.
        return (String) rulesByEngineName.get(engineName);
    }

    // Map engine name supplied from engine to grammar instance (and rule for
    // RuleGrammars).
    void addGrammarEngineName(String engineName, Grammar grammar, String ruleName) {
        // A later put with the same engine name replaces the earlier grammar; a null engineName or
        // grammar throws NullPointerException, since Hashtable rejects nulls.
        grammarsByEngineName.put(engineName, grammar);
        if (ruleName != null) rulesByEngineName.put(engineName, ruleName);
    }

    // Remove Grammar and associated names.
    void removeRuleGrammar(IBMRuleGrammar g) {
        // Uses g.name as both the user name and the engine name, matching addRuleGrammar;
        // rulesByEngineName is not touched.
        grammarsByName.remove(g.name);
        grammarsByEngineName.remove(g.name);
    }

    // Add Grammar and associated names.
    void addRuleGrammar(IBMRuleGrammar g) {
        // A rule grammar's engine name is its own name and no rule name is recorded for it here.
        grammarsByName.put(g.name, g);
        addGrammarEngineName(g.name, g, null);
    }

    /**
     * Set only by setDictationMode and cleared at the start of each commitChanges.
     */
    boolean dictationMode;

    void setDictationMode(boolean m) {
        // Can only turn dictation mode on, and only when VV98 is false; passing false leaves the
        // field unchanged.
        if (m && !VV98) {
            dictationMode = true;
        }
    }

    // ############################################################
    // Dictation Grammar Handling
    // ############################################################

    private static final String DICTATION_PREFIX = "dictation grammar ";

    /**
     * Used when getDictationGrammar is given null.
     */
    private static final String DEFAULT_DICTATION_GRAMMAR = "text";

    IBMDictationGrammar currentDictationGrammar;

    /**
     * Calls finalized at most once per grammar, because the field is cleared afterwards and a
     * second call finds it null.
     */
    private void finalizeDictation() {
        if (currentDictationGrammar != null) {
            currentDictationGrammar.finalized();
        }
        currentDictationGrammar = null;
    }

    public DictationGrammar getDictationGrammar(String name) {
        // Example: null becomes text, stored in grammarsByName under the key dictation grammar
        // text, while the engine table uses the bare text; repeat calls with the same name return
        // the same instance.
        if (name == null) name = DEFAULT_DICTATION_GRAMMAR;
        String n = DICTATION_PREFIX + name;
        DictationGrammar dg = ((DictationGrammar) grammarsByName.get(n));
        if (dg == null) {
            dg = new IBMDictationGrammar(this, n, name);
            grammarsByName.put(n, dg);
            addGrammarEngineName(name, dg, null);
        }
        return dg;
    }

    // ############################################################
    // Rule grammar handling
    // ############################################################

    public RuleGrammar newRuleGrammar(String name) throws IllegalArgumentException {
        // The new grammar is registered at once, replacing any grammar already stored under the
        // same name in both tables.
        RuleGrammar g = new IBMRuleGrammar(this, name);
        addRuleGrammar((IBMRuleGrammar) g);
        return g;
    }

    public RuleGrammar getRuleGrammar(String name) {
        // Gives null for an unknown name.
        return (RuleGrammar) grammarsByName.get(name);
    }

    private RuleGrammar loadJSGF(Reader reader, LoadArgs args)
            throws IOException, GrammarException, SyntaxError {
        // If the constructor throws while parsing, addRuleGrammar is not reached and the tables
        // stay unchanged.
        RuleGrammar g = new IBMRuleGrammar(this, reader, null, args);
        addRuleGrammar((IBMRuleGrammar) g);
        return g;
    }

    RuleGrammar loadJSGF(String name, LoadArgs args)
            throws IOException, GrammarException, SyntaxError {
        // A load happens only when the grammar is unknown and args.load is set, or whenever
        // args.reload is set; && binds tighter than ||, so reload forces a load even for a known
        // grammar.
        dbg("loadJSGF(" + name + "," + args + ")");
        RuleGrammar g = getRuleGrammar(name);
        if (g == null && args.load || args.reload) {
            // From here args.load holds loadImports, so the args passed on to the parse below no
            // longer force a load unless imports are wanted.
            args.load = args.loadImports;
            // A dotted name maps to a resource path, for example a.b.Colors becomes
            // a/b/Colors.gram.
            String resourceName = name.replace('.', '/') + ".gram";
            URL url = null;
            InputStream is = null;
            // Try relative to the given base URL first.
            if (args.url != null) {
                try {
                    // Resolved relative to the caller's base URL; any failure, including a missing
                    // file, falls through to the class path.
                    url = new URL(args.url, resourceName);
                    is = url.openStream();
                } catch (Exception e) {
                    dbg("not found via " + url);
                }
            }
            // Fall back to the system class path.
            if (is == null) {
                try {
                    // getSystemResource returns null when the resource is absent, so openStream
                    // then throws NullPointerException and the catch treats it as not found.
                    url = ClassLoader.getSystemResource(resourceName);
                    is = url.openStream();
                } catch (Exception e) {
                    dbg("not found via system resource");
                }
            }
            if (is == null) {
                // Neither location worked; the public URL overload turns this null into a
                // GrammarException.
                return null;
            }
            dbg("found via " + url);
            g = loadJSGF(new InputStreamReader(is), args);
            // gs, when supplied, collects each grammar actually loaded through this method.
            if (g != null && args.gs != null) args.gs.addElement(g);
        }
        // Returns the existing grammar unchanged when no load was needed.
        return g;
    }

    public RuleGrammar loadJSGF(Reader reader)
            throws IOException, GrammarException, SyntaxError {
        // Parses the reader with LoadArgs.noLoadImports.
        return loadJSGF(reader, LoadArgs.noLoadImports);
    }

    public RuleGrammar loadJSGF(URL url, String name)
            throws MalformedURLException, IOException, GrammarException {

        // Defaults to loading imports, no reload and no collecting vector.
        return loadJSGF(url, name, true, false, null);
    }

    public RuleGrammar loadJSGF(URL url, String name, boolean loadImports, boolean reload, Vector gs)
            throws MalformedURLException, IOException, GrammarException {
        // A missing grammar becomes a GrammarException rather than a null result.
        RuleGrammar g = loadJSGF(name, new LoadArgs(url, loadImports, reload, gs));
        if (g == null) {
            throw new GrammarException("Grammar " + name + " not found.");
        }
        return g;
    }

    public void deleteRuleGrammar(RuleGrammar grammar) {
        ((IBMRuleGrammar) grammar).delete();
    }

    // Only RuleGrammars are listed, not DictationGrammars.
    public RuleGrammar[] listRuleGrammars() {
        // Two passes over the same table: the first counts rule grammars to size the array, the
        // second fills it, so both must see the same entries.
        int n = 0;
        for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
            Object g = e.nextElement();
            if (g instanceof RuleGrammar) {
                n++;
            }
        }
        RuleGrammar r[] = new RuleGrammar[n];
        n = 0;
        for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
            Object g = e.nextElement();
            if (g instanceof RuleGrammar) {
                r[n++] = (RuleGrammar) g;
            }
        }
        return r;
    }

    // ############################################################
    // Commit changes
    // ############################################################

    boolean calledSuspend = true;

    /**
     * When set, commitChanges deletes this directory and its .tmp sibling after a commit, unless
     * dbgFlag is set, and then clears it.
     */
    File fsgDir;

    /**
     * Set by each commitChanges to whether any enabled grammar uses RECOGNIZER_MODAL.
     */
    boolean modal = false;

    public void suspend() {
        // The flag makes suspend idempotent, so commitChanges can call it unconditionally; a
        // remote failure is printed and leaves the flag unchanged.
        try {
            if (calledSuspend) {
                return;
            }
            reco.decoderOff();
            calledSuspend = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the last GrammarException of the latest commitChanges, a later failure overwriting an
     * earlier one; decoder passes it along with its event.
     */
    GrammarException exceptionOccurred;

    /**
     * synchronized, so a commit started by phrase on the sync side and one from the application
     * cannot run at the same time.
     */
    public synchronized void commitChanges()
            throws GrammarException {
        dbg("IBMRecognizer.commitChanges");
        exceptionOccurred = null;
        try {
            // Suspend unless already suspended.
            suspend();
            // Check whether any enabled grammar is modal.
            modal = false;
            for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
                IBMGrammar rg = (IBMGrammar) e.nextElement();
                // modal ends true if at least one enabled grammar is recognizer-modal; the loop
                // does not stop at the first match.
                if (rg.getActivationMode() == Grammar.RECOGNIZER_MODAL && rg.isEnabled()) {
                    modal = true;
                }
            }
            dictationMode = false;
            // Dictation grammars are committed before rule grammars; a failure in one grammar is
            // recorded and the remaining grammars are still committed.
            for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
                Object o = e.nextElement();
                if (o instanceof IBMDictationGrammar) {
                    try {
                        IBMGrammar dg = (IBMGrammar) o;
                        dg.commitChanges();
                    } catch (GrammarException ge) {
                        exceptionOccurred = ge;
                    }
                }
            }

            // Commit changes on all rule grammars.
            for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
                Object o = e.nextElement();
                if (o instanceof IBMRuleGrammar) {
                    try {
                        IBMGrammar rg = ((IBMGrammar) o);
                        rg.commitChanges();
                    } catch (GrammarException ge) {
                        exceptionOccurred = ge;
                    }
                }
            }

            // Now activate or deactivate grammars.
            computeActivation();

            // The decoder is turned back on even when a grammar failed to commit; the recorded
            // exception is thrown only after this.
            reco.decoderOn();
            calledSuspend = false;
            // Generated files are kept while debugging so they can be inspected; otherwise the
            // directory and its .tmp sibling are removed.
            if (!dbgFlag && fsgDir != null) {
                reco.delete(fsgDir);
                reco.delete(new File(fsgDir + ".tmp"));
                fsgDir = null;
            }
        } catch (RemoteException e) {
            // A remote failure is printed and skips the rest of the try block; the method still
            // throws a recorded grammar exception if there is one.
            e.printStackTrace();
        }
        if (exceptionOccurred != null) throw exceptionOccurred;
    }

    /**
     * Passes the flag straight to the engine; remote failures are only printed.
     */
    public void forceFinalize(boolean flag) {
        try {
            reco.forceFinalize(flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    // ############################################################
    // Activation
    // ############################################################

    void computeActivation() {
        // Each grammar decides its own activation; this runs after every commit and on every focus
        // change.
        for (Enumeration e = grammarsByName.elements(); e.hasMoreElements(); ) {
            ((IBMGrammar) e.nextElement()).computeActivation();
        }
    }

    // ############################################################
    // Engine events
    // ############################################################

    Vector engineListeners = new Vector();

    public void addEngineListener(EngineListener l) {
        // Vector allows duplicates, so a listener added twice gets each event twice, and
        // removeElement removes only the first copy.
        engineListeners.addElement(l);
    }

    public void removeEngineListener(EngineListener l) {
        engineListeners.removeElement(l);
    }

    private void deliverEngineEvent(final int id,
                                    final long old,
                                    final GrammarException except) {
        dbg("deliverEngineEvent " + id + " " + Thread.currentThread());
        // The listeners are copied when the event is queued, so listeners added or removed
        // afterwards do not change who gets it.
        final Vector listeners = (Vector) engineListeners.clone();
        final int count = listeners.size();
        // With no listeners, nothing is queued.
        if (count == 0) return;
        Runnable s = new Runnable() {
            public void run() {
                // The current state is read when the Runnable runs, not when it is queued, so it
                // can already include a later change.
                long current = getEngineState();
                RecognizerEvent e =
                        new RecognizerEvent(IBMRecognizer.this, id, old, current, except);
                for (int i = 0; i < count; i++) {
                    EngineListener f = (EngineListener) listeners.elementAt(i);
                    try {
                        // The recognizer-only ids need a RecognizerListener; a plain
                        // EngineListener gets a ClassCastException, which is ignored, so it just
                        // skips those events. Any other exception from a listener leaves run, and
                        // later listeners in the copy miss that event.
                        if (id == RecognizerEvent.ENGINE_RESUMED) {
                            f.engineResumed(e);
                        } else if (id == RecognizerEvent.ENGINE_PAUSED) {
                            f.enginePaused(e);
                        } else if (id == RecognizerEvent.ENGINE_ALLOCATING_RESOURCES) {
                            f.engineAllocatingResources(e);
                        } else if (id == RecognizerEvent.ENGINE_ALLOCATED) {
                            f.engineAllocated(e);
                        } else if (id == RecognizerEvent.ENGINE_DEALLOCATING_RESOURCES) {
                            f.engineDeallocatingResources(e);
                        } else if (id == RecognizerEvent.ENGINE_DEALLOCATED) {
                            f.engineDeallocated(e);
                        } else if (id == RecognizerEvent.CHANGES_COMMITTED) {
                            ((RecognizerListener) f).changesCommitted(e);
                        } else if (id == RecognizerEvent.RECOGNIZER_SUSPENDED) {
                            ((RecognizerListener) f).recognizerSuspended(e);
                        } else if (id == RecognizerEvent.RECOGNIZER_PROCESSING) {
                            ((RecognizerListener) f).recognizerProcessing(e);
                        } else if (id == RecognizerEvent.FOCUS_GAINED) {
                            ((RecognizerListener) f).focusGained(e);
                        } else if (id == RecognizerEvent.FOCUS_LOST) {
                            ((RecognizerListener) f).focusLost(e);
                        }
                    } catch (ClassCastException cce) {
                    }
                }
            }
        };
        // Delivery goes through sync, like every listener notification and result callback in this
        // class.
        sync.run(s);
    }

    // ############################################################
    // Audio events
    // ############################################################

    Vector audioListeners = new Vector();

    /**
     * Last value set by volume; read when a queued audio event runs.
     */
    float level;

    /**
     * This object is its own audio manager, so audio listeners are kept in audioListeners here.
     */
    public AudioManager getAudioManager() {
        return this;
    }

    public void addAudioListener(AudioListener l) {
        audioListeners.addElement(l);
    }

    public void removeAudioListener(AudioListener l) {
        audioListeners.removeElement(l);
    }

    // Serve the stream to the engine over a local audio server.
    private void useStreamAudio(InputStream is) {
        try {
            AudioServer server = new AudioServer(is);
            String audioHost = "wav;" + "audnet.dll" + ";;"
                    + "127.0.0.1" + ":" + server.getPort();
            dbg("audioHost: " + audioHost);
            reco.audioHost(audioHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void useAudURL(String url) {
        try {
            // Same host-string form as useStreamAudio, with the URL in place of the local address
            // and port; failures are only printed.
            String audioHost = "wav;" + "c:\\user1\\speech\\ibmjs\\dlls\\audjava.dll" + ";;"
                    + url;
            dbg("audioHost: " + audioHost);
            reco.audioHost(audioHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void deliverAudioEvent(final int id) {
        final Vector listeners = (Vector) audioListeners.clone();
        final int count = listeners.size();
        // Same copy-then-queue pattern as deliverEngineEvent; with no listeners nothing is queued.
        if (count == 0) return;
        Runnable s = new Runnable() {
            public void run() {
                // level is read when the Runnable runs, so an AUDIO_LEVEL event can carry a newer
                // value if volume is called again before delivery.
                RecognizerAudioEvent e =
                        new RecognizerAudioEvent(IBMRecognizer.this, id, level);
                for (int i = 0; i < count; i++) {
                    AudioListener f = (AudioListener) listeners.elementAt(i);
                    try {
                        if (id == RecognizerAudioEvent.AUDIO_LEVEL) {
                            ((RecognizerAudioListener) f).audioLevel(e);
                        } else if (id == RecognizerAudioEvent.SPEECH_STARTED) {
                            ((RecognizerAudioListener) f).speechStarted(e);
                        } else if (id == RecognizerAudioEvent.SPEECH_STOPPED) {
                            ((RecognizerAudioListener) f).speechStopped(e);
                        }
                    } catch (ClassCastException cce) {
                    } catch (Exception e2) {
                        // Unlike engine events, other listener exceptions are printed and the loop
                        // goes on to the next listener.
                        e2.printStackTrace();
                    }
                }
            }
        };
        sync.run(s);
    }

    // ############################################################
    // Result events
    // ############################################################

    Vector resultListeners = new Vector();

    public void addResultListener(ResultListener l) {
        resultListeners.addElement(l);
    }

    public void removeResultListener(ResultListener l) {
        resultListeners.removeElement(l);
    }

    // ############################################################
    // Miscellaneous Engine methods
    // ############################################################

    // Engine mode
    EngineModeDesc mode;

    public EngineModeDesc getEngineModeDesc() {
        // Null until setEngineModeDesc is called.
        return mode;
    }

    void setEngineModeDesc(EngineModeDesc m) {
        mode = m;
    }

    public VocabManager getVocabManager() {
        return null;
    }

    public SpeakerManager getSpeakerManager() {
        return null;
    }

    // ############################################################
    // Properties
    //
    // Various Recognizer and Engine properties.
    // ############################################################

    Properties properties = new Properties();

    public EngineProperties getEngineProperties() {
        // The same Properties object backs both the engine and recognizer property views.
        return properties;
    }

    public RecognizerProperties getRecognizerProperties() {
        return properties;
    }

    // ############################################################
    // Vendor Grammar Files
    // ############################################################

    public void writeVendorGrammar(OutputStream os, Grammar grammar)
            throws IOException {
        ((IBMGrammar) grammar).writeVendorGrammar(os);
    }

    public Grammar readVendorGrammar(InputStream is) {
        X.ni();
        return null;
    }

    // ############################################################
    // Vendor Result Files
    // ############################################################

    public Result readVendorResult(InputStream is) {
        X.ni();
        return null;
    }

    public void writeVendorResult(OutputStream os, Result result) {
        X.ni();
    }

    // ############################################################
    // Implementation
    // ############################################################

    Reco reco;
    Hashtable grammarsByName;
    Hashtable deletedRuleGrammars;
    AWTSync sync;
    String audioSource;
    String pcmFile;
    String audURL;
    long timeOffset;
    boolean VV98 = false;
    String userId;
    String enrollId;
    String task;

    IBMRecognizer(String userId, String enrollId, String task) throws RemoteException, NotBoundException, MalformedURLException {
        // Only stores identity values and reads two system properties; the engine is not contacted
        // until allocate, which passes these to reco.connect.
        this.userId = userId;
        this.enrollId = enrollId;
        this.task = task;
        // Both properties are read once here, so setting them after construction has no effect on
        // later allocate calls.
        pcmFile = System.getProperty("com.ibm.speech.recognition.pcmfile");
        audURL = System.getProperty("com.ibm.speech.recognition.audURL");
    }

    public void error(final Throwable error) {
        // Unlike deliverEngineEvent, exceptions from each listener are caught and printed, so
        // every listener in the copy gets the error.
        dbg("error(" + error + ")");
        final Vector listeners = (Vector) engineListeners.clone();
        final int count = listeners.size();
        if (count == 0) return;
        Runnable s = new Runnable() {
            public void run() {
                IBMEngineErrorEvent e =
                        new IBMEngineErrorEvent(IBMRecognizer.this, EngineErrorEvent.ENGINE_ERROR,
                                error, 0, 0);
                for (int i = 0; i < count; i++) {
                    EngineListener f = (EngineListener) listeners.elementAt(i);
                    try{
                        f.engineError(e);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        };
        sync.run(s);

    }

    public void setSyncThread(Thread t) {
        // Needs sync, so it can only be called between allocate and deallocate.
        sync.setSyncThread(t);
    }

    /**
     * Has an empty body; returning normally is its only effect.
     */
    public void ping() {
    }

    public void focus(boolean on) {
        // Activation is recomputed inside the lock on every focus change, since grammars may
        // depend on focus.
        synchronized (waiter) {
            long old = getEngineState();
            focusState = on ? Recognizer.FOCUS_ON : Recognizer.FOCUS_OFF;
            deliverEngineEvent
                    (on ? RecognizerEvent.FOCUS_GAINED : RecognizerEvent.FOCUS_LOST, old, null);
            computeActivation();
            waiter.notifyAll();
        }
    }

    public void audio(boolean on) {
        // The only place audioState changes; the engine calls this after micOn or micOff take
        // effect.
        synchronized (waiter) {
            long old = getEngineState();
            audioState = on ? Recognizer.RESUMED : Recognizer.PAUSED;
            deliverEngineEvent
                    (on ? RecognizerEvent.ENGINE_RESUMED : RecognizerEvent.ENGINE_PAUSED,
                            old, null);
            waiter.notifyAll();
        }
    }

    public void volume(int i) {
        // Scales the engine's value by ten, for example 75 gives a level of 7.5; the float divisor
        // avoids integer division.
        level = i / 10.0F;
        deliverAudioEvent(RecognizerAudioEvent.AUDIO_LEVEL);
    }

    public void decoder(boolean on) {
        // CHANGES_COMMITTED carries exceptionOccurred, so listeners learn of the last commit's
        // grammar failure, if any; SUSPENDED events carry it too.
        synchronized (waiter) {
            long old = getEngineState();
            decoderState = on ? Recognizer.LISTENING : Recognizer.SUSPENDED;
            deliverEngineEvent
                    (on ? RecognizerEvent.CHANGES_COMMITTED : RecognizerEvent.RECOGNIZER_SUSPENDED,
                            old, exceptionOccurred);
            try {
                waiter.notifyAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void speech(boolean b) {
        // Each call queues a single audio event, started or stopped by the flag.
        deliverAudioEvent(b ? RecognizerAudioEvent.SPEECH_STARTED
                            : RecognizerAudioEvent.SPEECH_STOPPED);
    }

    // ############################################################
    // Result events from the engine
    // ############################################################

    public void firm(String source, final IBMResultToken[] tokens) {
        // Unknown sources are dropped; tokens with empty spoken text are skipped and the rest
        // reach the grammar one at a time, in array order, through sync.
        final IBMGrammar grammar = getGrammarByEngineName(source);
        if (grammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                for (int i = 0; i < tokens.length; i++) {
                    if (tokens[i].getSpokenText().equals("")) continue;
                    grammar.finalized(tokens[i]);
                }
            }
        };
        sync.run(s);
    }

    public void word(String source, final String word) {
        // Empty words are dropped before lookup; a word is split on whitespace, for example "red
        // green" gives two tokens.
        if (word.equals("")) return;
        final IBMGrammar grammar = getGrammarByEngineName(source);
        if (grammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                StringTokenizer t = new StringTokenizer(word);
                while (t.hasMoreTokens()) {
                    String s = t.nextToken();
                    grammar.finalized(new IBMResultToken(s));
                }
            }
        };
        sync.run(s);
    }

    public void infirm(String source, final String word) {
        // The grammar is cast to a dictation grammar, so a rule grammar registered under that
        // engine name raises ClassCastException here.
        final IBMDictationGrammar dictationGrammar =
                (IBMDictationGrammar) getGrammarByEngineName(source);
        if (dictationGrammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                dictationGrammar.unfinalized(word);
            }
        };
        sync.run(s);
    }

    public void text(String source) {
        final IBMDictationGrammar dictationGrammar =
                (IBMDictationGrammar) getGrammarByEngineName(source);
        if (dictationGrammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                dictationGrammar.text();
            }
        };
        sync.run(s);
    }

    public void phrase(String source, final boolean success) {
        // Cast to a rule grammar, so a dictation grammar under that engine name raises
        // ClassCastException here.
        final IBMRuleGrammar ruleGrammar = (IBMRuleGrammar) getGrammarByEngineName(source);
        if (ruleGrammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                // Finalize any pending dictation first.
                finalizeDictation();
                // The rule name comes from rulesByEngineName and is null when the source was
                // registered without one.
                ruleGrammar.phrase(getRuleByEngineName(source), success);
                try {
                    // Commits again so changes the grammar made while handling the phrase take
                    // effect; errors are only printed because no caller can receive them here.
                    commitChanges();
                } catch (GrammarException ge) {
                    ge.printStackTrace();
                }
            }
        };
        sync.run(s);
    }

    public void completed() {
        // Checked before queuing; finalizeDictation checks again when it runs, so a grammar
        // cleared in between is skipped.
        if (currentDictationGrammar == null) return;
        Runnable s = new Runnable() {
            public void run() {
                finalizeDictation();
            }
        };
        sync.run(s);
    }

    // ############################################################
    // Processing state
    // ############################################################

    void recognizing() {
        // Set the decoder state directly
        synchronized (waiter) {
            // PROCESSING replaces LISTENING or SUSPENDED because decoderState holds only one
            // value.
            long old = getEngineState();
            // Set straight to PROCESSING, so it replaces LISTENING or SUSPENDED.
            decoderState = Recognizer.PROCESSING;
            deliverEngineEvent
                    (RecognizerEvent.RECOGNIZER_PROCESSING, old, null);
            waiter.notifyAll();
        }
    }

    // ############################################################
    // Finalize, for debug
    // ############################################################

    public void finalize() {
        // Only logs when the object is collected, and only with dbgFlag set.
        dbg("IBMRecognizer.finalize()");
    }

    // ############################################################
    // DM data
    // ############################################################

    // DM entries keyed by input text.
    private Hashtable DMs = new Hashtable();

    /**
     * Entries are keyed by inputText, so a later entry with the same text replaces an earlier one;
     * DMs is never cleared, so entries from an earlier allocate remain unless replaced. Remote
     * failures are printed and allocate continues.
     */
    private void getDM() {
        try {
            DM dms[] = reco.getDM();
            for (int i = 0; i < dms.length; i++) {
                DM dm = dms[i];
                DMs.put(dm.inputText, dm);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    DM getDM(String s) {
        // Returns null for unknown text; a null key throws NullPointerException, as Hashtable
        // rejects it.
        return (DM) DMs.get(s);
    }

    // ############################################################
    // Debug
    // ############################################################

    static void dbg(String s) {
        // Output appears only with dbgFlag set.
        if (dbgFlag) System.out.println(s);
    }

    static void dbgx(String s) {
        // Like dbg but without a line break.
        if (dbgFlag) System.out.print(s);
    }

    /**
     * Read once when the class loads; either property enables it, with any value, even an empty
     * one. It also makes commitChanges keep the fsgDir files.
     */
    static boolean dbgFlag =
            System.getProperty("com.ibm.speech.debug") != null
                    || System.getProperty("com.ibm.speech.recognition.debug") != null;
}
