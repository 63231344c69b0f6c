/*
 * Discovers the recognizer modes an engine offers and returns them as an EngineList. On first use
 * it connects a temporary Reco, builds one mode description per locale from the engine's tasks,
 * attaches a speaker profile for each user enrollment, and caches the result in the static modes
 * table. Later calls only filter that cache against the required description.
 */
package com.ibm.speech.recognition;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.speech.EngineCentral;
import javax.speech.EngineList;
import javax.speech.EngineModeDesc;
import javax.speech.recognition.RecognizerModeDesc;
import javax.speech.recognition.SpeakerProfile;

public class IBMEngineCentral implements EngineCentral {

    static class Task implements Serializable {

        String task;
        String language;
        String description;

        public String toString() {
            return "Task[" + task + "," + language + "," + description + "]";
        }
    }

    static class EnrollId implements Serializable {

        String enrollId;
        String language;
        String description;

        public String toString() {
            return "EnrollId[" + enrollId + "," + language + "," + description + "]";
        }
    }

    static class User implements Serializable {

        String userId;
        String user;
        String description;

        public String toString() {
            return "User[" + user + "," + userId + "," + description + "]";
        }
    }

    static class Default implements Serializable {

        String userId;
        String enrollId;
        String task;

        public String toString() {
            return "Default[" + userId + "," + enrollId + "," + task + "]";
        }
    }

    /**
     * Tasks must be read before users, since addEnrollId only attaches profiles to locales that
     * already have a mode.
     */
    private void getModes(Reco reco) throws Exception {
        Default d = reco.queryDefault();
        Task[] taskArray = reco.queryTasks();
        for (int i = 0; i < taskArray.length; i++) {
            Locale l = localeForLanguage(taskArray[i].language);
            IBMRecognizerModeDesc desc = (IBMRecognizerModeDesc) modes.get(l);
            // One mode is kept per locale: the first task wins unless a later one is the default
            // task. With tasks A, B (default) and C all for one locale, B is kept.
            if (desc == null || taskArray[i].task.equals(d.task)) {
                desc = new IBMRecognizerModeDesc();
                desc.setTask(taskArray[i].task);
                desc.setModeName(taskArray[i].description);
                desc.setLocale(l);
                modes.put(l, desc);
            }
        }
        User[] userArray = reco.queryUsers();
        for (int i = 0; i < userArray.length; i++) {
            User user = userArray[i];
            EnrollId[] enrollIdArray = reco.queryEnrollIds(userArray[i].userId);
            // An enrollment's description is shown only when its user has more than one
            // enrollment, so it can tell them apart.
            for (int j = 0; j < enrollIdArray.length; j++)
                addEnrollId(d, user, enrollIdArray[j], enrollIdArray.length > 1);
        }
        Enumeration e = modes.elements();
        while (e.hasMoreElements()) {
            IBMRecognizerModeDesc desc = (IBMRecognizerModeDesc) e.nextElement();
            SpeakerProfile[] profiles = desc.getSpeakerProfiles();
            for (int i = 0; i < profiles.length; i++) {
            }
        }
    }

    /**
     * modes is set to an empty table before connecting, so after a failure the cache stays empty
     * and is not rebuilt, because later calls see a non-null table.
     */
    private void makeModes() {
        try { 
	    modes = new Hashtable();
	    Reco reco = RecoImpl.make(); 
	    try {
		reco.connect();
		getModes(reco); 
	    } finally {
		// The temporary engine is released even when querying fails.
		reco.deallocate();
	    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void addEnrollId(Default d, User user, EnrollId enrollId, boolean usesDescription) {
        Locale l = localeForLanguage(enrollId.language);
        IBMRecognizerModeDesc desc = (IBMRecognizerModeDesc) modes.get(l);
        if (desc != null) {
            String userDescription = (usesDescription ? enrollId.description : null);
            IBMSpeakerProfile sp = new IBMSpeakerProfile(user.user, userDescription, user.userId, enrollId.enrollId);
            desc.addSpeakerProfile(sp);
            // Score counts matches with the default enrollment and default user, from 0 to 2; only
            // a strictly higher score replaces the default profile, so ties keep the earlier
            // profile.
            int score = 0;
            if (enrollId.enrollId.equals(d.enrollId))
                score++;
            if (user.userId.equals(d.userId))
                score++;
            if (score > desc.max_score) {
                desc.defaultSpeakerProfile = sp;
                desc.max_score = score;
            }
        }
    }

    String isoCode(String code) {
        // language and country codes seem to differ and we can't just
        // lowercase them, e.g. we need
        // gr->de, uk->gb
        if (code.equals("gr"))
            return "de";
        if (code.equals("uk"))
            return "gb";
        return code;
    }

    /**
     * Takes characters 0 to 1 as language and 3 to 4 as country, so the string needs at least 5
     * characters; "EN_UK" becomes en with country gb.
     */
    Locale localeForLanguage(String language) {
        String country = language.substring(3, 5).toLowerCase();
        language = language.substring(0, 2).toLowerCase();
        language = isoCode(language);
        // The same mapping is applied to the country, so "gr" also turns into "de" there.
        country = isoCode(country);
        return new Locale(language, country);
    }

    public EngineList createEngineList(EngineModeDesc require) {
        // Anything but a RecognizerModeDesc gets null, not an empty list.
        if (!(require instanceof RecognizerModeDesc))
            return null;
	RecoImpl.loadLibraries();
        if (modes == null)
            makeModes();
        EngineList el = new EngineList();

	Enumeration e = modes.elements();
        while (e.hasMoreElements()) {
            RecognizerModeDesc rmd = (RecognizerModeDesc) e.nextElement();
            if (require == null || rmd.match(require))
                el.addElement(rmd);
        }
        return el;
    }

    /**
     * The cache is static, so every instance shares the modes built on first use.
     */
    static Hashtable modes = null, speakers = null;

    void dbg(String msg) {
        IBMRecognizer.dbg(msg);
    }
}
