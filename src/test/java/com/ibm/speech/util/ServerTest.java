/*
 * Starts Server in a child JVM with the rs argument and waits for two output lines beginning
 * "bound '". It then checks that both factory names are listed in the RMI registry on the default
 * port.
 */
package com.ibm.speech.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;
import java.util.Arrays;

import org.junit.Test;

public class ServerTest {
	@Test(timeout = 30000)
	public void serverBindsBothFactoriesInTheRegistry() throws Exception {
		Registry registry;
		try {
			// Creates a registry on the default port in this JVM unless the port is already taken.
			registry = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
		} catch (ExportException e) {
			registry = LocateRegistry.getRegistry();	// one started by hand (README) is there
		}
		// The child's class path is the compiled classes plus the dependency list read from
		// target/classpath.txt.
		String cp = "target/classes" + File.pathSeparator
			+ new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
			"-Djava.security.policy=src/main/resources/server.policy",
			"-Djava.rmi.server.hostname=localhost", "com.ibm.speech.util.Server", "rs")
			.redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int bound = 0;
			for (String line; bound < 2 && (line = out.readLine()) != null; )
				if (line.startsWith("bound '"))
					bound++;
			assertEquals(2, bound);
			assertTrue(Arrays.asList(registry.list()).containsAll(Arrays.asList(
				"com.ibm.speech.recognition.FactoryImpl", "com.ibm.speech.synthesis.FactoryImpl")));
		} finally {
			p.destroy();
		}
	}
}
