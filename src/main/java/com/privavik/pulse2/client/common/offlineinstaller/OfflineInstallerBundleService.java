package com.privavik.pulse2.client.common.offlineinstaller;

import java.io.File;

import com.privavik.pulse2.client.common.PulseClientPaths;

/**
 * The offline install bundle: enabled when its path is set as a system property.
 */
public class OfflineInstallerBundleService {
	public static final String BUNDLE_PATH = "com.privavik.pulse.client.offline.installer.bundle.path";

	private static final OfflineInstallerBundleService INSTANCE = new OfflineInstallerBundleService();

	public static OfflineInstallerBundleService getInstance() {
		return INSTANCE;
	}

	public boolean isEnabled() {
		// Only the system property counts; the client properties are not consulted.
		return System.getProperty(BUNDLE_PATH) != null;
	}

	/** The set path, else the folder under the cache where a new bundle goes. */
	public File getOfflineBundleLocation() {
		String path = System.getProperty(BUNDLE_PATH);
		// Never null: a location is returned even when isEnabled is false.
		return path != null ? new File(path) : new File(PulseClientPaths.getInstance().getCacheBaseDirectory(), "offline");
	}
}
