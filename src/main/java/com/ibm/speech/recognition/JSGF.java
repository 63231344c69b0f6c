/*
 * Recursive-descent parser for JSGF grammar text read through a LineNumberReader with mark and
 * reset lookahead of up to 200 characters. Character helpers peek, consume or keep input, and kept
 * text gathers in a buffer that getKept returns and clears. compile reads the optional header,
 * requires a grammar statement, then parses import and rule statements into the IBMRuleGrammar
 * until input ends; rule bodies go through getAlternatives and getSequence, which build Rule
 * objects. tokenize instead splits input into terminals appended to the vector. The ended flag is
 * set when a read reaches end of input and stops the loops.
 */
package com.ibm.speech.recognition;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

class JSGF {
  IBMRuleGrammar grammar;
  Vector vector;
  /**
   * One-character buffer shared by peek and next.
   */
  char[] buf = new char[1];
  LineNumberReader reader;
  boolean ended = false;
  /**
   * Text collected by keep calls; getKept returns it and clears it.
   */
  String kept = "";
  String fileName;

  JSGF(IBMRuleGrammar grammar, Reader reader, String fileName) {
    this.grammar = grammar;
    this.reader = new LineNumberReader(reader, 1024);
    this.fileName = fileName;
  }

  JSGF(Vector vector, Reader reader) {
    this.vector = vector;
    this.reader = new LineNumberReader(reader, 1024);
  }

  JSGF(Reader reader) {
    this.reader = new LineNumberReader(reader, 1024);
  }

  static void dbg(String e) { IBMRecognizer.dbg(e); }

  /**
   * Reads one character and resets to it; at end of input returns '\0' and sets ended, so '\0' is
   * the end marker for every caller.
   */
  char peek() throws IOException {
    reader.mark(200);
    if(reader.read(buf, 0, 1) > 0) {
      reader.reset();
      return buf[0];
    }
    else {
      ended = true;
      return '\0';
    }
  }

  char next() throws IOException {
    if(reader.read(buf) > 0) return buf[0];
    else { ended = true; return '\0'; }
  }

  char keep() throws IOException {
    char ch = next();
    if(ch != '\0') kept = kept + ch;
    return ch;
  }

  boolean peek(String s) throws IOException {
    char[] t = new char[s.length()];
    reader.mark(200);
    if(reader.read(t) > 0) {
      if(s.equals(new String(t))) { reader.reset(); return true; }
      else { reader.reset(); return false; }
    }
    else { ended = true; return false; }
  }

  /**
   * Like peek(String) but consumes the text on a match; on a mismatch the reader is reset so
   * nothing is consumed.
   */
  boolean next(String s) throws IOException {
    char[] t = new char[s.length()];
    reader.mark(200);
    if(reader.read(t) > 0) {
      if(s.equals(new String(t))) return true;
      else { reader.reset(); return false; }
    }
    else { ended = true; return false; }
  }

  boolean keep(String s) throws IOException {
    if(next(s)) { kept += s; return true; }
    else return false;
  }

  boolean haveKept() {
    return kept.length() <= 0? false : true;
  }

  void putKept(String s) { kept += s; }

  String getKept() {
    String s = kept;
    clearKept();
    return s;
  }

  boolean in(char ch, String set) {
    return set.indexOf(ch) < 0? false : true;
  }

  boolean isspace(char ch) {
    return in(ch, " \t\r\n");
  }

  void stripTrailingKeptSpaces() {
    kept = kept.trim();
  }

  void clearKept() {
    kept = "";
  }

  void skip() throws IOException {
    for(;;) {
      if(isspace(peek())) next();
      else
      if(next("//")) {
        char ch = next();
        for(;;) {
          if(ch == '\0' || ch == '\n') break;
          ch = next();
        }
      }
      else
      if(next("/*")) {
        char ch = peek();
        for(;;) {
          if(ch == '\0' || next("*/")) break;
          ch = next();
          }
      }
      else break;
    }
  }

  /**
   * Appends the file name, when known, and the reader's current line number to the message, and
   * always throws.
   */
  void syntaxError(String s) throws SyntaxError {
    if(fileName != null)
      s += " in " + fileName + ", line " + reader.getLineNumber();
    else s += " in line " + reader.getLineNumber();
    throw new SyntaxError(s);
  }

  /**
   * True at end of input, whitespace, any JSGF punctuation or "->", which all end an unquoted
   * terminal.
   */
  boolean peekSpecial() throws IOException {
    char ch = peek();
    return ch == '\0' || isspace(ch) ||
      in(ch, "/:<|*+?=(){}[]\";") ||
      peek("->");
  }

