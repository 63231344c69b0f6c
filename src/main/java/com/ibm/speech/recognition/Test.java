/*
 * Asks JSAPI Central for a recognizer with no required properties and allocates it. Any
 * exception's stack trace is printed instead of being rethrown.
 */
package com.ibm.speech.recognition;

import java.util.ResourceBundle;

import javax.speech.Central;
import javax.speech.recognition.DictationGrammar;
import javax.speech.recognition.Recognizer;
import javax.speech.recognition.RuleGrammar;
import javax.speech.synthesis.Synthesizer;

public class Test
{
    static RuleGrammar      ruleGrammar;
    static DictationGrammar dictationGrammar;
    static Recognizer       recognizer;
    static Synthesizer      synthesizer;
    static ResourceBundle   resources;

    public static void main(String[] args)
    {
        try
        {
            recognizer = Central.createRecognizer(null);
            recognizer.allocate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
