/*
 * Reads install instructions from a server into the client properties, loads the metadata and
 * artifact repositories they name, resolves a p2 provisioning plan, performs it, and then starts
 * the installed launcher as a separate process. The public steps share instance state and must run
 * in order. registerRepositories fills the repository arrays that findIU and
 * createProvisioningContext read. resolvePlan sets plan, profile and context for
 * downloadAndInstall. launchSoftware sets the process that waitForAliveMarker polls. Repository
 * timestamp checks, profile repair and the marker files used to detect a successful launch are
 * separate steps driven from outside.
 */
package com.privavik.pulse2.client.installer.common;

import com.privavik.pulse.client.common.fileutil.IProcessSpawn;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.p2.artifact.repository.ArtifactRepositoryManager;
import org.eclipse.equinox.internal.p2.engine.BeginOperationEvent;
import org.eclipse.equinox.internal.p2.engine.CommitOperationEvent;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitEvent;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.ProfileEvent;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationArtifactRepositoryFactory;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;
import org.eclipse.equinox.internal.provisional.p2.repository.RepositoryEvent;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.engine.spi.Touchpoint;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.Collector;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.environment.EnvironmentInfo;

/**
 * Resolves, installs and launches the software described by an install
 * definition.
 */
public class InstallHandler {
	/**
	 * Set to "true" on every profile made by createProfile; scratch profiles from
	 * createTemporaryProfile set "pulse.profile" instead.
	 */
	public static final String PULSE_INSTALL_PROFILE_PROPERTY = "pulse.install.profile";
	public static final String BRANDING_FOLDER = "com.privavik.pulse2.client.installer.ui/isv";
	
	/**
	 * Resolved against the actual launcher base directory in getBrandingProductFolder, with the
	 * product name appended as a last path segment.
	 */
	private static final String BRANDING_ROOT_FOLDER = "configuration/"
			+ BRANDING_FOLDER;
	/**
	 * MessageFormat pattern for a JVM system-property argument, for example
	 * format(VM_PROPERTY_FORMAT, "a.b", "true") gives "-Da.b=true".
	 */
	private static final String VM_PROPERTY_FORMAT = "-D{0}={1}";
	private static final String OSGI_INSTANCE_AREA_PROPERTY = "osgi.instance.area";
	/**
	 * Used when the branding system property is absent or set to an empty string.
	 */
	public static final String DEFAULT_BRANDING_PRODUCT = "com.privavik.pulse2.client.installer.ui.application";
	private static final String JRE_FOLDER = "jre";
	/**
	 * Passed after -vm when the bundled JRE is used, resolved under the launcher base directory.
	 */
	private static final String JRE_BIN_FOLDER = JRE_FOLDER + "/bin";
	/**
	 * config.ini key that updateConfigINI points at the client configuration directory.
	 */
	private static final String P2_DATA_AREA = "eclipse.p2.data.area";
	/**
	 * Logger that createLoggingListener attaches a rotating file handler to; downloadAndInstall
	 * strips and closes its handlers after each run.
	 */
	private static final String PROVISIONING_LOGGER = "com.privavik.pulse2.client.installer.common.provisioning";

	private Logger logger = Logger.getLogger(InstallHandler.class.getName());
	private final PulseInstallDefinition def;
	/**
	 * Holds only the repositories that loaded; stays null until registerRepositories runs, and
	 * findIU iterates it without a check.
	 */
	private IMetadataRepository[] metadataRepositories;
	/**
	 * Same locations as metadataRepositories, in load order, and used to scope the provisioning
	 * context.
	 */
	private URI[] metadataRepositoryURIs;
	/**
	 * Set by resolvePlan and executed by downloadAndInstall.
	 */
	private IProvisioningPlan plan;
	private IProfile profile;
	private ProvisioningContext context;
	/**
	 * Repository location to the newer remote timestamp found by checkUpdateSites;
	 * saveNewTimestamps copies these into the definition.
	 */
	private Map<String, Long> newTimestamps = new HashMap<String, Long>();
	private String brandingProduct;
	private String associatedBlueprint;

	/**
	 * Loaded artifact locations, plus the installer's own install area when no launcher UI bundle
	 * is present.
	 */
	private URI[] artifactRepositoryURIs;

	/**
	 * Created lazily by createTemporaryProfile; its "cache" subfolder is the artifact cache for
	 * scratch profiles.
	 */
	private File workDirectory;

	/**
	 * Set by launchSoftware; waitForAliveMarker reads its exit value.
	 */
	private IProcessSpawn process;
	/**
	 * Becomes true after a forced repair and is handed to the phase set in downloadAndInstall.
	 */
	private boolean fullValidate = false;

	/**
	 * getProperty is given a non-null default, so brandingProduct is never null and launchSoftware
	 * always forwards it. associatedBlueprint stays null when its property is unset and is then
	 * not forwarded.
	 */
	public InstallHandler(PulseInstallDefinition def) {
		this.def = def;
		brandingProduct = System.getProperty(
				"com.privavik.pulse.client.branding.product",
				DEFAULT_BRANDING_PRODUCT);
		if (brandingProduct.length() == 0) {
			brandingProduct = DEFAULT_BRANDING_PRODUCT;
		}
		associatedBlueprint = System
				.getProperty("com.privavik.pulse.installer.associated.blueprint");
	}

	public PulseInstallDefinition getDefinition() {
		return def;
	}

	/**
	 * Fetches install.properties from the preferred server and copies every entry into
	 * PulseClientProperties, overwriting existing keys, then persists them. A missing file becomes
	 * a CoreException; other I/O errors propagate as they are. Every normal return yields false.
	 */
	public boolean loadInstructions(SubMonitor monitor) throws Exception {
		URI uri = def.getPreferredPulseServerURI();
		String product = PulseClientProperties.getProperty(
				"com.privavik.pulse.client.branding.product", null);

		URI path;
		// With a branding product "x" the query becomes "installerid=x"; without one only the path
		// is replaced.
		if (product != null && product.length() > 0) {
			path = PulseURIUtil.replacePathAndQuery(uri,
					"/pulse/download/install.properties",
					"installerid=" + product);
		} else {
			path = PulseURIUtil.replacePath(uri,
					"/pulse/download/install.properties");
		}

		try {
			Properties props = new Properties();
			InputStream in = CommunicationsServices.getContents(path, null,
					monitor);
			try {
				props.load(in);
			} finally {
				in.close();
			}

			for (Iterator i = props.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				PulseClientProperties.setProperty(key,
						props.getProperty(key));
			}
			// Persisted once, after all keys are copied.
			PulseClientProperties.persist();
		} catch (FileNotFoundException e) {
			throw new CoreException(
					new Status(
							Status.ERROR,
							"com.privavik.pulse2.client.installer.common",
							"Unable to find instructions at " + URIUtil.toUnencodedString(path)));
		}
		return false;
	}

