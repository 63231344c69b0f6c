/*
 * Starts RMI servers. main installs an RMISecurityManager, then reads the first argument, "rs" by
 * default. For each 'r' or 's' it creates the recognition or synthesis FactoryImpl by reflection
 * and binds it in the registry under its class name.
 */
package com.ibm.speech.util;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;

public class Server {
	static void doServer(String s) {
		try {
			Class cc = Class.forName(s);
			Remote rem = (Remote)cc.newInstance();
			// rebind replaces any object already bound under the same name.
			Naming.rebind(s, rem);
			System.out.println("bound '" + s + "'");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    public static void main(String[] args) {
		System.setSecurityManager(new RMISecurityManager());

		// Each character is acted on in order, so "sr" binds synthesis first; other characters are
		// ignored.
		String what = args.length > 0 ? args[0] : "rs";

		for (int i = 0; i < what.length(); ++i) {

			if (what.charAt(i) == 'r')
				doServer("com.ibm.speech.recognition.FactoryImpl");

			if (what.charAt(i) == 's')
				doServer("com.ibm.speech.synthesis.FactoryImpl");
		}
	}
}
