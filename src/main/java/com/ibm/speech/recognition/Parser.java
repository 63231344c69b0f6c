/*
 * Finds the first way a word array matches a JSAPI rule grammar by backtracking, then turns that
 * match into a RuleParse tree. The parse methods pass along a continuation: a linked list of Node
 * entries that holds the rules still to match after the current one. This lets each choice be
 * tested against the rest of the input. Every rule taken is pushed onto a shared stack and popped
 * when its branch fails. After a success, construct replays the stack in push order. The words,
 * stack and read position are instance fields, so one parse must finish before another starts.
 */
package com.ibm.speech.recognition;

import java.util.Vector;

import javax.speech.recognition.GrammarException;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.Rule;
import javax.speech.recognition.RuleAlternatives;
import javax.speech.recognition.RuleCount;
import javax.speech.recognition.RuleGrammar;
import javax.speech.recognition.RuleName;
import javax.speech.recognition.RuleParse;
import javax.speech.recognition.RuleSequence;
import javax.speech.recognition.RuleTag;
import javax.speech.recognition.RuleToken;

class Parser
{
    /**
     * One pending step: the rule to match next, the grammar that resolves it, and the steps after
     * it. The entry with a null rule is the end marker and succeeds only when every word is
     * consumed.
     */
    private class Node
    {
        RuleGrammar grammar;
        Rule        rule;
        Node        next;
        Node(RuleGrammar g, Rule r, Node rest)
        {
            grammar = g;
            rule    = r;
            next    = rest;
        }
        public String toString()
        {
            return "Node[" + rule + "]";
        }
    }

    /**
     * Marker for repeats and optional items, pushed so construct knows how many children follow.
     * count is the number of repetitions matched so far; it is changed in place during the search
     * and undone on backtrack. min is the fewest repetitions that may end the repeat.
     */
    private class RuleCounter extends Rule
    {
        int  count;
        int  min;
        Rule rule;

        RuleCounter(int c, int m, Rule r)
        {
            count = c;
            min   = m;
            rule  = r;
        }

        /**
         * Used for optional items, where construct reads only count, which is 0 or 1.
         */
        RuleCounter(int c)
        {
            count = c;
        }

        public Rule copy()
        {
            return new RuleCounter(count, min, rule);
        }

        public String toString()
        {
            return "RuleCounter[" + count + "," + min + "," + rule + "]";
        }
    }

    Recognizer recognizer;
    Parser(Recognizer R)
    {
        recognizer = R;
    }

    private Vector stack            = new Vector();
    private String[] words;
    private int      constructAt;

    private void push(Rule r)
    {
        stack.addElement(r);
    }

    private void pop()
    {
        stack.setSize(stack.size() - 1);
    }

    private void dumpStack()
    {
        for (int i = 0; i < stack.size(); i++)
            {
                dbg("stack " + i + " " + stack.elementAt(i));
            }
    }

    /**
     * With a null name, tries each enabled rule in listRuleNames order and returns the first
     * parse. Returns null when nothing matches.
     */
    RuleParse parse(RuleGrammar G, String[] w, String name) throws GrammarException
    {
        if (name == null)
            {
                String[]    rs = G.listRuleNames();
                for (int i = 0; i < rs.length; i++)
                    {
                        String rn = rs[i];
                        if (G.isEnabled(rn))
                            {
                                RuleParse r = parse(G, w, rn);
                                if (r != null)
                                    return r;
                            }
                    }
                return null;
            }
        else
            {
                words = w;
                stack.removeAllElements();
                constructAt = 0;
                // The name goes first so it becomes the root RuleParse, and the end marker
                // requires every word to be used. For example, with the body open (the | a) door
                // and the words open the door, the stack becomes name, sequence, open,
                // alternatives, the, door. That yields the name over the sequence open the door.
                push(new RuleName(name));
                if (parse(G, G.getRule(name), 0, new Node(null, null, null)))
                    return (RuleParse)construct();
                else
                    pop();
            }
        return null;
    }

    /**
     * A Java null continuation accepts whatever input remains, and the repeat probe relies on
     * this. The end marker instead requires the input to be exhausted.
     */
    private boolean parse(int at, Node rest) throws GrammarException
    {
        if (rest == null)
            return true;
        return parse(rest.grammar, rest.rule, at, rest.next);
    }

