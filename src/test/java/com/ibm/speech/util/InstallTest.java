/*
 * Runs Install.main against temporary java.home and user.home directories and reads back the
 * speech.properties files. The file under lib in java.home gets both the recognition and synthesis
 * EngineCentral entries. An existing user file keeps its other keys and gains the synthesis entry,
 * while a missing user file is not created.
 */
package com.ibm.speech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class InstallTest {
	static Properties load(File f) throws Exception {
		Properties p = new Properties();
		FileInputStream in = new FileInputStream(f);
		p.load(in);
		in.close();
		return p;
	}

	/** Install run with these as java.home and user.home */
	static void install(File javaHome, File userHome) {
		// The real values are restored in finally even when Install throws, since system
		// properties are shared by the whole JVM.
		String jh = System.getProperty("java.home"), uh = System.getProperty("user.home");
		System.setProperty("java.home", javaHome.getPath());
		System.setProperty("user.home", userHome.getPath());
		try {
			Install.main(new String[0]);
		} finally {
			System.setProperty("java.home", jh);
			System.setProperty("user.home", uh);
		}
	}

	@Test
	public void registersBothCentralsKeepingOtherKeys() throws Exception {
		File javaHome = Files.createTempDirectory("jhome").toFile();
		File userHome = Files.createTempDirectory("uhome").toFile();
		// lib must exist, as the expected system file is lib/speech.properties under java.home.
		new File(javaHome, "lib").mkdir();
		File user = new File(userHome, "speech.properties");
		Properties old = new Properties();
		old.put("other.EngineCentral", "x.Central");
		FileOutputStream out = new FileOutputStream(user);
		old.store(out, null);
		out.close();

		install(javaHome, userHome);

		Properties sys = load(new File(javaHome, "lib/speech.properties"));
		assertEquals("com.ibm.speech.recognition.IBMEngineCentral",
			sys.get("com.ibm.speech.recognition.EngineCentral"));
		assertEquals("com.ibm.speech.synthesis.IBMEngineCentral",
			sys.get("com.ibm.speech.synthesis.EngineCentral"));
		Properties usr = load(user);
		assertEquals("x.Central", usr.get("other.EngineCentral"));
		assertEquals("com.ibm.speech.synthesis.IBMEngineCentral",
			usr.get("com.ibm.speech.synthesis.EngineCentral"));
	}

	@Test
	public void leavesAMissingUserFileAlone() throws Exception {
		File javaHome = Files.createTempDirectory("jhome").toFile();
		File userHome = Files.createTempDirectory("uhome").toFile();
		new File(javaHome, "lib").mkdir();
		install(javaHome, userHome);
		assertFalse(new File(userHome, "speech.properties").exists());
	}
}
