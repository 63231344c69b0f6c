/*
 * Implements a JSAPI synthesizer that queues speakable items and drives a native engine from one
 * worker thread. Client methods such as speak, pause, resume, cancel, phoneme and deallocate
 * change the queue or its request flags under the queue lock and then call
 * synth.requestServiceQueue. serviceQueue later acts on those flags in a fixed order and starts
 * the head item. The engine reports progress through bookmark and wordPosition, and a
 * SPEAKABLE_ENDED mark retires the head. Engine state is built from allocateState, audioState and
 * queue emptiness; waiters block in waitEngineState until a notifyAll on the queue.
 */
package com.ibm.speech.synthesis;

import com.ibm.speech.util.IBMEngineErrorEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.speech.AudioListener;
import javax.speech.AudioManager;
import javax.speech.Engine;
import javax.speech.EngineErrorEvent;
import javax.speech.EngineListener;
import javax.speech.EngineModeDesc;
import javax.speech.EngineProperties;
import javax.speech.EngineStateError;
import javax.speech.VocabManager;
import javax.speech.synthesis.JSMLException;
import javax.speech.synthesis.Speakable;
import javax.speech.synthesis.SpeakableEvent;
import javax.speech.synthesis.SpeakableListener;
import javax.speech.synthesis.Synthesizer;
import javax.speech.synthesis.SynthesizerEvent;
import javax.speech.synthesis.SynthesizerListener;
import javax.speech.synthesis.SynthesizerProperties;
import javax.speech.synthesis.SynthesizerQueueItem;

/**
 * Serves as its own AudioManager: getAudioManager returns this, and audio listeners are accepted
 * but never called.
 */
class IBMSynthesizer extends UnicastRemoteObject 
                   implements Synthesizer, Callbacks, AudioManager {

Synth synth;
Converter converter;
IBMSynthesizerModeDesc mode;

IBMSynthesizer(IBMSynthesizerModeDesc m) throws IOException, NotBoundException, MalformedURLException {
   dbg("IBMSynthesizer()");
   mode = m;
   // The converter starts from the initialVoice picked for the mode; no engine is touched until
   // allocate.
   converter = new Converter(this, m.initialVoice);
}
public void finalize() {
   dbg("IBMSynthesizer.finalize()");
}

/**
 * Only a call made in the DEALLOCATED state creates the engine and worker thread; other calls just
 * wait for ALLOCATED, so a call made while ALLOCATED returns at once and a second call made during
 * allocation waits on the first one's work.
 */
public void allocate() {
   dbg("IBMSynthesizer.allocate");
   if (testEngineState(Engine.DEALLOCATING_RESOURCES)) {
      throw new EngineStateError("allocate called while deallocating");
   } else synchronized (queue) {
      if (testEngineState(Engine.DEALLOCATED)) {
         long oldState = getEngineState();
         // The state leaves DEALLOCATED before the lock is released by the wait below, so a
         // concurrent allocate cannot create a second engine.
         allocateState = Engine.ALLOCATING_RESOURCES;
         deliverEngineEvent(SynthesizerEvent.ENGINE_ALLOCATING_RESOURCES, oldState);
         queue.notifyAll();
         try {
            synth = SynthImpl.make();
            synthThread = new SynthThread(this);
            synthThread.start();
         } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
         }
      }
      try {
         waitEngineState(Engine.ALLOCATED);
      } catch (InterruptedException ie) {
         ie.printStackTrace();
      }
   }
}
public EngineModeDesc getEngineModeDesc() {
   return mode;
}
/**
 * Worker thread that opens the engine in order: coInit, allocate, select the converter's voice,
 * record that voice's parms as resetParms, then publish ALLOCATED and stay in the engine's event
 * loop.
 */
