/*
 * Creates one provisioning agent on first use and keeps it in a static field for the JVM's
 * lifetime. service looks a type up in that agent and falls back to the OSGi registry through this
 * bundle's context.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.IProvisioningAgentProvider;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.privavik.pulse2.client.common.PulseClientPaths;

/**
 * The client's p2 agent, whose data area is the client's configuration directory, and its
 * services.
 */
public class P2Provider {
	private static IProvisioningAgent agent;

	public static synchronized IProvisioningAgent getAgent() {
		// Because this check is synchronized, concurrent first calls create only one agent; if
		// creation fails, the field stays null and the next call tries again.
		if (agent == null) {
			try {
				agent = osgiService(IProvisioningAgentProvider.class)
						.createAgent(PulseClientPaths.getInstance().getConfigurationDirectory().toURI());
			} catch (ProvisionException e) {
				throw new IllegalStateException("Could not create the provisioning agent", e);
			}
		}
		return agent;
	}

	/** The agent's service of that type, else the OSGi service. */
	public static <T> T service(Class<T> type) {
		T service = getAgent().getService(type);
		return service != null ? service : osgiService(type);
	}

	private static <T> T osgiService(Class<T> type) {
		BundleContext context = FrameworkUtil.getBundle(P2Provider.class).getBundleContext();
		ServiceReference<T> reference = context.getServiceReference(type);
		// Null when nothing of that type is registered.
		return reference == null ? null : context.getService(reference);
	}
}
