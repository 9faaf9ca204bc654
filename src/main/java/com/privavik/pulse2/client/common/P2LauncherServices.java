package com.privavik.pulse2.client.common;

import java.io.File;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Locates the installed launcher's files.
 */
public class P2LauncherServices {
	private static final P2LauncherServices DEFAULT = new P2LauncherServices();

	public static P2LauncherServices getDefault() {
		return DEFAULT;
	}

	/** The launcher ini in the profile's install folder. */
	public File getLauncherConfigurationFile(IProfile profile) {
		// The ini is named after the launcher name in the client properties; if that is unset,
		// Java's string concatenation makes the name "null.ini".
		return new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), PulseClientProperties
				.getProperty("com.privavik.pulse.installer.definition.launcher.name") + ".ini");
	}
}