static class SynthThread extends Thread {
   private IBMSynthesizer owner;  
   SynthThread(IBMSynthesizer owner) {
      super("SynthThread");
      this.owner = owner;
   }
   public void run() {
      try {
         owner.synth.coInit();
         owner.synth.allocate();
         owner.synth.select(owner.converter.apiParms.voice.guid);
         owner.converter.resetParms = owner.converter.apiParms.voice.parms;
         // Set under the queue lock and followed by notifyAll, so the waitEngineState(ALLOCATED)
         // in allocate wakes.
         synchronized (owner.queue) {
            long oldState = owner.getEngineState();
            owner.allocateState = Synthesizer.ALLOCATED;
            owner.deliverEngineEvent(SynthesizerEvent.ENGINE_ALLOCATED, oldState);
            owner.queue.notifyAll();
         }
         owner.synth.events(owner); // runs the engine's callback loop on this thread
      } catch (RemoteException e) {
         e.printStackTrace();
      } finally {
         dbg("finally in SynthThread");
         dbg("isAlive(): " + isAlive());
      }
   }

   public void finalize() {
      dbg("SynthThread.finalize()");
      dbg("isAlive(): " + isAlive());
   }
}

Thread synthThread;

class IBMSynthesizerQueueItem extends SynthesizerQueueItem {
   /**
    * Native text produced by converter.jsml2nat when the item is queued; this is what the engine
    * speaks and what wordPosition scans.
    */
   String nat; //the IBM Native Audio Text
   /**
    * the ctor
    */
    IBMSynthesizerQueueItem(Object source, String jsml, boolean isPlainText,
                                 SpeakableListener target, String nat) {
        super(source, jsml, isPlainText, target);
        this.nat = nat;
    }
}

/**
 * The head element is the item being spoken or next to start; client threads set the flags and
 * serviceQueue clears them, always under this object's monitor.
 */
static class Queue extends Vector {
   private IBMSynthesizer owner;
   Queue(IBMSynthesizer owner) {
      this.owner = owner;
      speaking = resetting = pausing = resuming = false;
      workaround = false;
   }

   boolean speaking;
   // whether the item at the top of the queue has been handed to the engine

   boolean resetting;
   // a flag used to shut up if we're talking and clear the queue if
   // we're not.  

   boolean pausing;

   /**
    * pause and resume each clear the other's flag, so only the latest request of the two takes
    * effect.
    */
   boolean resuming;

   /**
    * Non-null while a phoneme lookup is pending; serviceQueue stores the result in phonemeAnswer
    * and sets this back to null.
    */
   String phonemeRequest;

   String phonemeAnswer;
   
   boolean workaround;
   // when set, the next item handed to the engine is not marked as speaking

}

/**
The queue.  Synchronize on the queue for any operation which updates
anything which the synth thread maintains.
*/
Queue queue = new Queue(this);

public Enumeration enumerateQueue() {
   synchronized(queue) {
      // Cloning under the lock gives a snapshot that later queue changes do not disturb; the items
      // themselves are shared, as Vector.clone is shallow.
      return ((Vector)queue.clone()).elements();
   }
}

/**
 * Requires a non-empty queue. Clears speaking so serviceQueue may start the next item, then
 * reports QUEUE_EMPTIED or QUEUE_UPDATED against the state taken before the removal.
 */
private void doneWithTopOfQueue() throws RemoteException {
   synchronized(queue) {
      long oldState = getEngineState();
      queue.speaking = false;
      queue.removeElementAt(0);
      if (queue.size() == 0) {
         deliverEngineEvent(SynthesizerEvent.QUEUE_EMPTIED, oldState, true);
      } else {
         deliverEngineEvent(SynthesizerEvent.QUEUE_UPDATED, oldState, true);
      }
      synth.requestServiceQueue(); // pick up any subsequent action against the queue head
      queue.notifyAll(); // wake threads waiting on the queue
   }
}

/**
 * Runs the pending work in a fixed order: reset first, then at most one of phoneme, pause and
 * resume, then start the head if not paused and not already speaking, and last finish a pending
 * deallocation. Example: after cancelAll on [A speaking, B, C], B and C are already gone, so the
 * reset cancels and removes A and the queue empties.
 */
