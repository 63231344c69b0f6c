/*
 * Holds one word's input and output text with its spacing mask and capitalization mode already
 * translated into ResultToken constants, and is Serializable so it can be sent in serialized form.
 */
package com.ibm.speech.recognition;

import java.io.Serializable;

import javax.speech.recognition.ResultToken;

class DM implements Serializable {

    final static int DM_CASE_NONE = 0x0;

    final static int DM_CASE_CAPITAL = 0x1;

    final static int DM_CASE_UPPERCASE = 0x2;

    final static int DM_CASE_LOWERCASE = 0x3;

    String inputText;

    String outputText;

    int attachment; // spacing hint: preceding white space, trailing white space, command

    int capitalization; // capitalization hint for DM_CASE_NONE..DM_CASE_LOWERCASE

    static void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }

    /**
     * For example, preceding white space plus command gives ATTACH_PREVIOUS + ATTACH_GROUP, and
     * case_value 1 gives CAP_FIRST.
     */
    DM(String inputText, String outputText, boolean preceding_white_space, boolean trailing_white_space, boolean command, int case_value) {
        this.inputText = inputText;
        this.outputText = outputText;
        // The flags are added, and each at most once, so the sum equals their bitwise OR.
        if (preceding_white_space)
            attachment += ResultToken.ATTACH_PREVIOUS;
        if (trailing_white_space)
            attachment += ResultToken.ATTACH_FOLLOWING;
        if (command)
            attachment += ResultToken.ATTACH_GROUP;
        // A case_value outside 0 to 3 matches no branch and leaves capitalization at its default
        // 0.
        if (case_value == DM_CASE_NONE)
            capitalization = ResultToken.CAP_AS_IS;
        else if (case_value == DM_CASE_CAPITAL)
            capitalization = ResultToken.CAP_FIRST;
        else if (case_value == DM_CASE_UPPERCASE)
            capitalization = ResultToken.UPPERCASE;
        else if (case_value == DM_CASE_LOWERCASE)
            capitalization = ResultToken.LOWERCASE;
    }

    public String toString() {
        return "DM[" + inputText + "," + outputText + "," + attachment + "," + capitalization + "]";
    }
}
