/*
 * Checks that when the Runnable given to AWTSync.run throws, run still returns normally on the
 * sync thread, which then sets ran.
 */
package com.ibm.speech.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AWTSyncTest {
	volatile boolean ran;

	@Test
	public void theSyncThreadGoesOnWhenTheRunnableThrows() throws Exception {
		final AWTSync s = new AWTSync();
		Thread t = new Thread() {
			public void run() {
				s.run(new Runnable() {
					public void run() { throw new IllegalStateException("thrown on purpose"); }
				});
				ran = true;
			}
		};
		s.setSyncThread(t);
		t.start();
		t.join(5000);
		assertTrue(ran);
	}
}
