package com.ibm.speech.util;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;

//-------------------------------------------------------------------------
// class AWTSync - synchronize on the AWT thread
//-------------------------------------------------------------------------
public class AWTSync extends Component 
{
	//-------------------------------------------------------------------------
	// RunnableEvent - a runnable event
	//-------------------------------------------------------------------------
	private static class RunnableEvent extends ComponentEvent {
		private AWTSync owner;
		Runnable runnable;
		Object done;

        RunnableEvent(AWTSync source, Runnable runnable) {
            super(source, COMPONENT_SHOWN);
			owner = source;
			this.done = new Object();
			this.runnable = runnable;
        }
	}

	//-------------------------------------------------------------------------
	// constructor: 
	//-------------------------------------------------------------------------
	public AWTSync() {
		// Enables every event mask so processEvent receives posted events without registered
		// listeners.
		enableEvents(-1);
	}

	//-------------------------------------------------------------------------
	// setSyncThread: set the thread whose runnables are run on the AWT thread
	//-------------------------------------------------------------------------
	public void setSyncThread(Thread syncThread) {
		this.syncThread = syncThread;
		dbg("syncThread is " + syncThread);
	}

	//-------------------------------------------------------------------------
	// run: run a runnable synchronously on the AWT thread
	//-------------------------------------------------------------------------
	public void run(Runnable runnable) {

		// Check if current thread is syncThread, then continue
		if (Thread.currentThread() != syncThread) {
			dbg("not syncing");
			runnable.run();
			return;
		}

		dbg("syncing");
		RunnableEvent e = new RunnableEvent(this, runnable);

		// The monitor is held before posting, so processEvent cannot notify until wait() has
		// released it and no wakeup is lost.
		synchronized (e.done) {
			queue.postEvent(e);

			// wait for the AWT thread to complete
			try {
				// Returns once processEvent has run the runnable on the AWT thread.
				e.done.wait();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//-------------------------------------------------------------------------
	// processEvent: on the AWT thread run the runnable and wake the waiter
	//-------------------------------------------------------------------------
	protected void processEvent(AWTEvent e) {
		// Assumes every event delivered here is a RunnableEvent posted by run().
		RunnableEvent re = (RunnableEvent)e;
		synchronized (re.done) {
			// Runs while holding done, so the waiting thread resumes only after the runnable
			// finishes, also when it throws.
			try {
				re.runnable.run();
			} finally {
				re.done.notify();
			}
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
	Thread syncThread;
	static boolean dbgFlag = System.getProperty("com.ibm.speech.debug") != null || 
			         System.getProperty("com.ibm.speech.recognition.debug") != null ||
			         System.getProperty("com.ibm.speech.synthesis.debug") != null;


	EventQueue queue = 
		Toolkit.getDefaultToolkit().getSystemEventQueue();
}
