/*
 * Runs the install steps through one InstallHandler in a fixed order, with a progress monitor that
 * reports nowhere. It maps the outcome to the application's exit code.
 */
package com.privavik.pulse2.client.installer.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Installs the software that the server's instructions name, then launches it and waits for it
 * to come alive.
 */
public class InstallerApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		PulseInstallDefinition def = new PulseInstallDefinition();
		// When initialize returns false, the application exits with EXIT_OK and does not touch the
		// install.
		if (!def.initialize((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS))) {
			return EXIT_OK;
		}
		InstallHandler handler = new InstallHandler(def);
		SubMonitor monitor = SubMonitor.convert(null);
		try {
			handler.loadInstructions(monitor);
			handler.repairIfNeeded(monitor, false);
			handler.registerRepositories(monitor);
			handler.checkUpdateSites(monitor);
			handler.resolvePlan(false, monitor, false);
			handler.downloadAndInstall(monitor);
			// Timestamps are saved only after download and install succeed, because any exception
			// skips every later step.
			handler.saveNewTimestamps();
			handler.copyJRE(monitor);
			handler.clearAliveMarker();
			handler.launchSoftware(false, monitor);
			if (handler.waitForAliveMarker()) {
				return EXIT_OK;
			}
		} catch (Exception e) {
			Logger.getLogger(InstallerApplication.class.getName()).log(Level.SEVERE, e.getMessage(), e);
		}
		// Exit code 1 covers both a logged exception and waitForAliveMarker returning false.
		return Integer.valueOf(1);
	}

	public void stop() {
	}
}
