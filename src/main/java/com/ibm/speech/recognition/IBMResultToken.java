/*
 * Represents one recognized word in a result: its spoken text, tag, flag bits, start and end
 * offsets, and its index in the result. Capitalization, spacing and written text come from the
 * recognizer's DM entry for the word when one exists, otherwise from the flag bits. The result
 * link is transient and set by setResult, and every hint and time method reaches the recognizer
 * through it, so it must be set first.
 */
package com.ibm.speech.recognition;

import java.io.Serializable;

import javax.speech.recognition.Result;
import javax.speech.recognition.ResultToken;

class IBMResultToken implements ResultToken, Serializable {
  transient IBMResult result;
  String text;
  int tag, inx;

  /**
   * Flag bits; when any bit of the format-type mask is set, the capitalize, join and digit bits
   * are ignored.
   */
  private final int SM_WORD_FMT_TYPE_MASK = 0xc00;
  private final int SM_WORD_CAPITALIZE	= 0x00001;
  private final int SM_WORD_JOINPREVIOUS	= 0x00002;
  private final int SM_WORD_JOINNEXT	= 0x00004;
  private final int SM_WORD_DIGIT	= 0x00008;

  int flags, start, end;

  public int getCapitalizationHint() {
    int c = CAP_AS_IS;
    IBMGrammar g = (IBMGrammar)result.getGrammar();
    DM dm = g.getIBMRecognizer().getDM(text);
    if(dm != null) c = dm.capitalization;
    else
    if(( flags & SM_WORD_FMT_TYPE_MASK) == 0 &&
       (flags & SM_WORD_CAPITALIZE) != 0)
      c = CAP_FIRST;
    return c;
  }

  public int getSpacingHint() {
    // The hint sums bits: join previous adds ATTACH_PREVIOUS, join next ATTACH_FOLLOWING, digit
    // ATTACH_GROUP.
    int h = SEPARATE;
    IBMGrammar g = (IBMGrammar)result.getGrammar();
    DM dm = g.getIBMRecognizer().getDM(text);
    if(dm != null) h = dm.attachment;
    else
    if(( flags & SM_WORD_FMT_TYPE_MASK) == 0) {
      if((flags & SM_WORD_JOINPREVIOUS) != 0) h += ATTACH_PREVIOUS;
      if((flags & SM_WORD_JOINNEXT) != 0) h += ATTACH_FOLLOWING;
      if((flags & SM_WORD_DIGIT) != 0) h += ATTACH_GROUP;
    }
    return h;
  }

  public String getSpokenText() { return text; }

  public String getWrittenText() {
    String t = text;
    IBMGrammar g = (IBMGrammar)result.getGrammar();
    DM dm = g.getIBMRecognizer().getDM(text);
    if(dm != null) t = dm.outputText;
    return t;
  }

  public Result getResult() { return result; }

  /**
   * Offsets are shifted by the recognizer's timeOffset; zero or negative offsets mean no time and
   * give -1.
   */
  public long getStartTime() {
    if(start > 0)
      return result.grammar.recognizer.timeOffset + start;
    else
     return -1;
  }
  public long getEndTime() {
    if(end > 0)
      return result.grammar.recognizer.timeOffset + end;
    else
     return -1;
  }

  public String toString() {
    return new StringBuffer("IBMResultToken[").append(
      text).append(",").append(tag).append(",").append(
      flags).append("]").toString();
  }

  IBMResultToken(String text) {
    this.text = text;
    this.tag = -1;
  }

  IBMResultToken(String text, int tag) {
    this.text = text;
    this.tag = tag;
  }

  /**
   * Only this constructor fills flags and times, and it logs the new token.
   */
  IBMResultToken(String text, int tag, int flags,
                 int start, int end) {
    this.text = text;
    this.tag = tag;
    this.flags = flags;
    this.start = start;
    this.end = end;
    dbg(toString());
  }

  /**
   * Index -1 marks a token as unfinalized.
   */
  void setResult(IBMResult r, int i) { result = r; inx = i; }
  void setTag(int tag) { this.tag = tag; }

  static void dbg(String e) { IBMRecognizer.dbg(e); }
}