  boolean getLiteral(String s) throws IOException {
    skip();
    if(next(s)) return true;
    else return false;
  }

  /**
   * Returns the delimiters with their content, for example "<digit>"; returns null if left is
   * absent or input ends first, and a newline inside is a syntax error.
   */
  String getDelimited(String left, String right)
    throws IOException, SyntaxError {
    skip();
    if(keep(left)) {
      for(;;) {
        if(keep(right)) return getKept();
        else {
          char ch = keep();
          if(ch == '\n') syntaxError("end of line");
          if(ch == '\0') break;
        }
      }
    }      
    clearKept();
    return null;
  }

  /**
   * Collects text up to right, recursing for nested parentheses and braces and ignoring delimiters
   * inside quotes; the final right is kept only when saveRight. For example with right "}" and
   * saveRight false, input a (b}) c} keeps "a (b}) c". Returns false if input ends first.
   */
  boolean getBalanced(String right, boolean saveRight)
    throws IOException {
    // quoted flips at each double quote; while set, delimiters are kept as plain text.
    boolean quoted = false;
    for(;;) {
      if(ended) return false;
      else
      if(keep("\"")) quoted = !quoted;
      else
      if(!quoted) {
        if(keep("(")) getBalanced(")", true);
        else
        if(keep("{")) getBalanced("}", true);
        else
        if(saveRight? keep(right) : next(right)) break;
        else keep();
      }
      else keep();
    }
    return true;
  }

  /**
   * A quoted terminal returns the text between the quotes, with the closing quote consumed; an
   * unquoted one collects characters until peekSpecial, and null is returned when nothing was
   * read.
   */
  String getTerminal() throws IOException, SyntaxError {
    skip();
    if(peek("\"")) {
      next();
      char ch = peek();
      for(;;) {
        if(ch == '\0' || ch == '\"') break;
        if(ch == '\n') syntaxError("end of line in terminal");
        keep();
        ch = peek();
      }
      String s = getKept();
      next();
      return s;
    }
    else {
      for(;;) {
        if(peekSpecial()) break;
        keep();
      };
    }
    return haveKept()? getKept() : null;
  }

  String getNonterminal() throws IOException, SyntaxError {
    return getDelimited("<", ">");
  }

  /**
   * These characters end a sequence and are left unread for the caller.
   */
  boolean peekRuleTerminator() throws IOException {
    if(peek("|") || peek(";") || peek(")") || peek("]")) return true;
    else return false;
  }

  boolean peekSpace() throws IOException {
    return isspace(peek());
  }

  /**
   * Builds a sequence item by item: braces tag the previous item, or the whole sequence if none
   * yet; brackets make an optional group; parentheses group; words become tokens and
   * angle-bracketed names become rule references. Returns the sequence when a terminator comes
   * next, and null on anything else.
   */
  Rule getSequence() throws IOException, SyntaxError {
    Vector v = new Vector();
    Rule rule;
    String t;
    String tag = null;
    for(;;) {
      rule = null;
      if(getLiteral("{")) {
        if(!getBalanced("}", false)) return null;
        String s = getKept();
        int vs = v.size();
        if(vs > 0) {
          Rule r = (Rule)v.elementAt(vs-1);
          // For example yes {ok} becomes a RuleTag of token yes with tag "ok".
          v.setElementAt(new RuleTag(r, s), vs-1);
        }
        // a leading tag applies to the whole sequence
        else tag = s;
      }
      else
      if(getLiteral("[")) {
        rule = getAlternatives(); if(rule == null) return null;
        if(!getLiteral("]")) return null;
        rule = new RuleCount(rule, RuleCount.OPTIONAL);
      }
      else if(getLiteral("(")) {
        rule = getAlternatives(); if(rule == null) return null;
        if(!getLiteral(")")) return null;
      }
      else if((t = getTerminal()) != null)
        rule = new RuleToken(t);
      else if((t = getNonterminal()) != null)
        rule = new RuleName(t);
      else if(!getLiteral("->")) {
        // Nothing matched, so this succeeds only before a terminator; an empty body gives a
        // RuleSequence of zero rules.
        if(peekRuleTerminator()) {
          Rule[] rules = new Rule[v.size()];
          v.copyInto(rules);
          rule = new RuleSequence(rules);
          if(tag != null) rule = new RuleTag(rule, tag);
          return rule;
        }
        return null;
      }
      else {
        skip();
        // After "->", an optional parenthesised part is read and discarded, and the rest up to a
        // terminator becomes the sequence tag, replacing any earlier one.
        if(next("(")) { getBalanced(")", false); clearKept(); }
        for(;;) {
          if(peekRuleTerminator()) break;
          if(keep("{")) { getBalanced("}", true); }
          else
          if(keep("(")) { getBalanced(")", true); }
          else
          if(keep() == '\0') syntaxError("end of file in tag");
        }
        stripTrailingKeptSpaces();
        tag = getKept();
      }
      // A trailing plus or star wraps the item just parsed before it is added.
      if(getLiteral("+"))
        rule = new RuleCount(rule, RuleCount.ONCE_OR_MORE);
      else
      if(getLiteral("*"))
        rule = new RuleCount(rule, RuleCount.ZERO_OR_MORE);
      if(rule != null) v.addElement(rule);
    }
  }

