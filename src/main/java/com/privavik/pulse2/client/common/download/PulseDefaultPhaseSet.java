/*
 * Builds the ordered phase list that p2's engine runs for a plan and hands it to PhaseSet. The
 * list is an optional artifact check, then the given Collect or a default one, then p2's standard
 * unconfigure, uninstall, property, trust check, install and configure phases, then the caller's
 * extra phases. The check phase does no per-operand work; when it starts, it scans the agent's
 * download cache and the profile's cache folder once and prunes entries whose files are missing.
 */
package com.privavik.pulse2.client.common.download;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PhaseSet;
import org.eclipse.equinox.internal.p2.engine.phases.CheckTrust;
import org.eclipse.equinox.internal.p2.engine.phases.Collect;
import org.eclipse.equinox.internal.p2.engine.phases.Configure;
import org.eclipse.equinox.internal.p2.engine.phases.Install;
import org.eclipse.equinox.internal.p2.engine.phases.Property;
import org.eclipse.equinox.internal.p2.engine.phases.Unconfigure;
import org.eclipse.equinox.internal.p2.engine.phases.Uninstall;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IFileArtifactRepository;

/**
 * p2's default phases, followed by the extra phases given. With fullValidate, artifacts that the
 * local artifact repositories list but whose files are gone are dropped from them first, so that
 * Collect downloads them again.
 */
public class PulseDefaultPhaseSet extends PhaseSet {

	public PulseDefaultPhaseSet(Collect collect, boolean fullValidate, Phase[] extraPhases) {
		super(phases(collect, fullValidate, extraPhases));
	}

	private static Phase[] phases(Collect collect, boolean fullValidate, Phase[] extraPhases) {
		List<Phase> phases = new ArrayList<Phase>();
		if (fullValidate) {
			phases.add(new ValidateLocalArtifacts());
		}
		// A null collect falls back to a Collect of weight 100; the number given to each phase is
		// its progress weight.
		phases.add(collect != null ? collect : new Collect(100));
		phases.addAll(Arrays.asList(new Unconfigure(10), new Uninstall(50), new Property(1), new CheckTrust(10),
				new Install(50), new Configure(10)));
		// extraPhases must not be null, because Arrays.asList throws on a null array; an empty
		// array adds nothing.
		phases.addAll(Arrays.asList(extraPhases));
		return phases.toArray(new Phase[phases.size()]);
	}

	private static final class ValidateLocalArtifacts extends Phase {

		ValidateLocalArtifacts() {
			super("validateLocalArtifacts", 1);
		}

		/**
		 * Returning false for every operand means this phase has nothing to do per operand, so its
		 * work happens in initializePhase.
		 */
		@Override
		public boolean isApplicable(Operand operand) {
			return false;
		}

		@Override
		protected List<ProvisioningAction> getActions(Operand operand) {
			return null;
		}

		@Override
		protected IStatus initializePhase(IProgressMonitor monitor, IProfile profile, Map<String, Object> parameters) {
			// The engine passes the agent in the phase parameters under PARM_AGENT.
			IProvisioningAgent agent = (IProvisioningAgent) parameters.get(PARM_AGENT);
			IArtifactRepositoryManager manager = agent.getService(IArtifactRepositoryManager.class);
			// the agent's download cache and the profile's bundle pool
			URI[] locations = { URIUtil.append(agent.getService(IAgentLocation.class)
					.getDataArea("org.eclipse.equinox.p2.core"), "cache/"),
					new File(profile.getProperty(IProfile.PROP_CACHE)).toURI() };
			// Each location is handled on its own: one that fails to load with ProvisionException
			// is skipped, and the other is still checked.
			for (URI location : locations) {
				try {
					IFileArtifactRepository repository = manager.loadRepository(location, monitor)
							.getAdapter(IFileArtifactRepository.class);
					// Only a file-backed repository can report an artifact's file, so any other
					// kind is skipped.
					if (repository == null) {
						continue;
					}
					for (IArtifactDescriptor descriptor : repository.descriptorQueryable()
							.query(ArtifactDescriptorQuery.ALL_DESCRIPTORS, monitor)) {
						// A cache that still lists launcher.stub 1.0.0 after that file was deleted
						// loses the entry, so the artifact counts as absent again.
						if (!repository.getArtifactFile(descriptor).exists()) {
							repository.removeDescriptor(descriptor, monitor);
						}
					}
				} catch (ProvisionException e) {
					// nothing is kept there
				}
			}
			// Load failures and empty scans still give OK, so this phase reports no error status.
			return Status.OK_STATUS;
		}
	}
}
