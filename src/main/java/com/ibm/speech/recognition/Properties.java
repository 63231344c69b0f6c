/*
 * Answers the JSAPI recognizer property queries from fixed field values and vetoes every change
 * except result audio. That setting is stored, and once go binds the recognizer it is passed to
 * the engine through saveAudio. This happens at binding and again on each later change; before
 * binding, a change is only stored.
 */
package com.ibm.speech.recognition;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.rmi.RemoteException;

import javax.speech.recognition.RecognizerProperties;

// recognizer properties we don't directly support
class Properties implements RecognizerProperties
{
    /**
     * The getters return these values, and only resultAudioProvided can change.
     */
    float   completeTimeout         = 0.1f;
    float   incompleteTimeout       = 0.25f;
    int     numResultAlternatives   = 10;
    float   confidenceLevel         = 0.5f;
    float   sensitivity             = 0.5f;
    float   speedVsAccuracy         = 0.5f;
    boolean resultAudioProvided     = false;
    boolean trainingProvided        = true;

    IBMRecognizer   recognizer;

    public float   getCompleteTimeout()       { return completeTimeout;       }
    public float   getIncompleteTimeout()     { return incompleteTimeout;     }
    public int     getNumResultAlternatives() { return numResultAlternatives; }
    public float   getConfidenceLevel()       { return confidenceLevel;       }
    public float   getSensitivity()           { return sensitivity;           }
    public float   getSpeedVsAccuracy()       { return speedVsAccuracy;       }
    public boolean isResultAudioProvided()    { return resultAudioProvided;   }
    public boolean isTrainingProvided()       { return trainingProvided;      }

    void go(IBMRecognizer R)
    {
        recognizer = R;
        updateResultAudioProvided();
    }

    public void setResultAudioProvided(boolean b) throws PropertyVetoException
    {
        resultAudioProvided = b;
        updateResultAudioProvided();
    }

    private void updateResultAudioProvided()
    {
        if (recognizer != null)
            {
                // A RemoteException is printed and swallowed, so the stored flag can differ from
                // the engine's setting.
                try                    { recognizer.reco.saveAudio(resultAudioProvided); }
                catch (RemoteException e) { e.printStackTrace(); }
            }
    }

// default implementations: every change is vetoed
    public void setCompleteTimeout(float f)           throws PropertyVetoException { veto(); }
    public void setIncompleteTimeout(float f)         throws PropertyVetoException { veto(); }
    public void setConfidenceLevel(float f)           throws PropertyVetoException { veto(); }
    public void setNumResultAlternatives(int i)       throws PropertyVetoException { veto(); }
    public void setSensitivity(float f)               throws PropertyVetoException { veto(); }
    public void setSpeedVsAccuracy(float f)           throws PropertyVetoException { veto(); }
    public void setTrainingProvided( boolean b )      throws PropertyVetoException { veto(); }
    /**
     * Listeners are ignored, and no change events are fired, even for result audio.
     */
    public void addPropertyChangeListener( PropertyChangeListener l )              { }
    public void removePropertyChangeListener( PropertyChangeListener l )           { }
    public void reset()                               {   }
    public Component getControlComponent( ) { return null; }
    /**
     * Each vetoed setter throws from here, with no PropertyChangeEvent attached.
     */
    private void veto() throws PropertyVetoException { throw new PropertyVetoException ("Sorry!", null); }
}
