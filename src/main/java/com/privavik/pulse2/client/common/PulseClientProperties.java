/*
 * Keeps one process-wide Properties table that every static accessor reaches through properties(),
 * which fills it from client.properties in the base directory on the first call. After that, reads
 * and setProperty work only in memory until persist writes the whole table back.
 */
package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.privavik.pulse2.common.util.SortedProperties;

/**
 * The client's properties, loaded from a file under the base directory on first use and written
 * back sorted by persist.
 */
public class PulseClientProperties {
	private static Properties properties;

	private static synchronized Properties properties() {
		if (properties == null) {
			properties = new SortedProperties();
			File file = getFile();
			// A missing file leaves the table empty; a read failure is logged as a warning and
			// whatever was loaded is kept, so callers never see the IOException.
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					properties.load(in);
				} catch (IOException e) {
					Logger.getLogger(PulseClientProperties.class.getName()).log(Level.WARNING,
							"Could not read " + file, e);
				}
			}
		}
		return properties;
	}

	private static File getFile() {
		return new File(PulseClientPaths.getInstance().getBaseDirectory(), "client.properties");
	}

	public static String getProperty(String key) {
		return properties().getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) {
		return properties().getProperty(key, defaultValue);
	}

	public static void setProperty(String key, String value) {
		properties().setProperty(key, value);
	}

	public static void clearProperty(String key) {
		properties().remove(key);
	}

	public static boolean containsKey(String key) {
		return properties().containsKey(key);
	}

	/**
	 * Creates the base directory if needed and overwrites the file with every key; a write failure
	 * is only logged, and the in-memory values stay as they were.
	 */
	public static synchronized void persist() {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties().store(out, null);
		} catch (IOException e) {
			Logger.getLogger(PulseClientProperties.class.getName()).log(Level.SEVERE,
					"Could not write " + file, e);
		}
	}
}
