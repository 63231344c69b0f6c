package com.ibm.speech.synthesis;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.speech.EngineCentral;
import javax.speech.EngineList;
import javax.speech.EngineModeDesc;
import javax.speech.synthesis.SynthesizerModeDesc;
import javax.speech.synthesis.Voice;

/**
 * The IBM engine central.
 * <P>
 * The IBM engine central supplies one engine mode descriptor per locale for the
 * TTS engines available from IBM. Each descriptor carries the voices found for
 * its locale.
 */
public class IBMEngineCentral implements EngineCentral {
   /**
    * Descriptors are keyed by Locale, one per locale. The table is built on the first
    * createEngineList call and reused after that, even when building stopped partway.
    */
   Hashtable modes;
   /** 
    * Returns true if the mfgr or product name looks like one of ours
    * @param s the mfr or product name
    */
   private boolean ours(String s) {
      if (s.toLowerCase().indexOf("eloq") >= 0 ||
          s.toLowerCase().indexOf("ibm") >= 0) {
         return true;
      }
      return false;
   }

   /**
    * Name and style are null, so only gender and age are compared: a voice matches when its gender
    * shares a bit with GENDER_MALE and its age shares a bit with AGE_MIDDLE_ADULT.
    */
   static Voice defaultVoice = new Voice(null, Voice.GENDER_MALE, Voice.AGE_MIDDLE_ADULT, null);

   /**
    * Reads modes until nextMode returns null. A locale's default ends up as the last voice
    * matching defaultVoice, or its first voice if none match.
    */
   private void getModes(Synth syn) throws Exception {
      for(;;) {
         MI mi = syn.nextMode(); // one mode per call
         if (mi == null) break;
         if (!ours(mi.mfgName) && !ours(mi.productName)) continue;
         // Language and country keep their first two characters. A code shorter than two throws
         // and ends the whole scan.
         mi.language = mi.language.substring(0, 2);
         mi.country = mi.country.substring(0, 2);
         Locale locale = new Locale(mi.language, mi.country);
         IBMSynthesizerModeDesc msmd = (IBMSynthesizerModeDesc) modes.get(locale);
         if (msmd == null) {
            msmd = new IBMSynthesizerModeDesc();
            msmd.setLocale(locale);
            modes.put(locale, msmd);
         }
         IBMVoice voice = new IBMVoice(mi);
         msmd.addVoice(voice);

         voice.parms = new Parms();
         syn.info(voice.guid, voice.parms);
         voice.parms.voice = voice;
         if (!voice.match(defaultVoice) && msmd.defaultVoice != null) continue;
         msmd.defaultVoice = voice;
      }
   }

   /**
    * On any exception the table keeps the locales added so far, and syn.deallocate is skipped.
    */
   private void makeModes() {
      modes = new Hashtable();
      try {
         Synth syn = SynthImpl.make();
         syn.coInit();
         getModes(syn);
         syn.deallocate();
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
   }

   /**
    * 
    * Create the IBM engine list of engines based on the engine mode desc used as input.
    * The engine mode descriptor passed as input is used as a filter on locales and voices.
    * If the input is not a SynthesizerModeDesc, then return null.
    *  
    * @param require the engine mode desc to use for the filter
    */
   public EngineList createEngineList(EngineModeDesc require) {
        if(!(require instanceof SynthesizerModeDesc)) {
            return(null);
        }

        SynthImpl.loadLibraries();

        if (modes == null) makeModes();
        EngineList answer = new EngineList();
        for (Enumeration e = modes.elements(); e.hasMoreElements();) {
            IBMSynthesizerModeDesc msmd = (IBMSynthesizerModeDesc) e.nextElement();
            if (require != null && !msmd.match(require)) continue;
            SynthesizerModeDesc smd = (SynthesizerModeDesc) require;
            Voice[] required = smd.getVoices();
            // Descriptors are shared between calls, so initialVoice is reset here and reflects
            // only the latest request. Only the first required voice is looked up.
            msmd.initialVoice = msmd.defaultVoice;
            if (required != null && required.length > 0) {
                IBMVoice found = msmd.findMatch(required[0]);
                if (found != null) msmd.initialVoice = found;
            }
            answer.addElement(msmd);
        }
        return answer;
    }

   static void dbg(String s) {
      IBMSynthesizer.dbg(s);
   }
   
   static String voiceSummary(SynthesizerModeDesc d) {
      Voice[] v = d.getVoices();
      String answer = "";
      for (int ii=0; ii<v.length; ii++) {
         Voice that = v[ii];
         answer += "(age=" + that.getAge() + ",gender=" + that.getGender() + ")";
      }
      return answer;
   }
}
