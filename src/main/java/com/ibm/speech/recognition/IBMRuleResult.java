/*
 * Rule-grammar result that always offers exactly one guess: guess 0 maps to the best tokens, the
 * stored rule name and the grammar, and any other guess number to null. Tags come from parsing
 * this result against its rule grammar; a parse error is printed, and a failed or missing parse
 * yields null.
 */
package com.ibm.speech.recognition;

import javax.speech.recognition.FinalRuleResult;
import javax.speech.recognition.GrammarException;
import javax.speech.recognition.ResultToken;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleParse;

class IBMRuleResult extends IBMResult implements FinalRuleResult {
  public String[] getTags() {
    RuleGrammar grammar = (RuleGrammar)getGrammar();
    RuleParse parse = null;
    try {
      parse = grammar.parse(this, 0, null);
    }
    catch(GrammarException e) {
      e.printStackTrace();
    }
    if (parse == null) return null;
    return parse.getTags();
  }
  public int getNumberGuesses() { return 1; }
  public ResultToken[] getAlternativeTokens(int guessNumber) {
    return guessNumber == 0? getBestTokens() : null;
  }
  String ruleName;
  public String getRuleName(int guessNumber) {
    return guessNumber == 0? ruleName : null;
  }
  public RuleGrammar getRuleGrammar(int guessNumber) {
    return guessNumber == 0? (RuleGrammar)getGrammar() : null;
  }
}
