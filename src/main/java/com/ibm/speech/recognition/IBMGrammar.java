/*
 * Abstract base for a JSAPI Grammar backed by an IBMRecognizer, holding its name, recognizer,
 * activation flags and listener lists. computeActivation derives the effective active state from
 * the requested state and the recognizer's FOCUS_ON state, and fires activated or deactivated
 * events through the recognizer's sync runner. needResult(Class) lazily creates one result per
 * grammar and announces it, and finalized then adds tokens to that result. Subclasses supply
 * committing, enablement, activation mode and the result type.
 */
package com.ibm.speech.recognition;

import java.util.Vector;

import javax.speech.recognition.Grammar;
import javax.speech.recognition.GrammarEvent;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.GrammarListener;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultListener;

//*** IBMGrammar

abstract class IBMGrammar implements Grammar
{
    public String getName() { return name; }
    public Recognizer getRecognizer() { return recognizer; }

    /**
     * Grammars start in RECOGNIZER_FOCUS mode unless a subclass changes it.
     */
    int activationMode = RECOGNIZER_FOCUS;
    boolean active = false;              // activeButForFocus and focus
    /**
     * Requested activation; computeActivation ANDs this with recognizer focus to produce active.
     */
    boolean activeButForFocus = false;

    public boolean isActive()
    {
        // Focus is checked again here, so this returns false whenever the recognizer lacks focus,
        // even if active is still true from the last computeActivation.
        if (active && recognizer.testEngineState(
                    Recognizer.FOCUS_ON))
            return true;
        else
            return false;
    }    

	public int getActivationMode() {
		return (activationMode);
    }

    Vector grammarListeners = new Vector();
    public void addGrammarListener(GrammarListener listener)
    {
	grammarListeners.addElement(listener);
    }

    public void removeGrammarListener(GrammarListener listener)
    {
	grammarListeners.removeElement(listener);
    }

    void deliverGrammarEvent(final int id, final GrammarException gex) {
	// The listeners are copied here, so listeners added or removed after this call do not change
	// who gets this event. With no listeners no work is queued.
	final Vector listeners = (Vector)grammarListeners.clone();
	final int n = listeners.size();
	if (n == 0) { return; }

        // The event is built inside the Runnable, so activationChange and definitionChange are
        // read when sync runs it, not when it is queued.
        recognizer.sync.run(new Runnable() { public void run() {

	// create one event so same event object gets passed to all listeners
	GrammarEvent event = new GrammarEvent(IBMGrammar.this, id,
	    activationChange, definitionChange, gex);

	// send event to each of the listeners
	for (int i=0; i<n; ++i) {
	    GrammarListener listener =
		(GrammarListener)listeners.elementAt(i);
	    // a failing listener must not stop delivery to the others
	    try {
	        // Ids other than these three reach no listener method; a ClassCastException is ignored
	        // silently, other exceptions are printed.
	        if (id == GrammarEvent.GRAMMAR_CHANGES_COMMITTED)
		    listener.grammarChangesCommitted(event);
	        else if (id == GrammarEvent.GRAMMAR_ACTIVATED)
		    listener.grammarActivated(event);
	        else if (id == GrammarEvent.GRAMMAR_DEACTIVATED)
		    listener.grammarDeactivated(event);
	    } catch (ClassCastException ex) {
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	}

        }});
    }

    void computeActivation()
    {
        boolean newActive = activeButForFocus &&
                recognizer.testEngineState(Recognizer.FOCUS_ON);

        // Stored in a field so the queued event can report whether activation changed.
        activationChange = (active != newActive);

        // Example: active false, activeButForFocus true, focus on gives newActive true and
        // GRAMMAR_ACTIVATED; losing focus later gives newActive false and GRAMMAR_DEACTIVATED.
        // active is updated only after both checks so they compare against the old value.
        if (!active && newActive)
            deliverGrammarEvent(GrammarEvent.GRAMMAR_ACTIVATED, null);
        if (active && !newActive)
            deliverGrammarEvent(GrammarEvent.GRAMMAR_DEACTIVATED, null);

        active = newActive;
    }

    //*** ResultEvent support

    Vector resultListeners = new Vector();
    public void addResultListener(ResultListener listener)
    {
	resultListeners.addElement(listener);
    }

    public void removeResultListener(ResultListener listener)
    {
	resultListeners.removeElement(listener);
    }

    //*** Implementation

    IBMGrammar(IBMRecognizer recognizer, String name) {
	this.recognizer = recognizer;
	this.name = name;
    }

    //*** Constructed values

    String name;
    /**
     * Stays null until needResult(Class) creates it.
     */
    IBMResult result;
    IBMRecognizer recognizer;

    //*** Internal state

    boolean activationChange = false;
    boolean definitionChange = false;

    //*** Shared methods

    abstract void commitChanges() throws GrammarException;
    abstract void needResult();

    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean enabled);
    public abstract void setActivationMode(int activationMode)
		throws IllegalArgumentException;

    /**
     * The default writes nothing to the stream.
     */
    void writeVendorGrammar(java.io.OutputStream os)
		throws java.io.IOException {
    }

    protected void needResult(Class resultClass) 
    {
        // Only the first call creates a result and sends its events; later calls do nothing until
        // result is cleared.
        if (result == null) {
            try {
                result = (IBMResult)resultClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.setGrammar(this);   // set before the first ResultEvent
            recognizer.recognizing();
            // RESULT_CREATED goes only to recognizer-level listeners, while the single
            // GRAMMAR_FINALIZED event goes to grammar listeners first, then recognizer listeners.
            IBMResult.sendResultEvent(new ResultEvent(
                result, ResultEvent.RESULT_CREATED), recognizer.resultListeners);
            ResultEvent event = new ResultEvent(result, ResultEvent.GRAMMAR_FINALIZED);
            IBMResult.sendResultEvent(event, resultListeners);
            IBMResult.sendResultEvent(event, recognizer.resultListeners);
        }
    }

    void finalized(IBMResultToken token) {
        // Ensures the result exists before the token is added to it.
        needResult();
        result.addFinalized(token);
    }

    IBMRecognizer getIBMRecognizer() { return recognizer; }

    //*** Tracing support

    static void dbg(String message) {
        // Tracing is delegated to the recognizer's static helpers.
        IBMRecognizer.dbg(message);
    }
    static void dbgx(String message) {
        IBMRecognizer.dbgx(message);
    }
}
