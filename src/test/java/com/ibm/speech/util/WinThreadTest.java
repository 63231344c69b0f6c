/*
 * Checks that WinThread.start runs the overridden run, including its call to p(), on a thread
 * other than the caller's within ten seconds.
 */
package com.ibm.speech.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WinThreadTest {
	volatile Thread ranOn;

	@Test
	public void startRunsRunOnANativeThread() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		WinThread t = new WinThread() {
			public void run() {
				ranOn = Thread.currentThread();
				p();
				done.countDown();
			}
		};
		t.start();
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), ranOn);
	}
}
