package com.ibm.speech.recognition;

import java.io.Serializable;

class DM implements Serializable {

    final static int DM_CASE_NONE = 0x0;

    final static int DM_CASE_CAPITAL = 0x1;

    final static int DM_CASE_UPPERCASE = 0x2;

    final static int DM_CASE_LOWERCASE = 0x3;

    String inputText;

    String outputText;

    int attachment; // bit flags: 1 preceding white space, 2 trailing white space, 4 command

    int capitalization; // 10..13 for DM_CASE_NONE..DM_CASE_LOWERCASE

    static void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }

    DM(String inputText, String outputText, boolean preceding_white_space, boolean trailing_white_space, boolean command, int case_value) {
        this.inputText = inputText;
        this.outputText = outputText;
        // The flags are added, and each at most once, so the sum equals their bitwise OR;
        // preceding plus command gives 5.
        if (preceding_white_space)
            attachment += 0x1;
        if (trailing_white_space)
            attachment += 0x2;
        if (command)
            attachment += 0x4;
        // A case_value outside 0..3 leaves capitalization at 0.
        if (case_value == DM_CASE_NONE)
            capitalization = 10;
        else if (case_value == DM_CASE_CAPITAL)
            capitalization = 11;
        else if (case_value == DM_CASE_UPPERCASE)
            capitalization = 12;
        else if (case_value == DM_CASE_LOWERCASE)
            capitalization = 13;
    }

    public String toString() {
        return "DM[" + inputText + "," + outputText + "," + attachment + "," + capitalization + "]";
    }
}
