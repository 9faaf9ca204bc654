/*
 * Runs the built installer end to end. Before each test it copies target/update-server into a
 * temporary folder, serves it with Python's http.server on a free loopback port, and then starts
 * the installer in a separate JVM whose base directory is inside that folder. Tests edit the
 * served install.properties between runs and check the files written, the newest p2 profile state,
 * client.properties and the console output.
 */
package com.privavik.pulse2.client.installer.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as the README does, against the stand-in update server.
 */
class InstallerIT {
	/**
	 * This path is resolved against the working directory, so the tests must run from the project
	 * root where target/ is; install() uses relative target/runtime paths for the same reason.
	 */
	private static final Path PROJECT = Paths.get("").toAbsolutePath();

	@TempDir
	Path dir;
	private Path served;
	private Path base;
	private Path launcher;
	private Process server;
	private int port;
	private boolean launcherFails;
	private String output;

	@BeforeEach
	void startServer() throws Exception {
		served = dir.resolve("served");
		try (Stream<Path> files = Files.walk(PROJECT.resolve("target/update-server"))) {
			// Files.walk yields the root first and each directory before its contents, so every
			// folder exists before a file is copied into it; the root relativizes to an empty path
			// and creates served itself.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, served.resolve(PROJECT.resolve("target/update-server").relativize(file).toString()));
			}
		}
		// Port 0 lets the OS pick a free loopback port; the socket is closed at once so the Python
		// server can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		// The copied instructions name port 8080; every ':8080' becomes the chosen port, for
		// example ':50123'.
		editInstructions(":8080", ":" + port);
		server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
				"--directory", served.toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("server.log").toFile()).start();
		// Tries to connect every 100 ms; the assertion fails on the 101st refused attempt, about
		// ten seconds after start.
		for (int i = 0;; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				assertTrue(i < 100, "the stand-in server did not start");
				Thread.sleep(100);
			}
		}
		base = dir.resolve("base");
		launcher = base.resolve("launcher");
	}

	@AfterEach
	void stopServer() {
		// The server is destroyed after each test, so edits never carry over to the next one.
		server.destroy();
	}

	private void editInstructions(String from, String to) throws IOException {
		Path instructions = served.resolve("pulse/download/install.properties");
		// A plain text replace of every match. http.server reads files from disk on each request,
		// so an edit made between two installs takes effect on the next run.
		Files.writeString(instructions, Files.readString(instructions).replace(from, to));
	}

	/**
	 * Extra properties go before -jar, so they become system properties of the installer JVM;
	 * -consoleLog puts its log into the captured output.
	 */
	private int install(String... properties) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcom.privavik.pulse.client.basedir.location.override=" + base));
		command.addAll(Arrays.asList(properties));
		command.addAll(Arrays.asList("-jar", "target/runtime/plugins/org.eclipse.equinox.launcher.jar", "-install",
				"target/runtime", "-configuration", "target/runtime/configuration", "-consoleLog",
				"--enable-server=http://127.0.0.1:" + port));
		Path log = Files.createTempFile(dir, "install", ".log");
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
		if (launcherFails) {
			builder.environment().put("LAUNCHER_STUB_FAIL", "1");
		}
		Process process = builder.start();
		// A run still going after three minutes fails the test instead of hanging it.
		assertTrue(process.waitFor(3, TimeUnit.MINUTES), "the installer did not finish");
		output = Files.readString(log);
		return process.exitValue();
	}

	private void assertInstalled() throws Exception {
		assertEquals(0, install(), output);
	}

	private String read(String file) throws IOException {
		return Files.readString(launcher.resolve(file));
	}

	private Properties properties(Path file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			properties.load(reader);
		}
		return properties;
	}

	/** The newest state of the installed profile. */
	private String profile() throws IOException {
		Path profiles = base.resolve("configuration/org.eclipse.equinox.p2.engine/profileRegistry/LauncherProfile.profile");
		try (Stream<Path> files = Files.list(profiles)) {
			// Sorts the state files by name and keeps the last one; get() throws if the profile
			// folder holds none.
			Path newest = files.sorted().reduce((a, b) -> b).get();
			try (InputStream in = new GZIPInputStream(Files.newInputStream(newest))) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}

	@Test
	void installsThePinnedVersionAndLaunchesIt() throws Exception {
		// One install checks that only the pinned 1.0.0 is installed, and checks the paths in
		// config.ini and launcher.ini, the first install log, the launch arguments and the stored
		// timestamp.
		assertInstalled();
		assertTrue(Files.isExecutable(launcher.resolve("launcher")));
		assertTrue(profile().contains("<unit id='launcher.stub' version='1.0.0'>"));
		assertFalse(profile().contains("<unit id='launcher.stub' version='1.1.0'>"));
		assertFalse(Files.exists(launcher.resolve("1.1.0")));

		Properties config = properties(launcher.resolve("configuration/config.ini"));
		assertEquals(launcher.resolve("workspace").toFile().toURI().toString(), config.getProperty("osgi.instance.area"));
		assertEquals(base.resolve("configuration").toFile().toURI().toString(), config.getProperty("eclipse.p2.data.area"));
		assertEquals(base.toString(), config.getProperty("com.privavik.pulse.client.basedir.location.override"));
		assertTrue(read("launcher.ini").contains("-configuration\n" + launcher.resolve("configuration") + "\n-vmargs\n"));
		assertTrue(Files.readString(base.resolve("logs/install-0.log")).contains("IU Event [Pre] [Install launcher.stub 1.0.0]"));

		List<String> args = Arrays.asList(read("launcher.args").split("\n"));
		assertEquals("-nl", args.get(0));
		assertTrue(args.containsAll(Arrays.asList("-noPulseUpdate", "-vmargs", "-Dstub.channel=stable",
				"-Dcom.privavik.pulse.client.bypass.launch.prompt=true", "-Xmx256m")));
		assertTrue(args.indexOf("-noPulseUpdate") < args.indexOf("-vmargs"));
		assertFalse(Files.exists(launcher.resolve("configuration/.alive")));

		Properties client = properties(base.resolve("client.properties"));
		assertEquals("launcher", client.getProperty("com.privavik.pulse.installer.definition.launcher.name"));
		assertTrue(client.getProperty("url.timestamp.0").matches("[1-9][0-9]*\\^http://127.0.0.1:" + port + "/repository"));
	}

	@Test
	void findsThePinnedVersionInALaterRepositoryBesideHigherOnes() throws Exception {
		// Copies the metadata into /newer with 1.1.x renamed 3.0.x and 1.0.x renamed 2.0.x, lists
		// it as a second repository and pins 2.0.0. The pinned unit must then be chosen even
		// though a higher 3.0.0 sits beside it.
		Files.createDirectory(served.resolve("newer"));
		Files.writeString(served.resolve("newer/content.xml"), Files.readString(served.resolve("repository/content.xml"))
				.replaceAll("(<unit id|name)='launcher.stub' version='1.1", "$1='launcher.stub' version='3.0")
				.replaceAll("(<unit id|name)='launcher.stub' version='1.0", "$1='launcher.stub' version='2.0"));
		editInstructions("metadata.repositories.count=1", "metadata.repositories.count=2\n"
				+ "com.privavik.pulse.installer.definition.metadata.repositories.1=http://127.0.0.1:" + port + "/newer");
		editInstructions("launcher.stub:1.0.0", "launcher.stub:2.0.0");
		assertInstalled();
		assertTrue(profile().contains("<unit id='launcher.stub' version='2.0.0'>"), profile());
	}

	@Test
	void updatesToANewPinThroughTheDelta() throws Exception {
		assertInstalled();
		editInstructions("launcher.stub:1.0.0", "launcher.stub:1.1.0");
		// Deleting launcher.args shows that the second run launched again; the profile must then
		// hold 1.1.0 and no longer 1.0.0.
		Files.delete(launcher.resolve("launcher.args"));
		assertInstalled();
		assertTrue(output.contains("null --> [R]launcher.stub 1.1.0"), output);
		assertTrue(Files.isDirectory(launcher.resolve("1.1.0")));
		assertTrue(profile().contains("<unit id='launcher.stub' version='1.1.0'>"));
		assertFalse(profile().contains("<unit id='launcher.stub' version='1.0.0'>"));
		assertTrue(Files.exists(launcher.resolve("launcher.args")));
	}

	@Test
	void secondRunAsksForItsProductAndReinstallsNothing() throws Exception {
		// Adds a branding product line. The second run must leave launcher.ini untouched and write
		// no install-1.log, yet it must relaunch and send the product as installerid when fetching
		// the instructions.
		editInstructions("stub.channel=stable", "stub.channel=stable\ncom.privavik.pulse.client.branding.product=acme");
		assertInstalled();
		long installed = Files.getLastModifiedTime(launcher.resolve("launcher.ini")).toMillis();
		Files.delete(launcher.resolve("launcher.args"));
		assertInstalled();
		assertEquals(installed, Files.getLastModifiedTime(launcher.resolve("launcher.ini")).toMillis());
		assertFalse(Files.exists(base.resolve("logs/install-1.log")));
		assertTrue(Files.exists(launcher.resolve("launcher.args")));
		assertTrue(Files.readString(dir.resolve("server.log")).contains("/pulse/download/install.properties?installerid=acme"));
	}

	@Test
	void failedLaunchLeavesARepairThatReinstallsAndDownloadsAgain() throws Exception {
		assertInstalled();
		launcherFails = true;
		// With the failing launch, the exit code is nonzero and a .repair marker is left in the
		// launcher configuration.
		assertNotEquals(0, install());
		assertTrue(Files.exists(launcher.resolve("configuration/.repair")));

		Path cached = base.resolve("configuration/org.eclipse.equinox.p2.core/cache/binary/launcher.stub_1.0.0");
		// Deleting the cached file while the cache still lists it checks that the repair run
		// downloads it again and clears the marker.
		Files.delete(cached);
		launcherFails = false;
		assertInstalled();
		assertTrue(Files.exists(cached));
		assertFalse(Files.exists(launcher.resolve("configuration/.repair")));
		assertTrue(read("launcher.ini").contains("-configuration"));
	}

	@Test
	void copiesAndUsesTheBundledJre() throws Exception {
		// The property goes to the installer JVM; the launch arguments must then start with -vm
		// and the copied jre/bin folder.
		assertEquals(0, install("-Dcom.privavik.pulse.instaler.use.bundled.jre=true"), output);
		assertTrue(Files.isRegularFile(launcher.resolve("jre/bin/java")));
		assertTrue(read("launcher.args").startsWith("-vm\n" + launcher.resolve("jre/bin") + "\n-nl\n"));
	}

	@Test
	void failsWithoutInstructions() throws Exception {
		Files.delete(served.resolve("pulse/download/install.properties"));
		// Missing instructions must give a nonzero exit code and name the URL that was tried.
		assertNotEquals(0, install());
		assertTrue(output.contains("Unable to find instructions at http://127.0.0.1:" + port
				+ "/pulse/download/install.properties"), output);
	}

	@Test
	void skipsARepositoryThatCannotBeLoaded() throws Exception {
		// A second metadata repository at an unserved path must only be logged as unloadable; the
		// install still succeeds from the first repository.
		editInstructions("metadata.repositories.count=1", "metadata.repositories.count=2\n"
				+ "com.privavik.pulse.installer.definition.metadata.repositories.1=http://127.0.0.1:" + port + "/missing");
		assertInstalled();
		assertTrue(output.contains("Repository could not be loaded [http://127.0.0.1:" + port + "/missing]"), output);
		assertTrue(profile().contains("<unit id='launcher.stub' version='1.0.0'>"));
	}
}
