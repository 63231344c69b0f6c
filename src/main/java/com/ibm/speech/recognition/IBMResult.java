/*
 * Holds one recognition result as two token lists: finalized tokens, which are indexed, counted
 * and used for audio, and unfinalized tokens, which are replaced as a group. The recognizer adds
 * tokens through addFinalized and addUnfinalized, then calls sendRecognitionUpdateEvent to tell
 * listeners what changed since the last update, and finally sendCompletedEvent to fix the state as
 * accepted or rejected. Audio is built from the tags of finalized tokens through the grammar's
 * recognizer, and subclasses supply the grammar-specific queries.
 */
package com.ibm.speech.recognition;

import java.applet.AudioClip;
import java.util.Vector;

import javax.speech.recognition.FinalResult;
import javax.speech.recognition.Grammar;
import javax.speech.recognition.Result;
import javax.speech.recognition.ResultEvent;
import javax.speech.recognition.ResultListener;
import javax.speech.recognition.ResultToken;

abstract class IBMResult implements Result, FinalResult {
  Vector resultListeners = new Vector(); // ResultListeners

  public void addResultListener(ResultListener l) {
    resultListeners.addElement(l);
  }

  public void removeResultListener(ResultListener l) {
    resultListeners.removeElement(l);
  }

  /**
   * Count of finalized tokens at the previous update event, used to tell whether finalized text
   * grew since then.
   */
  int last;
  Vector finalizedTokens, unfinalizedTokens;
  String unfinalized;

  public int numTokens() { return finalizedTokens.size(); }
  public ResultToken getBestToken(int inx) {
    return (ResultToken)finalizedTokens.elementAt(inx);
  }
  public ResultToken[] getBestTokens() {
    int i, n = numTokens();
    ResultToken[] res = new ResultToken[n];
    for(i=0; i<n; ++i) res[i] = getBestToken(i);
    return res;
  }
  public ResultToken[] getUnfinalizedTokens() {
    ResultToken[] res = new ResultToken[unfinalizedTokens.size()];
    unfinalizedTokens.copyInto(res);
    return res;
  }

  IBMGrammar grammar;
  public Grammar getGrammar() { return grammar; }
  /**
   * Collects the tags of finalized tokens first to last inclusive; for example first 2 and last 4
   * give three tags, from positions 2, 3 and 4.
   */
  private AudioClip getAudio(int first, int last) {
    int[] tags = new int[last - first + 1];
    for(int i = first; i <= last; ++i)
      tags[i-first] = ((IBMResultToken)
        finalizedTokens.elementAt(i)).tag;
    return new IBMAudioClip(grammar.getIBMRecognizer(), tags);
  }
  /**
   * Both tokens must be IBMResultTokens belonging to the finalized list; an unfinalized token
   * carries index -1.
   */
  public AudioClip getAudio(ResultToken t1, ResultToken t2) {
    return getAudio(((IBMResultToken)t1).inx,
                    ((IBMResultToken)t2).inx);
  }
  /**
   * For an empty result last is -1, so an audio clip with no tags is built.
   */
  public AudioClip getAudio() {
    return getAudio(0, finalizedTokens.size()-1);
  }

  boolean audioAvailable = true;
  public boolean isAudioAvailable() { return audioAvailable; }
  // can't be released
  public void releaseAudio() {}

  boolean trainingInfoAvailable = true;
  public boolean isTrainingInfoAvailable() {
    return trainingInfoAvailable;
  }
  // can't be released
  public void releaseTrainingInfo() {}

  public void tokenCorrection(String[] correctedSpokenText,
    ResultToken firstToken, ResultToken lastToken, int correctionType)
  {}

  protected IBMResult() {
    finalizedTokens = new Vector();
    unfinalizedTokens = new Vector();
  }

  protected void setGrammar(IBMGrammar g) {
    grammar = g;
  }

  int state = Result.UNFINALIZED;
  void addFinalized(IBMResultToken rtok) {
    // The token's index is the list size before adding, so it always equals its position in
    // finalizedTokens.
    rtok.setResult(this, finalizedTokens.size());
    finalizedTokens.addElement(rtok);
  }

  boolean unfinalizedTextChanged = false;
  /**
   * The first unfinalized token after an update clears the previous group; later ones append until
   * the next update resets the flag.
   */
  void addUnfinalized(IBMResultToken rtok) {
    rtok.setResult(this, -1);
    if(!unfinalizedTextChanged) unfinalizedTokens.removeAllElements();
    unfinalizedTextChanged = true;
    unfinalizedTokens.addElement(rtok);
  }

  ResultEvent sendRecognitionUpdateEvent() {
    // If no unfinalized token arrived since the last update, the old ones are dropped, so each
    // update carries only current partial text.
    if(!unfinalizedTextChanged) unfinalizedTokens.removeAllElements();
    // For example last 3 and now 5 tokens gives true, and last becomes 5 for the next update.
    boolean finalizedTextChanged = finalizedTokens.size() > last;
    last = finalizedTokens.size();
    ResultEvent e = new ResultEvent(this, ResultEvent.RESULT_UPDATED,
      finalizedTextChanged, unfinalizedTextChanged);
    sendResultEvent(e, resultListeners);
    // Reset only after listeners ran, so they still see the flag and the next addUnfinalized
    // starts a fresh group.
    unfinalizedTextChanged = false;
    return e;
  }

  ResultEvent sendCompletedEvent(boolean accepted) {
    // A result with no finalized tokens is rejected even when acceptance was asked for.
    accepted = accepted && finalizedTokens.size() > 0;
    state = accepted? Result.ACCEPTED : Result.REJECTED;
    ResultEvent e = new ResultEvent(this,
      accepted? ResultEvent.RESULT_ACCEPTED : ResultEvent.RESULT_REJECTED,
      true, true);
    sendResultEvent(e, resultListeners);
    return e;
  }

  /**
   * Calls each listener in vector order with the method matching the event id; ids matching none
   * of the five are ignored.
   */
  static void sendResultEvent(ResultEvent e, Vector v) {
    for(int i = 0; i < v.size(); ++i) {
      ResultListener l = (ResultListener)v.elementAt(i);
      if(e.getId() == ResultEvent.RESULT_CREATED)
        l.resultCreated(e);
      else
      if(e.getId() == ResultEvent.GRAMMAR_FINALIZED)
        l.grammarFinalized(e);
      else
      if(e.getId() == ResultEvent.RESULT_UPDATED)
        l.resultUpdated(e);
      else
      if(e.getId() == ResultEvent.RESULT_ACCEPTED)
        l.resultAccepted(e);
      else
      if(e.getId() == ResultEvent.RESULT_REJECTED)
        l.resultRejected(e);
    }
  }

  public int getResultState() { return state; }

  static void dbg(String e) { IBMRecognizer.dbg(e); }
}
