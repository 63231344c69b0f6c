/*
 * Dictation grammar that keeps word additions and removals locally and sends them to the remote
 * engine only when changes are committed. added and removed hold the full lists shown to callers,
 * while newlyAdded and newlyRemoved hold only what the engine has not yet received. commitChanges
 * sends those, then enables or disables the engine's named dictation from the enabled flag and the
 * recognizer's modality. Results go through needResult, which makes this grammar the recognizer's
 * current dictation grammar before update and completion events reach both grammar and recognizer
 * listeners.
 */
package com.ibm.speech.recognition;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.ResultEvent;

class IBMDictationGrammar extends IBMGrammar implements DictationGrammar {

    boolean enabled = false;
    /**
     * Each table maps a word to itself, so keys and values are the same strings.
     */
    Hashtable added = new Hashtable(), newlyAdded = new Hashtable();
    Hashtable removed = new Hashtable(), newlyRemoved = new Hashtable();
    String engineName;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setActivationMode(int mode) throws IllegalArgumentException {
        // Only GLOBAL is rejected; any other mode is stored unchecked.
        if (mode == GLOBAL)
            throw new IllegalArgumentException("Dictation grammars may not be global");
        activationMode = mode;
    }

    /**
     * Adding a word cancels any earlier or pending removal of it, and removeWord does the reverse,
     * so a word sits in at most one of the two lists.
     */
    public void addWord(String s) {
        added.put(s, s);
        newlyAdded.put(s, s);
        removed.remove(s);
        newlyRemoved.remove(s);
    }

    public void removeWord(String w) {
        removed.put(w, w);
        newlyRemoved.put(w, w);
        added.remove(w);
        newlyAdded.remove(w);
    }

    /**
     * Order follows the Hashtable enumeration, not the order in which words were added.
     */
    private String[] strings(Hashtable h) {
        String[] array = new String[h.size()];
        Enumeration e = h.elements();
        int i = 0;
        while (e.hasMoreElements())
            array[i++] = (String) e.nextElement();
        return array;
    }

    public String[] listAddedWords() {
        return strings(added);
    }

    public String[] listRemovedWords() {
        return strings(removed);
    }

    /**
     * The preceding text is split on white space, so "the big" becomes the engine context [the,
     * big].
     */
    public void setContext(String preceding, String following) {
        StringTokenizer st = new StringTokenizer(preceding);
        String[] precedingArray = new String[st.countTokens()];
        for (int i = 0; i < precedingArray.length; i++)
            precedingArray[i] = st.nextToken();
        setContext(precedingArray, null);
    }

    public void setContext(String[] preceding, String[] following) {
        try {
            recognizer.reco.newContext(preceding);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    IBMDictationGrammar(IBMRecognizer recognizer, String name, String engineName) {
        super(recognizer, name);
        this.engineName = engineName;
    }

    void needResult() {
        recognizer.currentDictationGrammar = this;
        super.needResult(IBMDictationResult.class);
    }

    /**
     * Unfinalized text is added as a token with index -1.
     */
    void unfinalized(String text) {
        needResult();
        result.addUnfinalized(new IBMResultToken(text, -1));
    }

    void text() {
        needResult();
        ResultEvent e = result.sendRecognitionUpdateEvent();
        IBMResult.sendResultEvent(e, resultListeners);
        IBMResult.sendResultEvent(e, recognizer.resultListeners);
    }

    /**
     * Clearing result ends the current result, so a second call with no new text sends nothing.
     */
    void finalized() {
        if (result != null) {
            ResultEvent e = result.sendCompletedEvent(true);
            IBMResult.sendResultEvent(e, resultListeners);
            IBMResult.sendResultEvent(e, recognizer.resultListeners);
            result = null;
        }
    }

    /**
     * The committed event fires only if a definition or activation change was recorded, and both
     * flags are then reset together.
     */
    void commitChanges() {
        commitDefinitionChanges();
        commitActivationChanges();
        if (activationChange || definitionChange) {
            deliverGrammarEvent(GrammarEvent.GRAMMAR_CHANGES_COMMITTED, null);
            activationChange = definitionChange = false;
        }
    }

    /**
     * Each pending table is replaced only after its remote call succeeds, so on a RemoteException
     * those words stay pending for the next commit; additions and removals fail independently.
     */
    private void commitDefinitionChanges() {
        try {
            int len = newlyAdded.size();
            if (len > 0) {
                definitionChange = true;
                String[] a = new String[len];
                Enumeration e = newlyAdded.keys();
                for (int i = 0; e.hasMoreElements(); i++)
                    a[i] = (String) e.nextElement();
                recognizer.reco.addToVocab(engineName, a);
                newlyAdded = new Hashtable();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            int len = newlyRemoved.size();
            if (len > 0) {
                definitionChange = true;
                String[] a = new String[len];
                Enumeration e = newlyRemoved.keys();
                for (int i = 0; e.hasMoreElements(); i++)
                    a[i] = (String) e.nextElement();
                recognizer.reco.removeFromVocab(engineName, a);
                newlyRemoved = new Hashtable();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * activeButForFocus is true only when the engine was told to enable dictation.
     */
    private void commitActivationChanges() {
        boolean modal = recognizer.modal;
        // Modality blocks this grammar only when the recognizer is modal and this grammar is not
        // RECOGNIZER_MODAL; with both set, an enabled grammar is still enabled.
        modal = modal && activationMode != RECOGNIZER_MODAL;
        activeButForFocus = false;
        try {
            dbg("enabled " + enabled + " " + "blocked " + modal + " " + "engineName " + engineName);
            if (enabled && !modal) {
                recognizer.reco.enable(engineName);
                activeButForFocus = true;
            } else {
                recognizer.reco.disable(engineName);
            }
            // Dictation mode follows the enabled flag even when modality kept the engine's
            // dictation disabled.
            recognizer.setDictationMode(enabled);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    static void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }

    public void train(String[] words) {
        try {
            recognizer.reco.train(words);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
