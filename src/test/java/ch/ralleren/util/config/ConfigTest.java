/*
 * Checks the precedence of configuration sources: a system property beats the properties file,
 * which beats the defaults given to LoadProperties. It also checks that the same system-property
 * override works for XML configuration. Each system property a test sets is cleared in finally, so
 * later tests see none of it.
 */
package ch.ralleren.util.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

public class ConfigTest {
	@Test
	public void systemPropertyOverFileOverDefault() throws Exception {
		File file = File.createTempFile("config", ".properties");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		// test.list has an empty item between x and y.
		out.write("test.a=file\ntest.b=file\ntest.list=x,,y\n");
		out.close();

		Properties defaults = new Properties();
		defaults.put("test.a", "default");
		defaults.put("test.b", "default");
		defaults.put("test.c", "default");
		defaults.put("test.n", "42");
		// Values in the file replace the defaults; test.c and test.n come only from the defaults.
		Properties loaded = new LoadProperties().load(file, defaults);

		System.setProperty("test.a", "system");
		try {
			// SystemPropertyConfig is consulted before the PropertiesConfig it wraps, so test.a
			// reads system.
			Config config = new SystemPropertyConfig(new PropertiesConfig(null, loaded));
			assertEquals("system", config.getString("test.a"));
			assertEquals("file", config.getString("test.b"));
			assertEquals("default", config.getString("test.c"));
			assertEquals(Integer.valueOf(42), config.getInteger("test.n"));
			// x,,y gives 2 entries because the empty item is dropped; the string 42 is read as the
			// Integer 42.
			assertEquals(2, config.getList("test.list").length);
			assertNull(config.getString("test.none"));
			assertEquals("fallback", config.getString("test.none", "fallback"));
			// A missing list gives an empty array, not null.
			assertEquals(0, config.getList("test.none").length);
		} finally {
			System.clearProperty("test.a");
		}
	}

	@Test
	public void xmlConfigFileWithSystemPropertyOverride() throws Exception {
		File file = File.createTempFile("config", ".xml");
		file.deleteOnExit();
		FileWriter out = new FileWriter(file);
		out.write("<config><server><port>9000</port><host>h1</host></server></config>");
		out.close();

		System.setProperty("server.host", "h2");
		try {
			Config.initXMLConfig(file.getPath());
			Config xml = Config.getConfig().getXMLConfig();
			// Nested elements become dotted keys, so server inside config with port inside it
			// reads as server.port.
			assertEquals(Integer.valueOf(9000), xml.getInteger("server.port"));
			// server.host is h1 in the file but h2 from the system property, and the property
			// wins.
			assertEquals("h2", xml.getString("server.host"));
		} finally {
			System.clearProperty("server.host");
		}
	}

	@Test(expected = ConfigException.class)
	public void missingXmlConfigFileIsReported() {
		// A path that cannot exist must raise ConfigException.
		Config.initXMLConfig("/nonexistent/config.xml");
	}
}
