/*
 * Static helpers that build p2's internal ProfileChangeRequest, read a ProvisioningPlan's
 * operands, point a plan at another profile by reflection, and ask the p2 Transport for a URI's
 * last-modified time.
 */
package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.equinox.internal.p2.director.ProfileChangeRequest;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.repository.Transport;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;

/**
 * Bridges to p2 internals.
 */
public class P2Accessor {

	public static IProfileChangeRequest IProfileChangeRequest_new(IProfile profile) {
		return new ProfileChangeRequest(profile);
	}

	public static Operand[] ProvisioningPlan_getOperands(ProvisioningPlan plan) {
		return plan.getOperands();
	}

	/** Points the plan at the profile. */
	public static void ProvisioningPlan_reparentToProfile(IProvisioningPlan plan, IProfile profile) {
		try {
			// This writes the plan's private profile field directly. The plan must be a
			// ProvisioningPlan; otherwise set throws IllegalArgumentException, which is not caught
			// here.
			Field field = ProvisioningPlan.class.getDeclaredField("profile");
			field.setAccessible(true);
			field.set(plan, profile);
		} catch (ReflectiveOperationException e) {
			// A missing field or refused access is rethrown unchecked, so callers handle no
			// checked exception.
			throw new IllegalStateException("Could not point the plan at " + profile, e);
		}
	}

	public static long RepositoryTransport_getLastModified(URI uri, IProgressMonitor monitor)
			throws CoreException, FileNotFoundException, AuthenticationFailedException {
		// The Transport is taken from the client agent's services first, then from the OSGi
		// registry.
		return P2Provider.service(Transport.class).getLastModified(uri, monitor);
	}
}