public void serviceQueue() {
   try {
      synchronized(queue) {
         // Taken once, so every event fired directly in this pass reports the state before the
         // pass as its old state.
         long oldState = getEngineState();
         if (queue.resetting) {
   
            //update state
            synth.audioReset();
            queue.resetting = false;

            //we drain the top of the queue if there is one
            if (queue.size() > 0) {
               deliverSpeakableEvent(0, SpeakableEvent.SPEAKABLE_CANCELLED);
               //re-issue synth.speak
               doneWithTopOfQueue();
            }
            queue.notifyAll();
         }
         // A pending phoneme lookup takes precedence; pause and resume flags wait for a later
         // pass.
         if (queue.phonemeRequest != null) {
            try {
               queue.phonemeAnswer = synth.phoneme(queue.phonemeRequest);
            } finally {
               // also when the engine throws, so the caller stops waiting
               queue.phonemeRequest = null;
               queue.notifyAll();
            }
         } else if (queue.pausing) {
            synth.audioPause();
            queue.pausing = false;
            // audioState changes before the event so the event's new state already shows PAUSED.
            audioState = Synthesizer.PAUSED;
            deliverEngineEvent(SynthesizerEvent.ENGINE_PAUSED, oldState);
            deliverSpeakableEvent(0, SpeakableEvent.SPEAKABLE_PAUSED);
            queue.notifyAll();
         } else if (queue.resuming) {
            synth.audioResume();
            queue.resuming = false;
            audioState = Synthesizer.RESUMED;
            deliverEngineEvent(SynthesizerEvent.ENGINE_RESUMED, oldState);
            deliverSpeakableEvent(0, SpeakableEvent.SPEAKABLE_RESUMED);
            queue.notifyAll();
         }
         // While paused no item starts, even with a non-empty queue; the deallocation step below
         // still runs.
         if (audioState == Synthesizer.PAUSED) {
            // that's it, we're paused.  Nothing more can happen until
            // we resume or cancel
            queue.notifyAll();
         } else if (queue.size() > 0 && !queue.speaking) {
   
            //update state
            IBMSynthesizerQueueItem qi = (IBMSynthesizerQueueItem) queue.elementAt(0);
            // With workaround set, the next item started leaves speaking false and clears the
            // flag, so the flag covers one item only.
            if (!queue.workaround) {
               queue.speaking = true;
            } else queue.workaround = false;
            // Resets the search point so wordPosition matches words from the start of the new
            // item's text.
            lastPosition = 0;
   
            //tell Speakable that we started this item
            deliverSpeakableEvent(0, SpeakableEvent.TOP_OF_QUEUE);

            //make the call
            try {
               synth.speak(qi.nat);
            } catch (Exception e) {
               dbg("speak threw exception");
               // Listeners hear the failure and the head is dropped, so the queue does not stall
               // on an item the engine refused.
               error(e);
               doneWithTopOfQueue();
            }
            queue.notifyAll();
         } else queue.notifyAll();
         // Deallocation ends here on the engine thread, after the reset that the cancelAll in
         // deallocate requested.
         if (allocateState == Synthesizer.DEALLOCATING_RESOURCES) {
            synth.deallocate();
            synth = null;
            allocateState = Synthesizer.DEALLOCATED;
            deliverEngineEvent(SynthesizerEvent.ENGINE_DEALLOCATED, oldState);
            queue.notifyAll();
         }
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

/**
 * Blocks until the synth thread answers, one caller at a time, so each gets its own answer.
 * Returns null if the wait, the engine or the conversion fails.
 */
public synchronized String phoneme(String text) {
   String answer = null;
   try {
      synchronized(queue) {
         while (queue.phonemeRequest != null) queue.wait();
         // Cleared first so a failed engine call, which leaves it null, yields null rather than an
         // earlier answer.
         queue.phonemeAnswer = null;
         queue.phonemeRequest = text;
         synth.requestServiceQueue();
         while (queue.phonemeRequest != null) queue.wait(); // cleared by the synth thread
         if (queue.phonemeAnswer != null)
            answer = converter.nat2ipa(queue.phonemeAnswer);
      }
   } catch (Exception e) {
      e.printStackTrace();
   }
   return answer;
}

/**
 * Example: pause then resume before serviceQueue runs, while resumed: pause sets pausing, resume
 * clears it and, as the state is already RESUMED, sets nothing, so no change happens.
 */
public void pause() {
   try {
      synchronized(queue) {
         queue.resuming =  false;
         if (!testEngineState(Synthesizer.PAUSED)) {
            queue.pausing = true;
            synth.requestServiceQueue();
         }
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

public void resume() {
   try {
      synchronized(queue) {
         queue.pausing =  false;
         if (!testEngineState(Synthesizer.RESUMED)) {
            queue.resuming = true;
            synth.requestServiceQueue();
         }
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

/**
 * Cancels only the head, and only later: serviceQueue resets the audio and removes the item. On an
 * empty queue the audio reset still happens.
 */
public void cancel() {
   try {
      synchronized (queue) {
         queue.resetting = true;
         synth.requestServiceQueue();
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

/**
 * Sources are compared by identity. The head goes through cancel() and is removed later; other
 * matches are removed at once. The ii-- rechecks the slot a removal shifts into, so for [X, Y, Z]
 * with Y and Z matching, both are removed.
 */
public void cancel(Object source) {
   synchronized (queue) {
      for (int ii=0; ii<queue.size(); ii++) {
         IBMSynthesizerQueueItem item = (IBMSynthesizerQueueItem)queue.elementAt(ii);
         if (item.getSource() == source) {
            if (ii == 0) {
               cancel();
            } else {
               deliverSpeakableEvent(item, SpeakableEvent.SPEAKABLE_CANCELLED);
               queue.removeElementAt(ii--);
            }
         }
      }
   }
}

/**
 * Clearing marks makes bookmarks of removed items do nothing. Items after the head are cancelled
 * from the back and cut off; the head stays for serviceQueue to cancel after resetting the audio.
 */
public void cancelAll() {
   try {
      synchronized(queue) {
         long oldState = getEngineState();
         marks.clear();
         if (queue.size() > 1) {
            for (int ii = queue.size()-1; ii>=1; ii--)
               deliverSpeakableEvent(ii, SpeakableEvent.SPEAKABLE_CANCELLED);
            queue.setSize(1);
         }
         queue.resetting = true;
         synth.requestServiceQueue();
         queue.notifyAll();
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

/**
 * From ALLOCATED this starts deallocation and cancels all items; serviceQueue completes it. From
 * DEALLOCATED it returns at once; during allocation it throws.
 */
public void deallocate() {
   dbg("IBMSynthesizer.deallocate");
   if (testEngineState(Engine.ALLOCATING_RESOURCES)) {
      throw new EngineStateError("deallocate called while allocating");
   } else synchronized (queue) {
      if (testEngineState(Engine.ALLOCATED)) {
         long oldState = getEngineState();
         allocateState = Synthesizer.DEALLOCATING_RESOURCES;
         deliverEngineEvent(SynthesizerEvent.ENGINE_DEALLOCATING_RESOURCES, oldState);
         queue.notifyAll();
         cancelAll();
      }
      try {
         waitEngineState(Synthesizer.DEALLOCATED);
      } catch (InterruptedException ie) {
         ie.printStackTrace();
         throw new RuntimeException(ie.getMessage());
      }
   }
}


public EngineProperties getEngineProperties() {
   // One converter serves as both the engine and synthesizer properties, so a change made through
   // either view is seen by the other.
   return converter;
}

public SynthesizerProperties getSynthesizerProperties() {
   return converter;
}

public void speak(Speakable paper, SpeakableListener target) throws JSMLException {
   try {
      // The converter's JSML error is rethrown as the checked JSMLException that the Synthesizer
      // interface declares.
      speak(paper, paper.getJSMLText(), false, target);
   } catch (JSML.IBMJSMLException ie) {
      throw new JSMLException(ie.getMessage());
   }
}

public void speak(String jsml, SpeakableListener target) throws JSMLException {
   try {
      speak(jsml, jsml, false, target);
   } catch (JSML.IBMJSMLException ie) {
      throw new JSMLException(ie.getMessage());
   }
}

public void speakPlainText(String text, SpeakableListener target) {
   speak(text, text, true, target);
}

public void speak(URL url, SpeakableListener target) throws IOException, JSMLException {
   InputStream in = null;
   try {
      in = url.openStream();
      // The stream is the item's source and its text is null, so wordPosition reports positions 0
      // for it; the stream is closed even when conversion fails.
      speak(in, null, false, target);
   } catch (JSML.IBMJSMLException ie) {
      throw new JSMLException(ie.getMessage());
   } finally {
      if (in != null) in.close();
   }
}

//the implementation
private void speak(Object source, String text, boolean isPlainText, SpeakableListener target) {
   // Conversion runs before the lock is taken; if it throws, nothing is queued.
   String r = converter.jsml2nat(source, text, isPlainText);
   IBMSynthesizerQueueItem qi = new IBMSynthesizerQueueItem(source, text, isPlainText, target, r);
   try {
      synchronized(queue) {
         long oldState = getEngineState();
         dbg("queueing " + qi);
         queue.addElement(qi);
         deliverEngineEvent(SynthesizerEvent.QUEUE_UPDATED, oldState, true);
         synth.requestServiceQueue();
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

long allocateState = Engine.DEALLOCATED;
/**
The audio state, either paused or resumed.  Starts resumed.
*/
long audioState = Synthesizer.RESUMED;

public long getEngineState() {
   // Example: allocated, not paused, two items queued gives ALLOCATED | RESUMED | QUEUE_NOT_EMPTY.
   return allocateState | audioState | 
          ((queue.size() == 0) ? Synthesizer.QUEUE_EMPTY : Synthesizer.QUEUE_NOT_EMPTY);
}
String hex(long v) {
   return Long.toString(v, 16);
}
/**
 * True only when every bit of state is set; for example, ALLOCATED | PAUSED is false while
 * resumed, and 0 is always true.
 */
public boolean testEngineState(long state) {
   if ((state & getEngineState()) != state) return false;
   return true;
}

/**
Returns immediately if all the given state bits are set, otherwise
blocks on the queue until they are.
*/
public void waitEngineState(long state) throws InterruptedException {
   synchronized(queue) {
      while (!testEngineState(state)) queue.wait();
   }
}

public AudioManager getAudioManager() {
   return this;
}

public void addAudioListener(AudioListener al) {
   //we do not call the listeners in our impl
}
public void removeAudioListener(AudioListener al) {
   //we do not call the listeners in our impl
}

public VocabManager getVocabManager() {
   return null; //there is no vocab manager
}

static void ni() {
   throw new RuntimeException("not implemented");
}
public void setSyncThread(Thread syncThread) {
   //ignored
}

// * * * * * * * * * * * * * * Callbacks interface * * * * * * * * * * * * * *

/* From the Callbacks interface */

Hashtable marks = new Hashtable();
int markNumber = 1;
/**
 * Mark numbers start at 1 and grow for the synthesizer's lifetime; the returned number is the key
 * bookmark looks up.
 */
int addMark(SpeakableEvent sse) {
   marks.put(new Integer(markNumber), sse);
   return markNumber++;
}

/**
 * Each mark fires at most once, as it is removed after lookup.
 */
public void bookmark(int mark) {
   // signal the event right now
   try {
      Integer im = new Integer(mark);
      SpeakableEvent sse = (SpeakableEvent) marks.get(im);
      // a mark that cancelAll or deallocate already cleared has nothing left to tell
      if (sse == null) return;
      marks.remove(im);
      // Goes to the head item's listener and the global listeners; an ENDED mark then retires the
      // head.
      deliverSpeakableEvent(sse);
      if (sse.getId() == SpeakableEvent.SPEAKABLE_ENDED) {
         doneWithTopOfQueue();
      }
   } catch (RemoteException e) {
      e.printStackTrace();
   }
}

int lastPosition;
/**
 * position indexes the head's native text; the word runs to the next space or backslash. Example:
 * nat "hello world", position 6 gives "world", then found in the original text from lastPosition.
 * The queue must be non-empty.
 */
public void wordPosition(int position) {
   IBMSynthesizerQueueItem qi = (IBMSynthesizerQueueItem) queue.elementAt(0);
   int end = position+1;
   while (end < qi.nat.length() && " \\".indexOf(qi.nat.charAt(end)) < 0) end++;
   String word = qi.nat.substring(position, end); //we want to fire an event on this
   int startPosition = 0;
   int endPosition = 0;
   String text = qi.getText();
   if (text != null) {
      startPosition = text.indexOf(word, lastPosition);
      endPosition = startPosition + word.length();
      // a word not found as written leaves the search where it was
      if (startPosition >= 0) lastPosition = endPosition;
   }
   SpeakableEvent sse = new SpeakableEvent(qi.getSource(), SpeakableEvent.WORD_STARTED, word, startPosition, endPosition);
   deliverSpeakableEvent(qi.getSpeakableListener(), sse);
}

public void error(Throwable t) {
   dbg("error(" + t + ")");
   // Listeners are cloned so one may add or remove listeners during delivery; each failure is
   // caught so the rest still hear the error.
   Vector listeners = (Vector) engineListeners.clone();
   int n = listeners.size();
   if (n > 0) {
      IBMEngineErrorEvent ibmee = new IBMEngineErrorEvent(this, EngineErrorEvent.ENGINE_ERROR, t, 0, 0);
      for (int ii=0; ii<n; ii++) {
         EngineListener el = (EngineListener) listeners.elementAt(ii);
         try {
            el.engineError(ibmee);
         } catch (Exception e) {
            e.printStackTrace();
         }
      } 
   }
}

// * * * * * * * * * * * * * * Event handling for SpeakableListener * * * * * * * * * * * * * *

Vector speakableListeners = new Vector();
public void addSpeakableListener(SpeakableListener listener) {
   speakableListeners.addElement(listener);
}
public void removeSpeakableListener(SpeakableListener listener) {
   speakableListeners.removeElement(listener);
}

private void deliverSpeakableEvent(int index, int type) {
   // An index past the end is ignored, so a head event on an empty queue is dropped.
   if (queue.size() > index) {
      IBMSynthesizerQueueItem item = (IBMSynthesizerQueueItem) queue.elementAt(index);
      deliverSpeakableEvent(item, type);
   }
}

private void deliverSpeakableEvent(IBMSynthesizerQueueItem qi, int type) {
   SpeakableEvent se = new SpeakableEvent(qi.getSource(), type, qi.getText(), 0);
   deliverSpeakableEvent(qi.getSpeakableListener(), se);
}

/** Generate an SpeakableEvent
  */
private void deliverSpeakableEvent(SpeakableEvent se) {
    if(queue.size()>0) {
        IBMSynthesizerQueueItem qi = (IBMSynthesizerQueueItem) queue.elementAt(0); //get the head of the local queue
        deliverSpeakableEvent(qi.getSpeakableListener(), se);
    }
}

/**
 * The item's own listener hears the event first, then each global listener; a null listener is
 * skipped.
 */
private void deliverSpeakableEvent(SpeakableListener target, SpeakableEvent se) {
   deliverSpeakableEventOnce(target, se);
   for (int ii=0; ii<speakableListeners.size(); ii++) {
      SpeakableListener listener = (SpeakableListener) speakableListeners.elementAt(ii);
      deliverSpeakableEventOnce(listener, se);
   }
}

private void deliverSpeakableEventOnce(SpeakableListener target, SpeakableEvent se) {
   if (target == null) return;
   int id = se.getId();

   // Ids not listed here are dropped.
   if (id == SpeakableEvent.SPEAKABLE_STARTED)
      target.speakableStarted(se);
   else if (id == SpeakableEvent.SPEAKABLE_CANCELLED)
      target.speakableCancelled(se);
   else if (id == SpeakableEvent.SPEAKABLE_ENDED)
      target.speakableEnded(se);
   else if (id == SpeakableEvent.MARKER_REACHED)
      target.markerReached(se);
   else if (id == SpeakableEvent.SPEAKABLE_PAUSED)
      target.speakablePaused(se);
   else if (id == SpeakableEvent.SPEAKABLE_RESUMED)
      target.speakableResumed(se);
   else if (id == SpeakableEvent.WORD_STARTED)
      target.wordStarted(se);
   else if (id == SpeakableEvent.TOP_OF_QUEUE)
      target.topOfQueue(se);
}

// * * * * * * * * Event Handling for EngineListener * * * * * * * * * * * *

/** List of engine listeners.
  * These events are sent to all engine listeners
  */
Vector engineListeners = new Vector();

/** Add a listener for Engine events.
  */
public void addEngineListener(EngineListener listener) {
   engineListeners.addElement(listener);
}

/** Remove a listener for Engine events.
  */
public void removeEngineListener(EngineListener listener) {
   engineListeners.removeElement(listener);
}

private void deliverEngineEvent(int type, long oldState) {
   deliverEngineEvent(type, oldState, false);
}

/** Generate an EngineEvent
  */
private void deliverEngineEvent(int type, long oldState, boolean changedTopOfQueue) {
    // Cloned so listener changes during delivery do not affect this pass; a listener that is not a
    // SynthesizerListener throws ClassCastException on queue events, which is ignored.
    Vector listeners = (Vector) engineListeners.clone();
    int n = listeners.size();
    if (n > 0) {
       long newState = getEngineState();
       SynthesizerEvent se = new SynthesizerEvent(this, type, changedTopOfQueue, oldState, newState);
       for (int ii=0; ii<n; ii++) {
          EngineListener el = (EngineListener) listeners.elementAt(ii);
          try {
             if (type == SynthesizerEvent.ENGINE_RESUMED) el.engineResumed(se);
             else if (type == SynthesizerEvent.ENGINE_PAUSED) el.enginePaused(se);
             else if (type == SynthesizerEvent.ENGINE_ALLOCATING_RESOURCES) 
                   el.engineAllocatingResources(se);
             else if (type == SynthesizerEvent.ENGINE_ALLOCATED) el.engineAllocated(se);
             else if (type == SynthesizerEvent.ENGINE_DEALLOCATING_RESOURCES) 
                   el.engineDeallocatingResources(se);
             else if (type == SynthesizerEvent.ENGINE_DEALLOCATED) el.engineDeallocated(se);
             else if (type == SynthesizerEvent.QUEUE_EMPTIED) ((SynthesizerListener) el).queueEmptied(se);
             else if (type == SynthesizerEvent.QUEUE_UPDATED) ((SynthesizerListener) el).queueUpdated(se);
          } catch (ClassCastException e) {
             //don't worry about this, the listener doesn't want SynthesizerEvents
          }
       } 
    }
}

static void dbg(String s) {
   if (dbgFlag) System.out.println(s);
}
static void dbgx(String s) {
   if (dbgFlag) System.out.print(s);
}
static boolean dbgFlag;
static {
   String prop = System.getProperty("com.ibm.speech.debug");
   if (prop == null)
      prop = System.getProperty("com.ibm.speech.synthesis.debug");
   // Either property enables debug output, whatever its value.
   dbgFlag = (prop != null);
}
}
