/*
 * Checks that after sync calls on the sync thread, AWTSync1 holds back the AWT event thread until
 * done has been called as often as sync. It also checks that sync on any other thread holds
 * nothing back.
 */
package com.ibm.speech.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;

import org.junit.Test;

public class AWTSync1Test {
	volatile boolean ran;

	@Test
	public void syncHoldsTheAWTThreadUntilTheLastDone() throws Exception {
		AWTSync1 s = new AWTSync1();
		s.setSyncThread(Thread.currentThread());
		s.sync();
		s.sync();
		EventQueue.invokeLater(new Runnable() {
			public void run() { ran = true; }
		});
		Thread.sleep(300);
		assertFalse(ran);
		s.done();
		Thread.sleep(300);
		assertFalse(ran);
		s.done();
		// Polls for up to five seconds.
		for (int i = 0; i < 50 && !ran; i++)
			Thread.sleep(100);
		assertTrue(ran);
	}

	@Test
	public void otherThreadsDoNotHoldIt() throws Exception {
		AWTSync1 s = new AWTSync1();
		s.setSyncThread(new Thread());
		s.sync();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() { ran = true; }
		});
		assertTrue(ran);
	}
}
