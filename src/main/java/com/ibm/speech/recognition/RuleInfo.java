/*
 * Record for one rule. The name, rule and public flag survive serialization; the transient
 * enabling and engine names read back as false and null.
 */
package com.ibm.speech.recognition;

import java.io.Serializable;

import javax.speech.recognition.Rule;

class RuleInfo implements Serializable
{
    String name;
    Rule   rule;

    RuleInfo(String name)
    {
        this.name = name;
    }

    // flags
    boolean pub             = false;

    // recognition
    transient boolean   enabled = false;
    transient String    enabledAs;
    transient String    engineGrammar;
    transient String    engineVocab;

    public String toString()
    {
        return "RuleInfo[" + name + "," + pub + "," + rule + "]";
    }
}
