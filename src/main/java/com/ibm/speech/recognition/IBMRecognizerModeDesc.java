/*
 * Describes the IBM recognizer mode, with engine name "IBM" and dictation grammars supported, and
 * creates the engine from it. createEngine builds an IBMRecognizer from the user and enrollment
 * ids of the default speaker profile plus the task set earlier, and binds the recognizer to this
 * descriptor.
 */
package com.ibm.speech.recognition;

import javax.speech.Engine;
import javax.speech.EngineCreate;
import javax.speech.recognition.RecognizerModeDesc;

class IBMRecognizerModeDesc extends RecognizerModeDesc implements EngineCreate {
  IBMRecognizerModeDesc() {
    setEngineName("IBM");
    setDictationGrammarSupported(Boolean.TRUE);
  }

  private String task;
  void setTask(String task) { this.task = task; }

  public Engine createEngine() {
    try {
      // defaultSpeakerProfile must be set before this call; if it is null, or construction throws,
      // the exception is printed and null is returned.
      String userId = defaultSpeakerProfile.userId;
      String enrollId = defaultSpeakerProfile.enrollId;
      IBMRecognizer r = new IBMRecognizer(userId, enrollId, task);
      r.setEngineModeDesc(this);
      return r;
    }
    catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  int max_score = -1;

  /**
   * The default speaker profile.
   */
  IBMSpeakerProfile defaultSpeakerProfile;
}
