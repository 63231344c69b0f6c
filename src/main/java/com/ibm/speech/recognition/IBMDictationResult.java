/*
 * Final dictation result that builds alternative readings for a range of finalized tokens by
 * sending the range's tags to the engine's queryAlternates.
 */
package com.ibm.speech.recognition;

import java.rmi.RemoteException;

import javax.speech.recognition.FinalDictationResult;
import javax.speech.recognition.ResultToken;

class IBMDictationResult extends IBMResult implements FinalDictationResult {

    public ResultToken[][] getAlternativeTokens(ResultToken from, ResultToken to, int maxAlternatives) {
        try {
            // row 0 holds the best tokens of the range, each further row one
            // alternative tied to the first token of the range
            int fromi = ((IBMResultToken) from).inx;
            int toi = ((IBMResultToken) to).inx;
            ResultToken[][] alternates;
            if (maxAlternatives > 0) {
                // Tags are gathered for the range from and to, both inclusive, by the tokens'
                // indexes in finalizedTokens.
                int[] tags = new int[toi - fromi + 1];
                for (int i = fromi; i <= toi; i++) {
                    tags[i - fromi] = ((IBMResultToken) finalizedTokens.elementAt(i)).tag;
                }
                IBMResultToken[] rawAlternates = grammar.getIBMRecognizer().reco.queryAlternates(tags);
                // The best reading counts as one alternative, so rows are capped at engine
                // alternates plus 1: with 3 engine alternates, maxAlternatives 10 gives 4 rows and
                // maxAlternatives 2 gives 2.
                int actualAlternatives = rawAlternates.length + 1;
                if (actualAlternatives < maxAlternatives)
                    maxAlternatives = actualAlternatives;
                alternates = new ResultToken[maxAlternatives][];
                for (int i = 1; i < maxAlternatives; i++) {
                    alternates[i] = new ResultToken[1];
                    IBMResultToken t = rawAlternates[i - 1];
                    // Each alternate takes the tag of the first token and its index, so it stands
                    // in for the start of the range.
                    t.setTag(((IBMResultToken) from).tag);
                    t.setResult(this, fromi);
                    alternates[i][0] = t;
                }
            } else {
                // A maxAlternatives of zero or less yields only the best row.
                alternates = new ResultToken[1][];
            }
            alternates[0] = new ResultToken[toi - fromi + 1];
            for (int i = fromi; i <= toi; i++) {
                alternates[0][i - fromi] = getBestToken(i);
            }
            return alternates;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