	/**
	 * Reads the repository lists through args, so each list needs a ".count" property and numbered
	 * entries. Progress gets one unit per location. A location that fails to load is logged and
	 * left out, so the stored arrays hold only reachable repositories, in definition order.
	 */
	public void registerRepositories(SubMonitor monitor) throws Exception {
		IMetadataRepositoryManager mgr = P2Provider
				.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager amgr = P2Provider
				.service(IArtifactRepositoryManager.class);
		String[] metadataRepositories = args("com.privavik.pulse.installer.definition.metadata.repositories");
		String[] artifactRepositories = args("com.privavik.pulse.installer.definition.artifact.repositories");

		monitor.beginTask("register", metadataRepositories.length
				+ artifactRepositories.length);
		List<IMetadataRepository> list = new ArrayList<IMetadataRepository>();
		List<URI> allRepos = new ArrayList<URI>();
		for (String location : metadataRepositories) {
			// Locations are normalized before loading, so the stored URIs may differ in form from
			// the definition strings.
			URI uri = PulseURIUtil.normalize(URIUtil.fromString(location));
			try {
				IMetadataRepository repository = mgr.loadRepository(uri,
						monitor.newChild(1));
				list.add(repository);
				// Added to the manager only after a successful load.
				mgr.addRepository(uri);
				allRepos.add(uri);
			} catch (ProvisionException e) {
				logger.log(Level.SEVERE,
						"Repository could not be loaded [{0}]", location);
			}
		}
		metadataRepositoryURIs = allRepos.toArray(new URI[allRepos.size()]);
		this.metadataRepositories = list.toArray(new IMetadataRepository[list
				.size()]);

		// The URI list is reused for artifact repositories; the metadata URIs were already copied
		// into the array above.
		allRepos = new ArrayList<URI>();

		for (String location : artifactRepositories) {
			URI uri = PulseURIUtil.normalize(URIUtil.fromString(location));
			try {
				amgr.loadRepository(uri, monitor.newChild(1));
				amgr.addRepository(uri);
				allRepos.add(uri);
			} catch (ProvisionException e) {
				e.printStackTrace();
				logger.log(Level.SEVERE,
						"Repository could not be loaded [{0}]", location);
			}
		}
		// In installer-only mode the installer's install area is loaded as an extension-location
		// artifact repository, so artifacts already present there can be found by the planner.
		if (isInstallerOnly()) {
			// add the installer so that we resolve it
			try {
				URI uri = URIUtil.fromString(System
						.getProperty("osgi.install.area"));
				ExtensionLocationArtifactRepositoryFactory factory = new ExtensionLocationArtifactRepositoryFactory();
				factory.setAgent(P2Provider.getAgent());
				IArtifactRepository repository = factory.load(uri, 0,
						new NullProgressMonitor());
				((ArtifactRepositoryManager) amgr).addRepository(repository);
				allRepos.add(uri);
			} catch (ProvisionException e) {
				logger.log(Level.SEVERE,
						"Repository could not be loaded [{0}]",
						System.getProperty("osgi.install.area"));
			}
		}
		artifactRepositoryURIs = allRepos.toArray(new URI[allRepos.size()]);
	}

	/**
	 * True when the launcher UI bundle is not installed in the running platform.
	 */
	private boolean isInstallerOnly() {
		// find the launcher ui
		org.osgi.framework.Bundle bundle = Platform.getBundle("com.privavik.pulse2.client.launcher.ui");
		if (bundle == null) {
			return true;
		}
		return false;
	}

	/**
	 * Budgets 22 units: 3 to find the base IUs, 1 for the profile lookup, 1 for creating a profile
	 * (fresh path only) and 14 for planning. Needs registerRepositories to have run, since findIUs
	 * queries metadataRepositories. A missing profile leads to a full install request. An existing
	 * one goes through resolveDeltaUsingCleanPlan.
	 */
	public void resolvePlan(boolean appBundle, SubMonitor monitor,
			boolean androidSupport) throws CoreException {
		monitor.beginTask("resolve", 2 + 10 + 10);
		IInstallableUnit[] items = findIUs(
				args("com.privavik.pulse.installer.definition.base.ius"), monitor.newChild(3));
		IPlanner planner = P2Provider.service(IPlanner.class);
		// getProfile may drop a registered profile whose launcher files are gone, which sends
		// control into the fresh-install branch.
		profile = getProfile(monitor.newChild(1));
		// Scoped to the repository URIs recorded by registerRepositories.
		context = createProvisioningContext();
		if (profile == null) {
			profile = createProfile(appBundle, monitor.newChild(1));

			// perform the initial install
			IProfileChangeRequest req = P2Accessor
					.IProfileChangeRequest_new(profile);
			req.addAll(Arrays.asList(items));
			plan = planner.getProvisioningPlan(req, context,
					monitor.newChild(14, SubMonitor.SUPPRESS_ALL_LABELS));
		} else {
			// perform delta resolution
			plan = resolveDeltaUsingCleanPlan(profile, items, planner,
					monitor.newChild(14, SubMonitor.SUPPRESS_ALL_LABELS), context);
		}
		// Only ERROR severity throws here; the plan is kept in the field for downloadAndInstall.
		if (plan != null && plan.getStatus().getSeverity() == IStatus.ERROR) {
			logger.log(Level.WARNING,
					"Unable to resolve install plan: "
					+ plan.toString());
			throw new CoreException(plan.getStatus());
		}
	}

