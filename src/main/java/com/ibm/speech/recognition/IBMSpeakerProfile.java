/*
 * Speaker profile that also carries the user and enrollment ids the recognizer is created from.
 * Its id is the name alone, or "name / variant" when a variant is given.
 */
package com.ibm.speech.recognition;

import javax.speech.recognition.SpeakerProfile;

class IBMSpeakerProfile extends SpeakerProfile {
  /**
   * For example name "A" with variant "B" gives "A / B"; a null name with a variant gives "null /
   * B" through String.valueOf.
   */
  private static String id(String name, String variant) {
    return variant == null?
           name :
           new StringBuffer(String.valueOf(name)).append(" / ").append(variant).toString();
  }

  IBMSpeakerProfile(String name, String variant,
                    String userId, String enrollId) {
    super(id(name, variant), name, variant);
    this.userId = userId;
    this.enrollId = enrollId;
  }

  String userId;
  String enrollId;


  public String toString() {
    return new StringBuffer("IBMSpeakerProfile[").append(
      getId()).append(",").append(
      getName()).append(",").append(
      getVariant()).append(",").append(
      userId).append(",").append(
      enrollId).append("]").toString();
  }
}