    private boolean parse(RuleGrammar G, Rule r, int at, Node rest) throws GrammarException
    {
        if (r == null && at == words.length)
            return true;

        if (r == null)
            return false;

        if (r instanceof RuleToken)
            {
                if (at < words.length && ((RuleToken)r).getText().equals(words[at]))
                    {
                        push(r);
                        if (parse(at + 1, rest))
                            return true;
                        pop();
                    }
            }
        else if (r instanceof RuleName)
            {
                // NULL matches no words. Any other name is looked up through the recognizer by its
                // full grammar name, so references can cross grammars. An unknown grammar or rule
                // throws and ends the whole parse, rather than failing just this branch.
                RuleName name = G.resolve((RuleName)r);
                push(name);
                if (name == RuleName.NULL)
                    {
                        if (parse(at, rest))
                            return true;
                    }
                else
                    {
                        RuleGrammar g = recognizer.getRuleGrammar(name.getFullGrammarName());
                        if (g == null)
                            throw new GrammarException("Unknown grammar " + name);
                        Rule rul = g.getRule(name.getSimpleRuleName());
                        if (rul == null)
                            throw new GrammarException("Unknown rule " + name);
                        if (parse(g, rul, at, rest))
                            return true;
                    }
                pop();
            }
        else if (r instanceof RuleTag)
            {
                push(r);
                if (parse(G, ((RuleTag)r).getRule(), at, rest))
                    return true;
                pop();
            }
        else if (r instanceof RuleCounter)
            {
                RuleCounter rc = (RuleCounter)r;
                // The repeat may stop here if min is reached and the rest of the input matches;
                // otherwise it tries one more repetition.
                if (rc.count >= rc.min && parse(at, rest))
                    return true;
                int depth = stack.size();
                // This probe checks, with no continuation, that one more repetition can start
                // here, and then discards what it pushed. Example: a once-or-more on the words a
                // a. At 0 the count is below min, so a is matched and count becomes 1. At 1 the
                // rest fails, so a is matched again and count becomes 2. At 2 the rest succeeds,
                // leaving the counter, a, a on the stack.
                if (parse(G, rc.rule, at, null))
                    {
                        stack.setSize(depth);
                        rc.count++;
                        Node n = new Node(G, r, rest);
                        if (parse(G, rc.rule, at, n))
                            return true;
                        // Undoes the increment, so the shared counter is correct for the earlier
                        // choices tried next.
                        rc.count--;
                    }
            }
        else if (r instanceof RuleCount)
            {
                int  count = ((RuleCount)r).getCount();
                Rule rul   = ((RuleCount)r).getRule();
                // Any other count value matches nothing.
                if (count == RuleCount.ONCE_OR_MORE)
                    {
                        RuleCounter rc = new RuleCounter(0, 1, rul);
                        push(rc);
                        if (parse(G, rc, at, rest))
                            return true;
                        pop();
                    }
                else if (count == RuleCount.ZERO_OR_MORE)
                    {
                        RuleCounter rc = new RuleCounter(0, 0, rul);
                        push(rc);
                        if (parse(G, rc, at, rest))
                            return true;
                        pop();
                    }
                else if (count == RuleCount.OPTIONAL)
                    {
                        // Leaving the item out is tried before matching it once, so the shorter
                        // parse wins when both complete.
                        push(new RuleCounter(0));
                        if (parse(at, rest))
                            return true;
                        pop();
                        push(new RuleCounter(1));
                        if (parse(G, rul, at, rest))
                            return true;
                        pop();
                    }
            }
        else if (r instanceof RuleSequence)
            {
                push(r);
                Rule[] rs = ((RuleSequence)r).getRules();
                // Prepends the elements after the first, from last to first, so they run in order
                // once rs[0] matches.
                for (int i = rs.length-1; i > 0; i--)
                    rest = new Node(G, rs[i], rest);
                if (rs.length == 0 && parse(at, rest))
                    return true;
                if (rs.length > 0 && parse(G, rs[0], at, rest))
                    return true;
                pop();
                return false;
            }
        else if (r instanceof RuleAlternatives)
            {
                push(r);
                Rule[] rs = ((RuleAlternatives)r).getRules();
                // The first alternative in declared order that lets the rest of the input match is
                // kept.
                for (int i = 0; i < rs.length; i++)
                    if (parse(G, rs[i], at, rest))
                        return true;
                pop();
                return false;
            }
        return false;
    }

    private Rule construct()
    {
        // Takes the next stack entry; its subtree then reads its children from the entries that
        // follow.
        return construct((Rule)stack.elementAt(constructAt++));
    }

    private Rule construct(Rule r)
    {
        if (r instanceof RuleTag)
            return new RuleTag(construct(), ((RuleTag)r).getTag());
        else if (r instanceof RuleToken)
            return r;
        else if (r instanceof RuleName)
            {
                // Nothing is pushed under NULL, so it serves as its own child.
                Rule kid = (r == RuleName.NULL) ? r : construct();
                return new RuleParse((RuleName)r, kid);
            }
        else if (r instanceof RuleCounter)
            {
                // A repeat or optional item becomes a sequence of its matched children, which may
                // be empty.
                int    count = ((RuleCounter)r).count;
                Rule[] rules = new Rule[count];
                for (int i = 0; i < count; i++)
                    rules[i] = construct();
                return new RuleSequence(rules);
            }
        else if (r instanceof RuleSequence)
            {
                int count = ((RuleSequence)r).getRules().length;
                Rule[] rules = new Rule[count];
                for (int i = 0; i < count; i++)
                    rules[i] = construct();
                return new RuleSequence(rules);
            }
        else if (r instanceof RuleAlternatives)
            return construct();
        else
            return null;
    }

    private static void dbg(String s)
    {
        IBMRecognizer.dbg(s);
    }
}
