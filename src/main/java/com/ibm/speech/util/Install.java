/*
 * Registers the engine-central classes for synthesis and recognition in speech.properties files.
 * main first updates the file under java.home/lib, creating it if needed. It then updates the
 * user.home file, but only if that file already exists. doOne loads any existing entries, sets the
 * two EngineCentral keys and writes the whole set back. Other entries are kept and earlier values
 * of the two keys are replaced.
 */
package com.ibm.speech.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

//-------------------------------------------------------------------------
// class Install: registers the IBM engines in speech.properties
//-------------------------------------------------------------------------
public class Install {

	static final String synthPkg = "com.ibm.speech.synthesis";
	static final String synthCentral = synthPkg + ".IBMEngineCentral";
	static final String synthServer = synthPkg + ".FactoryImpl";

	static final String recoPkg = "com.ibm.speech.recognition";
	static final String recoCentral = recoPkg + ".IBMEngineCentral";
	static final String recoServer = recoPkg + ".FactoryImpl";

	/**
	 * Keys end in ".EngineCentral", for example "com.ibm.speech.synthesis.EngineCentral" maps to
	 * "com.ibm.speech.synthesis.IBMEngineCentral".
	 */
	static final String synthKey = synthPkg + ".EngineCentral";
	static final String recoKey = recoPkg + ".EngineCentral";

	//-------------------------------------------------------------------------
	// doOne: register the engines in one property file
	//-------------------------------------------------------------------------
	private static void doOne(String fileName, boolean require) {

		File file = new File(fileName);
		// An optional file that is missing is skipped silently; a required one is created by the
		// write below.
		if (!file.exists() && !require)
			return;

		try {
			System.out.println("Registering IBM engines in " + file);

			// setup 
			Properties p = new Properties();

			// read what's already there
			if (file.exists()) {
				FileInputStream  fis = new FileInputStream(file);
				BufferedInputStream bis = new BufferedInputStream(fis);
				try {
					// Closing the buffered stream also closes the underlying FileInputStream.
					p.load(bis);
				} finally {
					bis.close();
				}
			}

			// add local key/value 
			p.put(synthKey, synthCentral);
			// put replaces any earlier values for these keys.
			p.put(recoKey, recoCentral);

			// write out what should be committed
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			// The null header means no custom comment line is written.
			p.save(bos, null);
			bos.close();
		} catch (IOException ex) {
			// Errors are printed only, so main still goes on to the second file.
			ex.printStackTrace();
		}
	}

	//-------------------------------------------------------------------------
	// main: 
	//-------------------------------------------------------------------------
    public static void main(String[] args) {
		String propFile = "speech.properties";
		String fs = File.separator;

		// Update the system speech property file
		doOne(System.getProperty("java.home") + fs + "lib" + fs + propFile, true);

		// Update the user speech property file if it exists
		doOne(System.getProperty("user.home") + fs + propFile, false);
	}
}
