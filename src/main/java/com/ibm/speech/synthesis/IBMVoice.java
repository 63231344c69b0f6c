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
      // Ages below 12 give a child, 12 to 59 a teenager or younger or middle adult, and 60 and up
      // an older adult, so 12 lands in the middle band and 60 in the top one.
      if (mi.age < 12) {
         setAge(AGE_CHILD);
      } else if (mi.age < 60) {
         setAge(AGE_TEENAGER | AGE_YOUNGER_ADULT | AGE_MIDDLE_ADULT);
      } else {
         setAge(AGE_OLDER_ADULT);
      }
      // Code 0 gives female or male, which shares a bit with both in match. Codes other than 0, 1
      // and 2 are not mapped.
      if (mi.gender == 0) {
         setGender(GENDER_FEMALE | GENDER_MALE);
      } else if (mi.gender == 1) {
         setGender(GENDER_FEMALE);
      } else if (mi.gender == 2) {
         setGender(GENDER_MALE);
      }
   }
   public String toString() {
      return "IBMVoice[" + getName() + "]";
   }
   /**
    * this is the stored voice and candidate is the pattern. A null or empty name or style matches
    * anything. Gender and age match when the bit masks share a bit; for example, pattern age
    * AGE_MIDDLE_ADULT passes against the middle band and fails against AGE_OLDER_ADULT.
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
