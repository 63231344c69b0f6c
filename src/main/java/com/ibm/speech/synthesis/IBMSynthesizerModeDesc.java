/*
 * Describes one locale's engine mode and creates the synthesizer for it. The engine central fills
 * in voices and defaultVoice, createEngineList sets initialVoice, and the synthesizer constructor
 * reads initialVoice.
 */
package com.ibm.speech.synthesis;

import javax.speech.Engine;
import javax.speech.EngineCreate;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

class IBMSynthesizerModeDesc extends SynthesizerModeDesc implements EngineCreate {
   IBMVoice defaultVoice;
   IBMVoice initialVoice; // the voice a newly created synthesizer starts with
   IBMSynthesizerModeDesc() {
      setEngineName("IBM");
      setModeName("IBM");
   }
   /**
    * Construction failure is printed and null returned.
    */
   public Engine createEngine() {
      try {
         return new IBMSynthesizer(this);
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }
   private String describeVoice(Voice v) {
     if (v==null) {
         return v.toString();
     } else {
         return (v + " " + v.getAge() + " " + v.getGender());
     }
   }
   /**
    * Returns the first voice in getVoices order whose match accepts the given voice as pattern;
    * every stored voice must be an IBMVoice.
    */
   IBMVoice findMatch(Voice voice) {
      Voice[] vs = getVoices();
      for (int ii=0; ii<vs.length; ii++) {
         Voice candidate = vs[ii];
         if (candidate.match(voice)) {
            return (IBMVoice)vs[ii];
         }
      }
      return null;
   }
   static void dbg(String s) {
      IBMSynthesizer.dbg(s);
   }
}