	/**
	 * Plans the requested IUs into a throwaway profile to learn the target state, then diffs that
	 * against the real profile. IUs in the target but missing from the profile become install
	 * operands. Profile IUs absent from the target become uninstall operands. Uninstall operands
	 * from the scratch plan and non-IU operands are dropped. The result is a new plan bound to the
	 * real profile.
	 */
	public ProvisioningPlan resolveDeltaUsingCleanPlan(IProfile profile,
			IInstallableUnit[] items, IPlanner planner, SubMonitor monitor,
			ProvisioningContext context) throws CoreException {
		monitor.beginTask("Resolving profile", 100);
		// Snapshot of the real profile's IUs taken before planning; it drives both duplicate
		// detection and removal.
		IQueryResult<IInstallableUnit> existing = profile.query(
				QueryUtil.createIUAnyQuery(), monitor.newChild(10));
		IProvisioningPlan plan;
		// we use a temporary profile to compute what should be there;
		IProfile tempProfile = createTemporaryProfile();
		IProfileChangeRequest req = P2Accessor
				.IProfileChangeRequest_new(tempProfile);
		List<Operand> actualOperands;
		try {
			req.addAll(Arrays.asList(items));
			plan = planner.getProvisioningPlan(req, context,
					monitor.newChild(90));
			// Error or cancel aborts; the finally block still unregisters the scratch profile.
			if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
				throw new CoreException(plan.getStatus());
			}
			// Fragments installed in the real profile; attachFragment re-pairs them with hosts
			// that are being removed.
			IQueryResult<IInstallableUnit> fragments = profile.query(
					new MatchQuery<IInstallableUnit>() {

						@Override
						public boolean isMatch(IInstallableUnit candidate) {
							if (candidate instanceof IInstallableUnitFragment) {
								return true;
							}
							return false;
						}
					}, new NullProgressMonitor());
			actualOperands = new ArrayList<Operand>();

			// prevent duplicates
			Set<IInstallableUnit> currentElements = new HashSet<IInstallableUnit>(
					existing.toSet());
			// additionalElements starts as the whole profile and shrinks as target IUs are found
			// in it; what remains gets removed. Example: profile {A, B}, target {A, C} gives
			// install C and uninstall B.
			Set<IInstallableUnit> additionalElements = new HashSet<IInstallableUnit>(
					existing.toSet());
			for (Operand opr : P2Accessor.ProvisioningPlan_getOperands((ProvisioningPlan) plan)) {
				if (opr instanceof InstallableUnitOperand) {
					InstallableUnitOperand iuo = (InstallableUnitOperand) opr;

					// A null target marks an uninstall in the scratch plan, which is ignored here.
					if (iuo.second() == null) {
						// this was an uninstall request which we do not want to
						// honor
						continue;
					}
					IInstallableUnit targetIu = iuo.second();
					IInstallableUnit existingIu = null;
					// we need to do our own equality check since we do not want
					// to consider
					// fragment attachments in our computations of what needs to
					// be there
					for (IInstallableUnit alreadyExists : currentElements) {
						if (alreadyExists.equals(targetIu)) {
							existingIu = alreadyExists;
							break;
						}
					}
					if (existingIu != null) {
						// we are fine as is
						// leave the same
						additionalElements.remove(existingIu);
					} else {
						actualOperands.add(opr);
						// not in profile so add it
					}
				} else {
					// Non-IU operands, such as property changes, are logged and not carried into
					// the final plan.
					Logger.getLogger(InstallHandler.class.getName()).log(
							Level.INFO, "Not merging property: {0}", opr);
				}
			}
			// add additional iu operands to remove anything that was removed
			for (IInstallableUnit iu : additionalElements) {
				// Fragments are removed as they are; hosts are removed together with the fragments
				// attachFragment picks for them.
				if (iu instanceof IInstallableUnitFragment) {
					actualOperands.add(new InstallableUnitOperand(iu, null));
				} else {
					actualOperands.add(new InstallableUnitOperand(
							attachFragment(iu, fragments.toSet()), null));
				}
			}
		} finally {
			IProfileRegistry profileRegistry = P2Provider
					.service(IProfileRegistry.class);
			// Runs even when planning throws, so scratch "temp-N" profiles do not pile up in the
			// registry.
			profileRegistry.removeProfile(tempProfile.getProfileId());
		}
		// create the final plan using these modified operands
		Operand[] finalOperands = actualOperands.toArray(new Operand[actualOperands
		                                                             .size()]);
		// Lists every final operand in one INFO entry.
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer, true);
		pw.println("Operands to be performed:");
		for (Operand operand : actualOperands) {
			pw.println(operand.toString());
		}
		Logger.getLogger(InstallHandler.class.getName()).log(Level.INFO, writer.toString());
		// Uses the caller's profile and context, not the scratch profile.
		return new ProvisioningPlan(profile, finalOperands, context);
	}

	/**
	 * Searches for any fragments in the supplied set that should be attached to
	 * this unit. We remove orphan fragments.
	 */
	protected IInstallableUnit attachFragment(IInstallableUnit unit,
			Collection<IInstallableUnit> fragmentSet) {
		// Collects fragments whose host requirements are all satisfied by the unit. A fragment
		// with an empty host list passes the check vacuously.
		ArrayList<IInstallableUnitFragment> relevantFragments = new ArrayList<IInstallableUnitFragment>();
		for (IInstallableUnit installableUnit : fragmentSet) {
			if (installableUnit instanceof IInstallableUnitFragment) {
				IInstallableUnitFragment fragment = (IInstallableUnitFragment) installableUnit;

				// don't trip over on ourself
				if (unit.equals(fragment)) {
					// Skips the unit itself when it is a fragment in the set.
					continue;
				}

				// check that host requirements match the iu
				// this will ensure we do not map orphan fragments (i.e.
				// fragments for parts we do not have loaded in our profile)
				boolean matchesAll = true;
				for (IRequirement requirement : fragment.getHost()) {
					if (!unit.satisfies(requirement)) {
						matchesAll = false;
						break;
					}
				}

				if (matchesAll) {
					relevantFragments.add(fragment);
				}
			}
		}
		// Picks the non-translation fragment with the most host requirements; the strict
		// comparison keeps the first one on a tie and never picks a fragment with zero hosts.
		// Example: host counts 1 and 2 pick the second.
		IInstallableUnitFragment bestMatch = null;
		int bestMatchLength = 0;
		LinkedList<IInstallableUnitFragment> localization = new LinkedList<IInstallableUnitFragment>();

		// find the best match fragment from core, then add the translations
		for (IInstallableUnitFragment fragment : relevantFragments) {
			// localization should be added
			if (isTranslation(fragment)) {
				// Translation fragments are all kept, in encounter order.
				localization.add(fragment);
				continue;
			}
			if (fragment.getHost().size() > bestMatchLength) {
				// candidate
				bestMatch = fragment;
				bestMatchLength = fragment.getHost().size();
			}
		}
		if (bestMatch != null) {
			// The chosen core fragment goes in front of the translations.
			localization.addFirst(bestMatch);
		}
		return MetadataFactory.createResolvedInstallableUnit(unit,
				localization.toArray(new IInstallableUnitFragment[localization.size()]));
	}

	/**
	 * True when any provided capability is in the p2 localization namespace.
	 */
	private static boolean isTranslation(IInstallableUnitFragment fragment) {
		for (IProvidedCapability capability : fragment
				.getProvidedCapabilities()) {
			if ("org.eclipse.equinox.p2.localization"
					.equals(capability.getNamespace())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates a temporary new profile that can be used for operations like
	 * sizing data calculations and diff operations.
	 */
	public synchronized IProfile createTemporaryProfile()
			throws ProvisionException {

		IProfileRegistry registry = P2Provider
				.service(IProfileRegistry.class);
		// Picks the first unused id in the sequence temp-0, temp-1 and so on; the method is
		// synchronized, so concurrent calls on one handler cannot pick the same free id.
		int i = 0;
		while (registry.getProfile("temp-" + i) != null) {
			i++;
		}
		String profileId = "temp-" + i;
		if (workDirectory == null) {
			workDirectory = new File(PulseClientPaths.getInstance()
					.getCacheBaseDirectory(), "work");
		}
		Map<String, String> properties = new HashMap<String, String>();
		// Install folder is <java.io.tmpdir>/<profileId>, so scratch installs stay out of the real
		// launcher directory.
		properties.put(IProfile.PROP_INSTALL_FOLDER, new File(
				System.getProperty("java.io.tmpdir"), profileId)
		.getAbsolutePath());
		// Same environment and locale as real profiles, so the planner resolves the same
		// platform-specific units.
		properties.put(IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments());
		properties.put(IProfile.PROP_NL, getDefaultNL());
		properties.put(IProfile.PROP_INSTALL_FEATURES, "true");
		properties.put("org.eclipse.equinox.p2.cache", new File(workDirectory,
				"cache").getAbsolutePath());
		properties.put(IProfile.PROP_NAME, profileId);
		properties.put(IProfile.PROP_ROAMING, Boolean.toString(false));
		properties.put(IProfile.PROP_DESCRIPTION,
				"test profile for sizing operations");
		properties.put("pulse.profile", "true");
		return registry.addProfile(profileId, properties);
	}

	/**
	 * The context is limited to the registered repositories; both arrays are read as they stand
	 * when this runs.
	 */
	private ProvisioningContext createProvisioningContext() {
		ProvisioningContext context = new ProvisioningContext(
				P2Provider.getAgent());
		context.setMetadataRepositories(metadataRepositoryURIs);
		context.setArtifactRepositories(artifactRepositoryURIs);
		return context;
	}

	/**
	 * Does nothing and returns false unless the plan has an IU operand. Otherwise it logs engine
	 * events to the install log, runs the plan with the repair validation flag, and rewrites
	 * config.ini and the launcher ini. It then garbage-collects the profile and returns true.
	 * Needs resolvePlan first.
	 */
	public boolean downloadAndInstall(final SubMonitor monitor)
			throws CoreException {
		IEngine engine = P2Provider.service(IEngine.class);
		if (areIUsImpacted(P2Accessor.ProvisioningPlan_getOperands((ProvisioningPlan) plan))) {
			IProvisioningEventBus eventBus = P2Provider
					.service(IProvisioningEventBus.class);
			ProvisioningListener listener = createLoggingListener();
			eventBus.addListener(listener);
			try {
				// Points the plan at the stored profile before the engine runs it.
				P2Accessor.ProvisioningPlan_reparentToProfile(plan, profile);
				IStatus status = engine.perform(plan,
						new PulseDefaultPhaseSet(null, fullValidate, new Phase[0]),
						monitor);
				// Error or cancel throws before either ini file is touched.
				if (status.getSeverity() == IStatus.ERROR
						|| status.getSeverity() == IStatus.CANCEL) {
					throw new CoreException(status);
				}
				// Runs only after the engine reports success.
				updateConfigINI();
				updateLauncherIniSettings(profile);
			} finally {
				eventBus.removeListener(listener);
				Logger installLogger = Logger.getLogger(PROVISIONING_LOGGER);
				// Closing every handler releases the log files and keeps handlers from stacking up
				// across runs of createLoggingListener.
				for (Handler handler : installLogger.getHandlers()) {
					installLogger.removeHandler(handler);
					handler.close();
				}
			}
			// Skipped when perform throws, because the exception leaves before this line.
			P2Provider.service(GarbageCollector.class).runGC(profile);
			return true;
		}
		return false;
	}

	/**
	 * Rewrites the launcher ini into a ".new" sibling and swaps it in. It forces -configuration to
	 * <install>/configuration and replaces the value after -install with the install folder. On
	 * macOS it adds the small-fonts flag as a VM argument when missing. Blank lines are dropped
	 * and lines are trimmed. Example on Linux: "-install", "/old", "-vmargs", "-Xmx512m" becomes
	 * "#ansi (do not remove)", "-install", <install>, "-configuration", <config>, "-vmargs",
	 * "-Xmx512m".
	 */
	private void updateLauncherIniSettings(IProfile profile)
			throws CoreException {
		File launcherIni = P2LauncherServices.getDefault()
				.getLauncherConfigurationFile(profile);
		if (!launcherIni.exists()) {
			return;
		}
		File newLauncherIni = new File(launcherIni.getAbsolutePath() + ".new");
		try {
			BufferedInputStream in = new BufferedInputStream(
					new FileInputStream(launcherIni));
			boolean config = false;
			// Marks the stream so the five-byte sniff can be undone; the reader then reads the
			// file from its first byte.
			in.mark(100);
			byte[] array = new byte[5];
			int len = in.read(array);
			in.reset();
			String enc = null;
			if ("#ansi".equals(new String(array, 0, len, "ISO-8859-1"))) {
				enc = "ISO-8859-1";
			} else if ("#utf8".equals(new String(array, 0, len, "UTF-8"))) {
				enc = "UTF-8";
			}

			BufferedReader reader;
			// With no recognised marker the platform default charset decodes the file.
			if (enc == null) {
				reader = new BufferedReader(new InputStreamReader(in));
			} else {
				reader = new BufferedReader(new InputStreamReader(in, enc));
			}
			String configArea = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "configuration").getAbsolutePath();
			try {
				PrintWriter writer;
				// Windows writes UTF-8 when the i18n property is on (default true); other cases
				// write ISO-8859-1, each with its own marker as the first line.
				if (Platform.OS_WIN32.equals(Platform.getOS())
						&& DelegatingPropertyService.getInstance().getBooleanProperty(
								"com.privavik.pulse.common.enable.i18n.eclipse.exe.support", true)) {
					writer = new PrintWriter(newLauncherIni, "UTF-8");
					writer.println("#utf8 (do not remove)");
				} else {
					writer = new PrintWriter(newLauncherIni, "ISO-8859-1");
					writer.println("#ansi (do not remove)");
				}
				try {
					boolean macFixPending = "macosx".equals(Platform.getOS());
					boolean markerInVM = false;
					String installArea = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).getAbsolutePath();
					boolean fixInstall = false;
					String str;
					while ((str = reader.readLine()) != null) {
						str = str.trim();
						if (str.length() == 0)
							continue;
						// Replaces the first non-blank line after "-install" with the profile
						// install folder.
						if (fixInstall) {
							writer.println(installArea);
							fixInstall = false;
							continue;
						}
						if (str.equals("-configuration")) { //$NON-NLS-1$
							// Drops the old configuration value and writes the profile's
							// configuration area in its place.
							reader.readLine();
							writer.println(str);
							writer.println(configArea);
							config = true;
							continue;
						}
						// -configuration is a launcher argument, so when none came earlier it is
						// written just before -vmargs.
						if (!config && str.equals("-vmargs")) {
							writer.println("-configuration"); //$NON-NLS-1$
							writer.println(configArea);
							config = true;
						}
						if (str.equals("-install")) {
							fixInstall = true;
						}
						if (str.equals("-vmargs")) {
							markerInVM = true;
						}
						if (str.equals("-Dorg.eclipse.swt.internal.carbon.smallFonts")) {
							macFixPending = false;
						}
						writer.println(str);
					}
					// A file with neither -configuration nor -vmargs gets the option appended at
					// the end.
					if (!config) {
						writer.println("-configuration"); //$NON-NLS-1$
						writer.println(configArea);
						config = true;
					}
					if (macFixPending) {
						// Adds -vmargs first when none was seen, so the flag reaches the VM rather
						// than the launcher.
						if (!markerInVM) {
							writer.println("-vmargs"); //$NON-NLS-1$
						}
						writer.println("-Dorg.eclipse.swt.internal.carbon.smallFonts"); //$NON-NLS-1$												
					}
				} finally {
					writer.close();
				}
			} finally {
				reader.close();
			}
			// Old file is deleted before the rename, so the ".new" file takes its name.
			launcherIni.delete();
			newLauncherIni.renameTo(launcherIni);
		} catch (IOException e) {
			throw new CoreException(new Status(
					IStatus.ERROR,
					"com.privavik.pulse2.client.installer.common",
					"Could not update launcher ini to correctly point to the configuration directory",
					e));
		}
	}

	/**
	 * Loads the profile's configuration/config.ini, then copies in those client path system
	 * properties that are set. It points the workspace, base directory override and p2 data area
	 * at client paths and writes the file back. A failure at load, URL or save stage logs a
	 * warning and returns without throwing.
	 */
	private void updateConfigINI() {
		IProfile profile = getProfile();
		File installFolder = new File(profile
				.getProperty(IProfile.PROP_INSTALL_FOLDER));
		File configIni = new File(installFolder, "configuration/config.ini");
		Properties props = new SortedProperties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					configIni));
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			logger
			.log(Level.WARNING,
					"Could not load config.ini, default workspace location will be used.");
			// Returning here leaves config.ini untouched.
			return;
		}

		// pass along relevant client properties
		for (String key : PulseClientPaths.CLIENT_PATH_PROPERTIES) {
			String value = System.getProperty(key);
			// Only system properties that are set are copied; unset keys keep whatever config.ini
			// had.
			if (value != null) {
				props.setProperty(key, value);
			}
		}
		try {
			// Workspace is <install folder>/workspace, stored in URL form.
			props.setProperty(OSGI_INSTANCE_AREA_PROPERTY, new File(
					installFolder, "workspace").toURL().toExternalForm());
			props.setProperty("com.privavik.pulse.client.basedir.location.override",
					PulseClientPaths.getInstance().getBaseDirectory()
					.getAbsolutePath());
			props.setProperty(P2_DATA_AREA, URIUtil
					.toUnencodedString(PulseClientPaths.getInstance()
							.getConfigurationDirectory().toURI()));
		} catch (MalformedURLException e) {
			logger
			.log(Level.WARNING,
					"Malformed URL, default workspace location will be used.");
			return;
		}

		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(
					configIni));
			try {
				// The header comment records the write time.
				props.store(out, "Generated by Pulse on " + new Date());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			logger
			.log(Level.WARNING,
					"Could not save config.ini, default workspace location will be used.");
			return;
		}
	}

	/**
	 * Attaches a rotating file handler to the provisioning logger: 512 KB per file, three
	 * generations (install-0.log to install-2.log) in the logs directory. It stops forwarding to
	 * parent handlers. If the handler cannot be created, the error is logged and a listener is
	 * still returned. The listener writes each engine event at FINE.
	 */
	private ProvisioningListener createLoggingListener() {
		final Logger installLogger = Logger
		.getLogger(PROVISIONING_LOGGER);
		try {
			int limit = 512 * 1024; // 512KB
			int numLogFiles = 3;
			FileHandler handler = new FileHandler(getProvisioningLogFilePattern()
					.getAbsolutePath(), limit, numLogFiles);
			handler.setFormatter(new SimpleFormatter());
			installLogger.setLevel(Level.FINEST);
			installLogger.setUseParentHandlers(false);
			installLogger.addHandler(handler);
		} catch (SecurityException e) {
			installLogger.log(Level.SEVERE,
					"Could not configure installer logging.", e);
		} catch (IOException e) {
			installLogger.log(Level.SEVERE,
					"Could not configure installer logging.", e);
		}

		return new ProvisioningListener() {

			public void notify(EventObject object) {
				installLogger.log(Level.FINE, getLogEntry(object));
			}

		};
	}

	/**
	 * Formats one provisioning event as "<date>: " plus a type-specific description, ending with
	 * the platform line separator. Example for an IU event: "IU Event [Pre] [Install some.id
	 * 1.0.0] [Phase: ...]". Events of other types fall back to their toString.
	 */
	protected String getLogEntry(EventObject object) {
		StringBuffer sb = new StringBuffer();
		sb.append(new Date());
		sb.append(": ");
		if (object instanceof BeginOperationEvent) {
			BeginOperationEvent beginOp = (BeginOperationEvent) object;
			sb.append("Begin operation on Profile ");
			IProfile profile = beginOp.getProfile();
			sb.append(profile.getProfileId());
			sb.append(" ");
			sb.append(profile.getTimestamp());
		} else if (object instanceof InstallableUnitEvent) {
			InstallableUnitEvent iuEvent = (InstallableUnitEvent) object;
			sb.append("IU Event [");
			// Pre and post are tested separately, so both tags appear if both are set.
			if (iuEvent.isPre()) {
				sb.append("Pre] [");
			}
			if (iuEvent.isPost()) {
				sb.append("Post] [");
			}
			if (iuEvent.isInstall()) {
				sb.append("Install ");
			} else if (iuEvent.isUninstall()) {
				sb.append("Uninstall ");
			}
			sb.append(iuEvent.getInstallableUnit().getId());
			sb.append(' ');
			sb.append(iuEvent.getInstallableUnit().getVersion());
			sb.append("] [Phase: ");
			sb.append(iuEvent.getPhase());
			Touchpoint touchpoint = iuEvent.getTouchpoint();
			// Touchpoint and source sections appear only when non-null.
			if (touchpoint != null) {
				sb.append("] [Touchpoint: ");
				sb.append(touchpoint.toString());
			}
			Object source = iuEvent.getSource();
			if (source != null) {
				sb.append("] [Source: ");
				sb.append(source);
			}
			sb.append("]");
		} else if (object instanceof ProfileEvent) {
			ProfileEvent profileChange = (ProfileEvent) object;
			sb.append("Profile event for ");
			sb.append(profileChange.getProfileId());
		} else if (object instanceof CommitOperationEvent) {
			CommitOperationEvent commitEvent = (CommitOperationEvent) object;
			IProfile profile = commitEvent.getProfile();
			sb.append("Commit event for ");
			sb.append(profile.getProfileId());
			sb.append(" ");
			sb.append(profile.getTimestamp());
		} else if (object instanceof RepositoryEvent) {
			RepositoryEvent repositoryEvent = (RepositoryEvent) object;
			sb.append("Repository event: ");
			if (repositoryEvent.getRepositoryLocation() != null) {
				sb.append("[Location: ");
				sb.append(URIUtil.toUnencodedString(repositoryEvent
						.getRepositoryLocation()));
				sb.append("] ");
			}

			if (repositoryEvent.getSource() != null) {
				sb.append("[Source: ");
				sb.append(repositoryEvent.getSource().toString());
				sb.append("] ");
			}
			sb.append("[Kind: ");
			sb.append(repositoryEvent.getKind());
			sb.append("] [Type: ");
			sb.append(repositoryEvent.getRepositoryType());
			sb.append("]");
		} else {
			// fall through
			sb.append(object.toString());
		}
		sb.append(System.getProperty("line.separator"));
		return sb.toString();
	}

	/**
	 * "%g" is the generation placeholder that FileHandler fills in when it rotates files.
	 */
	protected File getProvisioningLogFilePattern() {
		File logFile = new File(PulseClientPaths.getInstance().getLogsDirectory(),
		"install-%g.log");
		File parentDir = logFile.getParentFile();
		if (!parentDir.exists()) {

			// be sure that the parent directory exists so that we can actually
			// write
			// the log file there
			parentDir.mkdirs();
		}
		return logFile;
	}

	/**
	 * True as soon as one operand is an IU operand; null, empty or property-only arrays mean there
	 * is nothing to install.
	 */
	private boolean areIUsImpacted(Operand[] operands) {
		if (operands == null || operands.length == 0) {
			logger.log(Level.FINEST, "Found nothing to update.");
			return false;
		}
		for (Operand operand : operands) {
			if (operand instanceof InstallableUnitOperand) {
				return true;
			}
		}
		logger.log(Level.FINEST, "Found nothing to update.");
		return false;
	}

	/**
	 * Builds the launcher command line: the executable for the current OS, an optional bundled
	 * -vm, -nl, -noPulseUpdate, then -vmargs. After that come -D properties forwarded from client
	 * and system properties, VM arguments copied from the launcher's own ini, and optional debug
	 * flags. It spawns the process in the launcher base directory. The ini lookup treats args[0]
	 * as the executable path.
	 */
	public void launchSoftware(boolean silent, SubMonitor monitor)
			throws Exception {
		monitor.beginTask("launch", 5);
		List<String> args = new ArrayList<String>();
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);

		File launcherBaseDirectory = PulseClientPaths.getInstance()
				.getLauncherBaseDirectory();
		if (Platform.OS_WIN32.equals(info.getOS())) {
			args.add(new File(PulseClientPaths.getInstance()
					.getLauncherBaseDirectory(), PulseClientProperties
					.getProperty("com.privavik.pulse.installer.definition.launcher.name")
					+ ".exe").getAbsolutePath());
		} else if (Platform.OS_LINUX.equals(info.getOS())) {
			args.add(new File(PulseClientPaths.getInstance()
					.getLauncherBaseDirectory(), PulseClientProperties
					.getProperty("com.privavik.pulse.installer.definition.launcher.name"))
					.getAbsolutePath());
		} else if (Platform.OS_MACOSX.equals(info.getOS())) {
			// macOS first looks for the launcher inside <base>.app/Contents/Profile; when found,
			// the working directory also moves to that app's MacOS folder.
			String launcherName = PulseClientProperties
			.getProperty("com.privavik.pulse.installer.definition.launcher.name");

			// first try to execute the launcher in the Profile folder
			File launcherExe = new File(PulseClientPaths.getInstance()
					.getLauncherBaseDirectory() +
					".app/Contents/Profile",
					launcherName + ".app/Contents/MacOS/" + launcherName);

			if (launcherExe.exists()) {
				launcherBaseDirectory = new File(
						PulseClientPaths.getInstance()
						.getLauncherBaseDirectory() +
						".app/Contents/Profile",
						launcherName + ".app/Contents/MacOS");
			} else {
				// Fallback is <base>/<name>.app/Contents/MacOS/<name>, with the original base as
				// working directory.
				launcherExe = new File(PulseClientPaths.getInstance()
						.getLauncherBaseDirectory(), launcherName
						+ ".app/Contents/MacOS/" + launcherName);
			}
			args.add(launcherExe.getAbsolutePath());
		}

		// The property name is used as spelled; the bundled JRE's bin folder under the launcher
		// base directory is passed as the VM.
		if ("true".equals(System.getProperty(
				"com.privavik.pulse.instaler.use.bundled.jre", "false"))) {
			args.add("-vm");
			File baseDirectory = PulseClientPaths.getInstance()
					.getLauncherBaseDirectory();
			args.add(new File(baseDirectory, JRE_BIN_FOLDER).getAbsolutePath());
		}
		// start up in the correct locale
		args.add("-nl");
		args.add(System.getProperty("osgi.nl"));

		// instruct the launcher not to check for updates to avoid downloading
		// stuff
		// that was just installed
		args.add("-noPulseUpdate");
		// Everything added after this point is handed to the Java VM instead of the launcher.
		args.add("-vmargs");

		// Connection validation is bypassed unless offline bundles are enabled and the installer
		// is also set to offline-only.
		boolean explicitForceBypassPrompt = OfflineInstallerBundleService
				.getInstance().isEnabled()
				&& "true"
				.equals(
						PulseClientProperties.getProperty("com.privavik.pulse.client.installer.only.offline", 
								"false"));
		if (!explicitForceBypassPrompt) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT,
					"com.privavik.pulse.client.bypass.connection.validation",
			"true"));
		}
		if ("true".equals(System.getProperty(
				"com.privavik.pulse.instaler.use.bundled.jre", "false"))) {
			File jre = new File(System.getProperty("java.home"));
			if (jre.exists()) {
				// Applies when java.home sits inside a directory ending in ".pulseinstaller".
				// Example: java.home /tmp/x.pulseinstaller/jre passes /tmp/x.pulseinstaller for
				// cleanup.
				if (jre.getParentFile().getName().endsWith(
						".pulseinstaller")) {
					args.add(MessageFormat
							.format(
									VM_PROPERTY_FORMAT,
									"com.privavik.pulse.instaler.cleanup.temporary.directory",
									jre.getParentFile()
									.getAbsolutePath()));
				}
			}
		}
		if (brandingProduct != null) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT,
					"com.privavik.pulse.client.branding.product",
					brandingProduct));
		}
		if (associatedBlueprint != null) {
			args
			.add(MessageFormat.format(VM_PROPERTY_FORMAT,
					"com.privavik.pulse.installer.associated.blueprint",
					associatedBlueprint));
		}
		// The offline bundle path is passed when offline bundles are enabled and the installer is
		// not offline-only, or when extra artifacts are requested; all other cases skip it.
		if ((!OfflineInstallerBundleService.getInstance().isEnabled() || "true"
			.equals(PulseClientProperties.getProperty("com.privavik.pulse.client.installer.only.offline", 
				"false"))) && !"true".equals(PulseClientProperties.getProperty(
						"com.privavik.pulse.installer.extra.artifacts", "false"))) {
			// we are NOT producing an offline bundle, so do not pass along the
			// bundle location
		} else {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT, 
				"com.privavik.pulse.client.offline.installer.bundle.path", 
				OfflineInstallerBundleService.getInstance()
					.getOfflineBundleLocation().getAbsolutePath()));
		}
		if (silent) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT,
					"com.privavik.installer.explorer.silent",
					"true"));
		}
		// support restricted pulse properties
		passThruIfTrue(args, "com.privavik.pulse.client.bypass.launch.prompt");
		passThruIfTrue(args, "com.privavik.pulse.client.bypass.license.acceptance");
		passThruIfTrue(args, "com.privavik.pulse.client.assume.optimal.plan");
		// Any non-null value is forwarded as it stands, an empty one included.
		passThruIfSet(args, "com.privavik.pulse.client.http.library.id");
		passThruIfSet(args, "com.privavik.pulse.client.accept.invite.id");
		passThruIfSet(args, "com.privavik.pulse.installer.initial.extra.software.override");
		// overrides of the bundled JRE artifact
		passThruIfSet(args, "com.privavik.pulse.installer.bundle.jre.artifact.classifier");
		passThruIfSet(args, "com.privavik.pulse.installer.bundle.jre.artifact.id");
		passThruIfSet(args, "com.privavik.pulse.installer.bundle.jre.artifact.version");

		// pass thru a list of system properties and their values
		String propsList = PulseClientProperties.getProperty("com.privavik.pulse.client.pass.thru.system.properties");
		// Forwards the trimmed comma-separated list itself, then each named client property with a
		// non-blank trimmed value. Example: list "a, b" with a=1 and b unset adds the list
		// property and -Da=1.
		if (propsList != null && (propsList = propsList.trim()).length() > 0) {
			String[] props = propsList.split("\\,");
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT, 
					"com.privavik.pulse.client.pass.thru.system.properties",
					propsList));
            for (String propName : props) {
                propName = propName.trim();
                String propValue = PulseClientProperties.getProperty(propName);
                if (propValue != null && (propValue = propValue.trim()).length() > 0) {
                    args.add(MessageFormat.format(VM_PROPERTY_FORMAT, propName, propValue));
                }
            }
		}
		
		// pass thru the service id
		String serviceId = PulseClientProperties.getProperty("com.privavik.pulse.client.pass.thru.service.id");
		if (serviceId != null && (serviceId = serviceId.trim()).length() > 0) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT, 
					"com.privavik.pulse.client.pass.thru.service.id",
					serviceId));
		}

		// whether pulse uses pre-launch authentication or not
		args.add(MessageFormat.format(VM_PROPERTY_FORMAT, 
				"com.privavik.pulse.client.use.prelaunch.authentication",
				PulseClientProperties.getProperty("com.privavik.pulse.client.use.prelaunch.authentication", "true")));
		
		// Always forwarded, defaulting to "false".
		args.add(MessageFormat.format(VM_PROPERTY_FORMAT, 
				"com.privavik.pulse.installer.extra.artifacts",
				PulseClientProperties.getProperty("com.privavik.pulse.installer.extra.artifacts", "false")));

		// last, pick up any VM arguments defined in the launcher ini
		String executable = args.get(0);
		if (executable.endsWith(".exe")) {
			executable = executable.substring(0, executable.length() - ".exe".length());
		}
		File ini = new File(executable + ".ini");
		if (ini.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(ini));
				try {
					boolean vmargs = false;
					String str;
					while ((str = reader.readLine()) != null) {
						str = str.trim();
						// Lines after -vmargs are appended trimmed, blank ones as empty arguments;
						// the -vmargs line itself is not copied because the flag is set after the
						// check.
						if (vmargs) {
							args.add(str);
						}
						if (str.equals("-vmargs")) {
							vmargs = true;
						}
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		// optionally launch with debugger arguments
		String debug_directive = PulseClientProperties.getProperty("com.privavik.pulse.installer.debug.launcher.args");
		if (debug_directive != null && debug_directive.length() > 0) {
			// The directive goes in as a separate argument right after -Xdebug.
			args.add("-Xdebug");
			args.add(debug_directive);
		}
		// The launcher base directory may have been switched to the macOS Profile app's MacOS
		// folder above.
		process = ProcessSpawn.exec(launcherBaseDirectory, args);
		monitor.worked(1);
	}

	/**
	 * Used for flags that are forwarded only when the client property equals "true".
	 */
	private void passThruIfTrue(List<String> args, String id) {
		if ("true".equals(PulseClientProperties.getProperty(id))) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT, id, "true"));
		}
	}
	
	/**
	 * Used for values forwarded only when the client property is set.
	 */
	private void passThruIfSet(List<String> args, String id) {
		String value = PulseClientProperties.getProperty(id);
		if (value != null) {
			args.add(MessageFormat.format(VM_PROPERTY_FORMAT, id, value));
		}
	}

	/**
	 * Only with the bundled-JRE system property set, copies the running JRE (java.home)
	 * recursively into a "jre" folder under the actual launcher base directory.
	 */
	public void copyJRE(SubMonitor monitor) {
		if ("true".equals(System.getProperty(
				"com.privavik.pulse.instaler.use.bundled.jre", "false"))) {
			monitor.beginTask("copying jre", 5);
			File launcherBase = PulseClientPaths.getInstance()
					.getActualLauncherBaseDirectory();
			File jre = new File(launcherBase, JRE_FOLDER);
			monitor.worked(1);
			jre.mkdirs();
			monitor.worked(1);
			File regular_jre = new File(System.getProperty("java.home"));
			monitor.worked(1);
			copyFile(regular_jre, jre);
			monitor.worked(1);
		}
	}

	/**
	 * Recursive copy. A missing source file is skipped, and an I/O failure on one file is logged
	 * while the rest continues. Files already at the target are overwritten.
	 */
	private void copyFile(File from, File to) {
		if (from.isDirectory()) {
			if (!to.exists()) {
				to.mkdir();
			}
			String[] children = from.list();
			for (String path : children) {
				copyFile(new File(from, path), new File(to, path));
			}
		} else {
			if (!from.exists()) {
				return;
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				in = new FileInputStream(from);
				out = new FileOutputStream(to);
				byte[] buf = new byte[1024];
				int len;
				// A read of zero or less ends the loop; -1 marks end of stream.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} catch (IOException e) {
				logger.log(Level.SEVERE, "Could not copy file: "
						+ from.getAbsolutePath(), e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					logger.log(Level.SEVERE, "Could not close stream", e);
				}
			}
		}
	}

	/**
	 * Looks up the profile named in the definition. If the launcher directory or its
	 * configuration/config.ini is missing, the profile is unregistered and null returned, so
	 * resolvePlan starts over. arg throws when the id property is absent.
	 */
	private IProfile getProfile(SubMonitor monitor)
	throws ProvisionException {
		String name = arg("com.privavik.pulse.installer.definition.profile.id");
		IProfileRegistry registry = P2Provider
		.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(name);
		if (profile != null) {
			if (!PulseClientPaths.getInstance()
					.getActualLauncherBaseDirectory().exists()
					|| !new File(PulseClientPaths.getInstance()
							.getActualLauncherBaseDirectory(),
					"configuration/config.ini").exists()) {
				// the configuration is missing, so start over with a
				// fresh profile
				registry.removeProfile(profile.getProfileId());
				profile = null;
			}
		}
		return profile;
	}

	/**
	 * Registers a fresh profile and throws IllegalStateException if one with the id already
	 * exists. The install folder is the launcher base directory, with ".app/Contents/Profile"
	 * appended on macOS app bundles; for example /Applications/Foo becomes
	 * /Applications/Foo.app/Contents/Profile. The artifact cache shares that folder, and a shared
	 * cache is added when one is configured.
	 */
	private IProfile createProfile(boolean appBundle, SubMonitor monitor)
	throws ProvisionException {
		String name = arg("com.privavik.pulse.installer.definition.profile.id");
		IProfileRegistry registry = P2Provider
		.service(IProfileRegistry.class);
		IProfile profile = registry.getProfile(name);
		if (profile != null) {
			throw new IllegalStateException("Profile should not already exist");
		}
		Map<String, String> props = new HashMap<String, String>();
		String launcherPath = PulseClientPaths.getInstance()
				.getLauncherBaseDirectory().getAbsolutePath()
				+ (isMac() && appBundle ? ".app/Contents/Profile" : "");
		props.put(IProfile.PROP_INSTALL_FOLDER, launcherPath);
		props.put(IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments());
		props.put(IProfile.PROP_NL, getDefaultNL());
		props.put(IProfile.PROP_INSTALL_FEATURES, "true");
		File cachePath = PulseClientPaths.getInstance()
				.getSharedCacheDirectory();
		if (cachePath != null) {
			props.put("org.eclipse.equinox.p2.cache.shared", cachePath.getAbsolutePath());
		}
		props.put("org.eclipse.equinox.p2.cache", launcherPath);
		props.put(IProfile.PROP_NAME,
				arg("com.privavik.pulse.installer.definition.profile.name"));
		props.put(IProfile.PROP_ROAMING, Boolean.toString(false));
		props.put(PULSE_INSTALL_PROFILE_PROPERTY, "true");
		props.put("pulse.initialversion",
				arg("com.privavik.pulse.installer.definition.profile.version"));
		return registry.addProfile(name, props);
	}

	private boolean isMac() {
		return Platform.OS_MACOSX.equals(Platform.getOS());
	}

	/**
	 * Throws IllegalArgumentException when the definition lacks the property, so callers get a
	 * non-null value.
	 */
	public String arg(String id) {
		if (PulseClientProperties.getProperty(id) == null) {
			throw new IllegalArgumentException(id
					+ " must be in definition");
		}
		return PulseClientProperties.getProperty(id, null);
	}

	/**
	 * Reads id.count and then id.0 to id.(count-1); for example count 2 reads id.0 and id.1. A
	 * non-numeric count throws NumberFormatException, and a missing numbered entry throws through
	 * arg.
	 */
	public String[] args(String id) {
		if (PulseClientProperties.getProperty(id + ".count") == null) {
			throw new IllegalArgumentException(id
					+ ".count must be in definition");
		}
		String[] args = new String[Integer.parseInt(PulseClientProperties.getProperty(id
				+ ".count"))];
		for (int i = 0; i < args.length; i++) {
			args[i] = arg(id + "." + i);
		}
		return args;
	}

	/**
	 * Results keep the order of the ids; one id that cannot be found aborts the whole lookup.
	 */
	private IInstallableUnit[] findIUs(String[] ids, SubMonitor monitor) {
		monitor.beginTask("find", ids.length);
		IInstallableUnit[] items = new IInstallableUnit[ids.length];
		for (int i = 0; i < items.length; i++) {
			items[i] = findIU(ids[i], monitor.newChild(1));
		}
		return items;
	}

	/**
	 * An id of the form "name:version" pins the version, for example "org.foo:1.2.0". Only a colon
	 * after the first character splits, and a malformed version makes Version.create throw.
	 */
	public IInstallableUnit findIU(String id, SubMonitor monitor) {
		// check for a version identifier
		String actualId = id;
		Version forcedVersion = null;
		int separator = id.indexOf(":");
		if (separator > 0) {
			actualId = id.substring(0, separator);
			forcedVersion = Version.create(id.substring(separator + 1));
		}
		return findIU(actualId, forcedVersion, monitor);
	}

	/**
	 * Without a pinned version the highest version across all repositories wins. With one, the
	 * search stops at the first repository that holds the exact version; if no exact match exists,
	 * the highest version seen is returned instead.
	 */
	public IInstallableUnit findIU(String id, Version forcedVersion,
			SubMonitor monitor) {
		// Needs registerRepositories to have filled metadataRepositories.
		monitor.beginTask("query", metadataRepositories.length);
		BestIUCollector collector = new BestIUCollector(forcedVersion);
		for (IMetadataRepository repository : metadataRepositories) {
			IQueryResult result = repository.query(
					QueryUtil.createIUQuery(id), monitor.newChild(1));
			Iterator iterator = result.toSet().iterator();
			while (iterator.hasNext()) {
				IInstallableUnit iu = (IInstallableUnit) iterator.next();
				// The collector returns false on an exact version match, which ends the scan of
				// this repository.
				if (!collector.accept(iu)) {
					break;
				}
			}
			// A match on the pinned version skips the remaining repositories. Example: R1 {1.0,
			// 2.0}, R2 {1.5} with 1.5 pinned: R1 leaves 2.0 as best, then R2 yields and returns
			// 1.5.
			if (forcedVersion != null) {
				if (collector.match != null && collector.match.getVersion().equals(forcedVersion)) {
					break;
				}
			}
		}
		// No unit with this id in any registered repository is an unchecked failure.
		if (collector.match == null) {
			throw new RuntimeException("Could not find requested software ["
					+ id + "]");
		}
		return collector.match;
	}

	/**
	 * Empty string when the environment service is not available.
	 */
	public String getDefaultNL() {
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);
		if (info != null) {
			return info.getNL();
		}
		return "";
	}

	/**
	 * Example result: "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64"; empty string without the
	 * service.
	 */
	public String getDefaultEnvironments() {
		EnvironmentInfo info = P2Provider.service(EnvironmentInfo.class);
		if (info != null) {
			return "osgi.os=" + info.getOS() + ",osgi.ws=" + info.getWS()
			+ ",osgi.arch=" + info.getOSArch();
		}
		return "";
	}

	/**
	 * Compares each metadata repository's newest remote file time with the timestamp stored in the
	 * definition. Newer times are queued in newTimestamps under the raw definition string, and
	 * true is returned if any repository is newer. Nothing is saved until saveNewTimestamps runs.
	 */
	public boolean checkUpdateSites(SubMonitor monitor) throws URISyntaxException {
		String[] repositories = args("com.privavik.pulse.installer.definition.metadata.repositories");
		monitor.beginTask("check update sites", repositories.length);
		boolean stale = false;
		for (int i = 0; i < repositories.length; i++) {
			URI uri = URIUtil.fromString(repositories[i]);
			long allegedStamp = def.getTimestamp(repositories[i]);
			long actualStamp = getMostRecentUpdateSiteTimestamp(uri, monitor
					.newChild(1));
			if (actualStamp > allegedStamp) {
				stale = true;
				newTimestamps.put(repositories[i], actualStamp);
			}
		}
		return stale;
	}

	private long getMostRecentUpdateSiteTimestamp(final URI uri, SubMonitor monitor) {
		monitor.beginTask("checking timestamps", 100);
		long timestamp = getMaxTimestamp(uri, new String[] {
		"content.jar",
		"artifacts.jar"}, monitor.newChild(50));
		// The XML files are checked only when both jar lookups give 0, which is what failures and
		// missing files produce.
		if (timestamp > 0) {
			return timestamp;
		}
		// if everything else fails, try xml
		return getMaxTimestamp(uri, new String[] { "content.xml",
		"artifacts.xml" }, monitor.newChild(50));
	}

	/**
	 * Starts one background job per file name and waits for all of them. Each job adds its
	 * last-modified time, or 0 on failure, to a shared list. The caller waits in 100 ms slices
	 * until the list holds one entry per file, and an interrupt stops the wait with whatever has
	 * arrived. Example: content.jar 1000 and artifacts.jar failing give [1000, 0], so 1000.
	 */
	private long getMaxTimestamp(final URI baseURI, String[] fileNames, final SubMonitor monitor) {
		monitor.beginTask("checking timestamps", fileNames.length);		
		final List<Long> timestamps = Collections.synchronizedList(new ArrayList<Long>());
		// schedule the jobs to run in parallel
		for (final String filename : fileNames) {
			Job j = new Job("Check file timestamp") {
				protected IStatus run(IProgressMonitor jobMonitor) {
					long timestamp;
					try {
						timestamp = P2Accessor.RepositoryTransport_getLastModified(URIUtil.append(baseURI, filename), new NullProgressMonitor());
					} catch (ProvisionException e) {
						timestamp = 0;
					} catch (AuthenticationFailedException e) {
						timestamp = 0;
					} catch (FileNotFoundException e) {
						timestamp = 0;
					} catch (CoreException e) {
						timestamp = 0;
					}
					// notifyAll wakes the caller waiting on the same list monitor below.
					synchronized (timestamps) {
						timestamps.add(timestamp);
						timestamps.notifyAll();
					}
					monitor.worked(1);
					return Status.OK_STATUS;
				}
			};
			j.setPriority(Job.INTERACTIVE);
			j.setSystem(true); // do not show to the end user
			j.setUser(false); // do not show any progress
			j.schedule();
		}
		// wait until all jobs complete
		synchronized (timestamps) {
			while (timestamps.size() < fileNames.length) {
				try {
					// use a timeout to avoid spin-locks
					timestamps.wait(100);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		// Returns 0 when no job finished before an interrupt.
		return timestamps.isEmpty() ? 0 : Collections.max(timestamps);
	}

	/**
	 * Copies each queued timestamp into the definition and saves it once; with an empty map
	 * nothing is written.
	 */
	public void saveNewTimestamps() {
		if (newTimestamps.isEmpty()) {
			return;
		}
		for (String key : newTimestamps.keySet()) {
			def.setTimestamp(key, newTimestamps.get(key));
		}
		def.save();
	}

	public IProfile getProfile() {
		return profile;
	}

	/**
	 * Unregisters the definition's profile and logs any Throwable from the registry instead of
	 * throwing; a missing profile id property still throws from arg before the try.
	 */
	public void removeExistingProfile(SubMonitor monitor) {
		String name = arg("com.privavik.pulse.installer.definition.profile.id");
		monitor.beginTask("scrubbing previous install", 1);
		IProfileRegistry registry = P2Provider
		.service(IProfileRegistry.class);
		try {
			registry.removeProfile(name);
		} catch (Throwable t) {
			Logger.getLogger(InstallHandler.class.getName()).log(Level.SEVERE,
					"Could not remove profile " + name, t);
		}
		monitor.done();
	}

	/**
	 * Resolves to <actual launcher
	 * base>/configuration/com.privavik.pulse2.client.installer.ui/isv/<brandingProduct>.
	 */
	protected File getBrandingProductFolder() {
		File configuration = new File(PulseClientPaths.getInstance()
				.getActualLauncherBaseDirectory(), BRANDING_ROOT_FOLDER);
		return new File(configuration, brandingProduct);
	}

	private File getAliveMarkerFile() {
		return new File(PulseClientPaths.getInstance()
				.getActualLauncherBaseDirectory(), "configuration/.alive");
	}

	private File getRepairMarkerFile() {
		return new File(PulseClientPaths.getInstance()
				.getActualLauncherBaseDirectory(), "configuration/.repair");
	}

	/**
	 * A marker left from an earlier launch would make waitForAliveMarker succeed at once, so it is
	 * removed before launching.
	 */
	public void clearAliveMarker() {
		File alive = getAliveMarkerFile();
		if (alive.exists()) {
			alive.delete();
		}
	}

	/**
	 * Needs launchSoftware to have set the process. It clears the repair marker, then polls every
	 * 250 ms. An .alive marker gives true and is deleted. An exited process without the marker
	 * gives false and writes a .repair marker, which forces a reset in repairIfNeeded on the next
	 * run. It keeps polling while the process runs without writing the marker.
	 */
	public boolean waitForAliveMarker() {
		File repair = getRepairMarkerFile();
		if (repair.exists()) {
			// clear the flag so launching will be clean
			repair.delete();
		}

		long launchStart = System.currentTimeMillis();
		File alive = getAliveMarkerFile();
		while (true) {
			if (alive.exists()) {
				logger
				.log(
						Level.INFO,
						"Found .alive marker file in {0}ms; launcher installed successfully.",
						System.currentTimeMillis() - launchStart);
				alive.delete();
				return true;
			}
			// try to see if the launcher exited with an exit code
			try {
				// exitValue throws IllegalThreadStateException while the process still runs; that
				// case drops to the sleep below.
				int exit = process.exitValue();
				// Checked again so a marker written just before the process exited still counts as
				// success.
				if (alive.exists()) {
					// exited but the marker file is present
					alive.delete();
					return true;
				}
				logger
				.log(
						Level.SEVERE,
						"Launcher failed to start as process exited in {0}ms without writing out a .alive marker file (exit code {1})",
						new Object[] { System.currentTimeMillis() - launchStart,
						exit });
				try {
					Writer writer = new FileWriter(repair);
					try {
						writer.write("repair requested at "
								+ new Date().toString());
					} finally {
						writer.close();
					}
				} catch (IOException e) {
					logger.log(Level.WARNING,
							"Unable to write .repair marker file", e);
				}
				// A failure to write the repair marker is only logged; the result is false either
				// way.
				return false;
			} catch (IllegalThreadStateException e) {
			}

			try {
				// avoid polling too aggressively
				Thread.sleep(250);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Resets the profile and key launcher files when a repair was requested
	 * or forced.
	 */
	public boolean repairIfNeeded(SubMonitor monitor, boolean force) {
		boolean result = true;
		
		// A repair marker left by a failed launch forces the reset even when force is false.
		if (getRepairMarkerFile().exists()) {
			force = true;
		}
		
		if (!force) {
			return result;
		}
		
		// trigger a profile reset
		removeExistingProfile(monitor);

		File launcherPath = PulseClientPaths.getInstance().
				getLauncherBaseDirectory();
		// On macOS the Profile folder inside the app bundle is the target when present (result
		// true); without it the result is false and the base directory stays the target.
		if ("macosx".equals(Platform.getOS())) {
			String path = launcherPath.getAbsolutePath() +
			".app/Contents/Profile";
			File candidate = new File(path);
			if (candidate.exists()) {
				launcherPath = candidate;
				// install folder is in pref with executable, cleanup should not
				// touch it
				result = true;
			} else {
				// instructs the install handler that the /Applications/xyz.app
				// is managed as part of the profile and should not be cleaned
				// up
				result = false;
			}
		}
		// Nothing to delete when the install directory is missing.
		if (!launcherPath.exists()) {
			return result;
		}
		
		// only need to blow away a few key files in order to get pulse installed	
		String launcherName = PulseClientProperties.getProperty("com.privavik.pulse.installer.definition.launcher.name");
		String launcherIni = launcherName + ".ini";
		if ("macosx".equals(Platform.getOS())) {
			launcherIni = launcherName + ".app/Contents/MacOS/" + launcherIni;
		}

		// Deletes the simpleconfigurator bundle list, the launcher ini (inside the app's MacOS
		// folder on macOS) and config.ini under the target directory.
		String[] files = new String[] {
				"configuration/org.eclipse.equinox.simpleconfigurator/bundles.info",
				launcherIni,
				"configuration/config.ini"
		};
		for (String item : files) {
			File file = new File(launcherPath, item);
			if (file.exists()) {
				file.delete();
			}
		}
		
		// The next downloadAndInstall then runs its phase set with full validation.
		fullValidate = true;
		return result;
	}

	/**
	 * Keeps the highest-versioned unit it is given, or stops at an exact match for the pinned
	 * version. accept returns false to end iteration only on that exact match. Non-IU objects are
	 * ignored. Example with no pin: 1.0, 3.0, 2.0 leave 3.0; with equal versions the first one
	 * seen stays.
	 */
	private final class BestIUCollector extends Collector {
		private Version version;
		/**
		 * Read directly by findIU after iteration; null means nothing with the id was seen.
		 */
		public IInstallableUnit match = null;

		public BestIUCollector(Version version) {
			this.version = version;
		}

		@Override
		public boolean accept(Object x) {
			if (!(x instanceof IInstallableUnit)) {
				return true;
			}
			IInstallableUnit item = (IInstallableUnit) x;
			// we found our match
			if (version != null && item.getVersion().equals(version)) {
				match = item;
				return false;
			}
			// we haven't found a match yet
			// OR the current is bigger than our match so far
			if (match == null
					|| match.getVersion().compareTo(item.getVersion()) < 0) {
				match = item;
			}
			return true;
		}
	}
}
