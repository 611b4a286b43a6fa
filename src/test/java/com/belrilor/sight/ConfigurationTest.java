/*
 * Tests Configuration, which reads key values from system.conf on the class path and writes them
 * back with saveFile. A new Configuration rereads the file, and keys not set keep their values.
 */
package com.belrilor.sight;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void valuesAreReadFromAndSavedToSystemConf() throws Exception {
		Configuration config = new Configuration();
		assertEquals("127.0.0.1", config.getValue("search_address"));
		Path file = Paths.get(Thread.currentThread().getContextClassLoader().getResource("system.conf").toURI());
		// saveFile rewrites that file itself, so its bytes are kept here and restored in finally.
		byte[] original = Files.readAllBytes(file);
		try {
			config.setValue("language", "en");
			config.saveFile();
			Configuration read = new Configuration();
			assertEquals("en", read.getValue("language"));
			assertEquals("127.0.0.1", read.getValue("search_address"));
		} finally {
			Files.write(file, original);
		}
	}
}
