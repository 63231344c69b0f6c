package com.ibm.speech.synthesis;

import javax.speech.synthesis.Voice;

/** 
 * Class implementing javax.speech.synthesis.Voice
 * <p>
 * The <i>name</i> and <i>style</i> properties come from the engine mode.
 * Age and gender are mapped from the mode's age in years and its gender code.
 */
class IBMVoice extends Voice implements Cloneable {
   Parms parms;
   String speaker;
   byte[] guid;
   IBMVoice(MI mi) {
      super();
      guid = mi.modeID;
      setName(mi.modeName);
      setStyle(mi.style);
      speaker = mi.speaker;
      // Ages below 12 give 1, 12 to 59 give 14, and 60 and up give 16, so 12 lands in the middle
      // band and 60 in the top one.
      if (mi.age < 12) {
         setAge(1);
      } else if (mi.age < 60) {
         setAge(14);
      } else {
         setAge(16);
      }
      // Code 0 gives 3, which shares a bit with both 1 and 2 in match. Codes other than 0, 1 and 2
      // are not mapped.
      if (mi.gender == 0) {
         setGender(3);
      } else if (mi.gender == 1) {
         setGender(1);
      } else if (mi.gender == 2) {
         setGender(2);
      }
   }
   public String toString() {
      return "IBMVoice[" + getName() + "]";
   }
   /**
    * this is the stored voice and candidate is the pattern. A null or empty name or style matches
    * anything. Gender and age match when the bit masks share a bit; for example, pattern age 8
    * against 14 passes, and against 16 fails.
    */
   public boolean match(Voice candidate) {
      if (candidate.getName() != null && !candidate.getName().equals("")) {
         if (getName() == null) return false;
         if (!getName().equals(candidate.getName())) return false;
      }
      if (candidate.getStyle() != null && !candidate.getStyle().equals("")) {
         if (getStyle() == null) return false;
         if (!getStyle().equals(candidate.getStyle())) return false;
      }
      if ((candidate.getGender() & getGender()) == 0) return false;
      if ((candidate.getAge() & getAge()) == 0) return false;
      return true;
   }
}
