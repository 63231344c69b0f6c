package com.ibm.speech.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;

//-------------------------------------------------------------------------
// class AWTSync1 - synchronize on the AWT thread
//-------------------------------------------------------------------------
public class AWTSync1 extends Component 
{
	//-------------------------------------------------------------------------
	// constructor: 
	//-------------------------------------------------------------------------
	public AWTSync1() {
		// Enables every event mask so processEvent receives the posted event without listeners.
		enableEvents(-1);
	}

	//-------------------------------------------------------------------------
	// setSyncThread: set the thread that is synchronized with the AWT thread
	//-------------------------------------------------------------------------
	public void setSyncThread(Thread syncThread) {
		this.syncThread = syncThread;
		dbg("syncThread is " + syncThread);
	}

	//-------------------------------------------------------------------------
	// sync: hold the AWT thread until the matching done()
	//-------------------------------------------------------------------------
	public void sync() {

		// Check if current thread is syncThread, then continue
		if (Thread.currentThread() != syncThread) {
			// Callers other than the sync thread get no blocking, matching the early return in
			// done().
			dbg("not syncing");
			return;
		}

		dbg("syncing");

		synchronized (lock) {

			// Grab the lock first
			// 1. post event
			// 2. wait for me to wake up
			// 3. wait again until processEvent in AWT thread posts lock

			if (count++ == 0) {
				queue.postEvent(event);
				try {
					// wait for the AWT thread to unlock
					lock.wait();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	// processEvent: on the AWT thread wake the sync thread and block
	//-------------------------------------------------------------------------
	protected void processEvent(AWTEvent e) {
		// Runs on the AWT thread: wakes the waiting sync thread, then parks the AWT thread until
		// done() drops count to zero.
		synchronized (lock) {

			// tell the sync thread to wakeup, now we can wait
			lock.notify();
			try {
				// and wait for it again in the final done
				lock.wait();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------
	// done: release the AWT thread when the last sync is done
	//-------------------------------------------------------------------------
	public void done() {
		// Other threads are ignored, mirroring sync(), so counts stay paired per sync thread.
		if (Thread.currentThread() != syncThread) 
			return;

		synchronized (lock) {
			// Only the last matching done() releases the AWT thread.
			if (--count == 0) 
				lock.notify();
		}
	}

	//-------------------------------------------------------------------------
	// dbg:
	//-------------------------------------------------------------------------
	static void dbg(String s) {
		if (dbgFlag)
			System.out.println(s);
	}

	//-------------------------------------------------------------------------
	// fields
	//-------------------------------------------------------------------------
	int count;
	Thread syncThread;
	Object lock = new Object();
	static boolean dbgFlag = System.getProperty("com.ibm.speech.debug") != null || 
			         System.getProperty("com.ibm.speech.recognition.debug") != null ||
			         System.getProperty("com.ibm.speech.synthesis.debug") != null;


	EventQueue queue = 
		Toolkit.getDefaultToolkit().getSystemEventQueue();

        /**
         * One event instance is reused for every outermost sync.
         */
        AWTEvent event = new ComponentEvent(this, ComponentEvent.COMPONENT_SHOWN);
}
