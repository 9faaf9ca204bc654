package com.privavik.pulse2.client.common;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * The client's folders, all under one base directory.
 */
public class PulseClientPaths {
	public static final String BASE_DIRECTORY_OVERRIDE = "com.privavik.pulse.client.basedir.location.override";
	public static final String SHARED_CACHE_LOCATION = "com.privavik.pulse.client.shared.cache.location";
	/** The system properties read here, which the launched program is handed as well. */
	public static final String[] CLIENT_PATH_PROPERTIES = { BASE_DIRECTORY_OVERRIDE, SHARED_CACHE_LOCATION };

	private static final PulseClientPaths INSTANCE = new PulseClientPaths();

	public static PulseClientPaths getInstance() {
		return INSTANCE;
	}

	/**
	 * The property is read on every call, so setting it later moves every path below.
	 */
	public File getBaseDirectory() {
		String override = System.getProperty(BASE_DIRECTORY_OVERRIDE);
		if (override != null) {
			// A relative override is resolved against the working directory at call time.
			return new File(override).getAbsoluteFile();
		}
		// With no override, the base is .pulse2 under the user's home.
		return new File(System.getProperty("user.home"), ".pulse2");
	}

	/** The p2 data area. */
	public File getConfigurationDirectory() {
		return new File(getBaseDirectory(), "configuration");
	}

	public File getLauncherBaseDirectory() {
		return new File(getBaseDirectory(), "launcher");
	}

	/** On Mac the profile folder inside the application bundle, when it exists. */
	public File getActualLauncherBaseDirectory() {
		// Built from the launcher path plus ".app"; for example, base/launcher becomes
		// base/launcher.app/Contents/Profile.
		File profileFolder = new File(getLauncherBaseDirectory().getAbsolutePath() + ".app/Contents/Profile");
		if (Platform.OS_MACOSX.equals(Platform.getOS()) && profileFolder.exists()) {
			return profileFolder;
		}
		return getLauncherBaseDirectory();
	}

	public File getCacheBaseDirectory() {
		return new File(getBaseDirectory(), "cache");
	}

	public File getSharedCacheDirectory() {
		String location = System.getProperty(SHARED_CACHE_LOCATION);
		// Returns null when the property is unset. Unlike the base directory, this path is not
		// made absolute.
		return location == null ? null : new File(location);
	}

	public File getLogsDirectory() {
		return new File(getBaseDirectory(), "logs");
	}
}
