/*
 * Abstract class whose start() and p() are native, from the ibmutil library loaded when the class
 * is initialized. main starts an anonymous subclass and sleeps 5000 ms before its last print.
 */
package com.ibm.speech.util;

public abstract class WinThread  {
	public native void start();
	public native void p();

    public static void main(String[] args) {
		WinThread t = new WinThread() {
			public void run() { p(); System.out.println("running"); }
		};

		System.out.println("start()...");
		t.start();
		System.out.println("...start()");

		try { Thread.sleep(5000); } catch (Exception ex) { ex.printStackTrace(); }
		System.out.println("main done");
	}

	static {
		System.loadLibrary("ibmutil");
	}
}
