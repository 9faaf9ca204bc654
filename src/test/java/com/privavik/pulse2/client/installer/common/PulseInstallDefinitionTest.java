/*
 * Tests PulseInstallDefinition in this JVM against the shared static PulseClientProperties store,
 * whose base directory is a temporary folder set once for the class. Each test starts with the
 * server URL system property and the server keys removed, then reads client.properties back
 * through persisted() to see what was written.
 */
package com.privavik.pulse2.client.installer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.privavik.pulse2.client.common.PulseClientProperties;

class PulseInstallDefinitionTest {
	private static final String SERVER_URL = "com.privavik.pulse.common.server.url";

	@TempDir
	static Path base;

	@BeforeAll
	static void useTemporaryBaseDirectory() {
		// This must run before PulseClientProperties is first used, since that class loads its
		// file only once, from the base directory current at that moment.
		System.setProperty("com.privavik.pulse.client.basedir.location.override", base.toString());
	}

	@BeforeEach
	void clearServerSettings() {
		System.clearProperty(SERVER_URL);
		// Only these keys are cleared; timestamps and the handshake id stay in the shared store
		// across tests.
		for (String key : new String[] { SERVER_URL, "pulse.server.scheme", "pulse.server.host", "pulse.server.port",
				"com.privavik.pulse.common.server.fallback.url" }) {
			PulseClientProperties.clearProperty(key);
		}
	}

	private static URI initialize(String... args) throws Exception {
		PulseInstallDefinition def = new PulseInstallDefinition();
		assertTrue(def.initialize(args));
		return def.getPreferredPulseServerURI();
	}

	private static Properties persisted() throws Exception {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(base.resolve("client.properties"))) {
			properties.load(reader);
		}
		return properties;
	}

	@Test
	void serverUrlComesFromPropertyThenStoreThenSchemeHostPortThenDefault() throws Exception {
		assertEquals(URI.create("https://update.server.example:443"), initialize());
		// Cleared so that the separate scheme, host and port keys decide the URL.
		PulseClientProperties.clearProperty(SERVER_URL);
		PulseClientProperties.setProperty("pulse.server.scheme", "http");
		PulseClientProperties.setProperty("pulse.server.host", "parts.example");
		PulseClientProperties.setProperty("pulse.server.port", "8081");
		assertEquals(URI.create("http://parts.example:8081"), initialize());
		// A stored full URL takes precedence over the separate parts.
		PulseClientProperties.setProperty(SERVER_URL, "http://stored.example:9000");
		assertEquals(URI.create("http://stored.example:9000"), initialize());
		PulseClientProperties.setProperty(SERVER_URL, "http://localhost:9000");
		// A localhost URL gets /health-check appended; the repeated call checks that it is not
		// appended twice.
		assertEquals(URI.create("http://localhost:9000/health-check"), initialize());
		assertEquals(URI.create("http://localhost:9000/health-check"), initialize());
		System.setProperty(SERVER_URL, "http://system.example:9001");
		// The system property beats the stored URL and is written back to client.properties.
		assertEquals(URI.create("http://system.example:9001"), initialize());
		assertEquals("http://system.example:9001", persisted().getProperty(SERVER_URL));
	}

	@Test
	void enableServerArgumentOverridesAndHelpStillInitializes() throws Exception {
		System.setProperty(SERVER_URL, "http://system.example:9001");
		PrintStream err = System.err;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setErr(new PrintStream(usage, true));
		try {
			// The last --enable-server wins over the earlier upper-case one and over the system
			// property, and the host keeps its capitals. --help prints usage to stderr, yet
			// initialize still returns true.
			assertEquals(URI.create("http://Given.example:7000"),
					initialize("--help", "--ENABLE-SERVER=http://first.example", "--enable-server=http://Given.example:7000"));
		} finally {
			System.setErr(err);
		}
		assertTrue(usage.toString().contains("Usage:"));
		assertEquals("http://Given.example:7000", persisted().getProperty(SERVER_URL));
	}

	@Test
	void timestampsSurviveSaveAndReloadSkippingMalformedEntries() throws Exception {
		PulseInstallDefinition def = new PulseInstallDefinition();
		def.initialize(null);
		def.setTimestamp("http://a.example/repo", 42);
		def.save();
		// Each entry is stored as the timestamp, '^', then the URL, under url.timestamp.N.
		assertEquals("42^http://a.example/repo", persisted().getProperty("url.timestamp.0"));

		PulseClientProperties.setProperty("url.timestamp.0", "no separator");
		PulseClientProperties.setProperty("url.timestamp.1", "7^http://b.example/a^b");
		PulseClientProperties.setProperty("url.timestamp.2", "x^http://c.example");
		PulseInstallDefinition reloaded = new PulseInstallDefinition();
		reloaded.initialize(null);
		// The split is at the first '^', so the URL keeps its own '^'. A non-numeric timestamp
		// reads as 0, and a URL with no entry reads as -1.
		assertEquals(7, reloaded.getTimestamp("http://b.example/a^b"));
		assertEquals(0, reloaded.getTimestamp("http://c.example"));
		assertEquals(-1, reloaded.getTimestamp("http://a.example/repo"));
	}

	@Test
	void handshakeIdIsMadeOnceThenReused() throws Exception {
		PulseInstallDefinition def = new PulseInstallDefinition();
		String id = def.setupUniqueHandshakeID();
		// The second instance reads the id persisted by the first instead of making a new one.
		assertEquals(id, new PulseInstallDefinition().setupUniqueHandshakeID());
		assertEquals(id, persisted().getProperty("pulse.handshake.id"));
	}

	@Test
	void fallbackUsesPreferredHostOnPort80UnlessConfigured() throws Exception {
		PulseInstallDefinition def = new PulseInstallDefinition();
		def.initialize(new String[] { "--enable-server=https://main.example:8443/base" });
		// The fallback uses http on port 80 with path / on the preferred host, dropping 8443 and
		// /base; once the fallback key is set, that value is used as given.
		assertEquals(URI.create("http://main.example:80/"), def.getFallbackPulseServerURI());
		PulseClientProperties.setProperty("com.privavik.pulse.common.server.fallback.url", "http://other.example:81");
		assertEquals(URI.create("http://other.example:81"), def.getFallbackPulseServerURI());
	}
}