  /**
   * For example "/0.5/" gives 0.5; text that is not a number makes the Float constructor throw
   * NumberFormatException.
   */
  Float getProb() throws IOException, SyntaxError {
    String e = getDelimited("/", "/");
    if(e == null) return null;
    else {
      String num = e.substring(1, e.length() - 1);
      return new Float(num);
    }
  }

  /**
   * If the first alternative has a weight, all must; a weight after an unweighted alternative is a
   * syntax error.
   */
  Rule getAlternatives() throws IOException, SyntaxError {
    Vector terms = new Vector(), probs = new Vector();
    Rule rule;
    for(;;) {
      Float prob = getProb();
      if(prob == null && probs.size() > 0)
        syntaxError("missing probability");
      if(prob != null && probs.size() < terms.size())
        syntaxError("probability not allowed here");
      if(prob != null) probs.addElement(prob);
      if((rule = getSequence()) == null) return null;
      terms.addElement(rule);
      if(!getLiteral("|")) break;
    }
    // A single alternative is returned as it is, without an alternatives wrapper.
    if(terms.size() == 1) return (Rule)terms.elementAt(0);
    Rule rules[] = new Rule[terms.size()];
    terms.copyInto(rules);
    return new RuleAlternatives(rules);
  }

  /**
   * The header is optional; when present it must give V1.0 and end with ';' on the same line,
   * otherwise a GrammarException is thrown.
   */
  boolean getHeader() throws IOException, GrammarException {
    if(next("#JSGF")) {
      skip();
      if(!next("V1.0")) throw new
        GrammarException("Bad version in JSGF header");
      char ch = next();
      for(;;) {
        if(ch == '\0' || ch == ';') break;
        if(ch == '\n') throw new
          GrammarException("JSGF header must be terminated by ;");
        ch = next();
      }
    }
    return true;
  }

  /**
   * Returns false if the keyword or ';' is missing, and throws if the recognizer already holds a
   * grammar with that name.
   */
  boolean getGrammarStatement()
    throws IOException, SyntaxError, GrammarException {
    if(getLiteral("grammar")) {
      String grammarName = getTerminal();
      if(!getLiteral(";")) return false;

      if(grammar.getRecognizer().getRuleGrammar(grammarName) != null) {
        throw new GrammarException("Grammar "+grammarName+" is already defined", null);
      }
      grammar.setName(grammarName);
      return true;
    }
    return false;
  }

  /**
   * Handles "import <name>;" and "[public] <name> = alternatives;"; names are passed on with their
   * angle brackets, as getNonterminal returns them.
   */
  boolean getStatement() throws IOException, GrammarException,
  SyntaxError {
    if(getLiteral("import")) {
      String ruleName = getNonterminal();
      if(!getLiteral(";")) return false;
      grammar.addImport(new RuleName(ruleName));
      return true;
    }
    boolean isPublic = false;
    if(getLiteral("public")) isPublic = true;
    String ruleName = getNonterminal();
    if(ruleName == null) return false;
    if(!getLiteral("=")) return false;
    Rule rule = getAlternatives();
    if(rule == null) return false;
    if(!getLiteral(";")) return false;
    grammar.setRule(ruleName, rule, isPublic);
    return true;
  }

  /**
   * The skip after each statement consumes trailing whitespace and comments, so that reaching the
   * end of input sets ended and ends the loop.
   */
  void compile() throws IOException, GrammarException, SyntaxError {
    getHeader();
    skip();
    if(!getGrammarStatement())
      syntaxError("first statement must be grammar statement");

    for(;;) {
      if(ended) break;
      if(!getStatement())
        syntaxError("unexpected end of file");
      skip();
    }
  }

  /**
   * Stops at the first missing terminal or at the first exception, which is printed.
   */
  void tokenize() {
    for(;;) {
      try {
        String sym = getTerminal();
        if(sym == null) break;
        vector.addElement(sym);
      }
      catch(Exception e) { e.printStackTrace(); break; }
    }
  }
}
