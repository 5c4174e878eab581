/* Stand-in for the host program's start-up: boots the OSGi framework (Atomos, class-path mode) on a workspace
 * folder, starts every bundle that is not a fragment, creates the program's library project ce.lib, opens a
 * project folder as the current project with a new current scene model, and shuts it all down again.
 * main(workspace, project folder) is the start command: a short scripted session, then the import wizard. */
package com.talmetra.cityengine;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cga.Activator;
import com.talmetra.cga.CESingleDerivableSource;
import com.talmetra.cga.RPKExportSettings;
import com.talmetra.cga.ScriptInterfaceCGA;
import com.talmetra.cga.ScriptInterfaceRPK;
import com.talmetra.cga.UIDerivationContext;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.ui.RPKImportWizard;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.felix.atomos.Atomos;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.threads.EXE;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class CEHost {
	private static Framework framework;

	/** Boots the framework with its workspace in the given folder, then opens projectFolder (see openProject). */
	public static IProject start(File workspace, File projectFolder) throws Exception {
		final Map<String, String> props = new HashMap<>();
		props.put("osgi.instance.area", workspace.toURI().toString());
		props.put("osgi.configuration.area", Files.createTempDirectory("ce-config").toUri().toString());
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put("atomos.content.start", "false");
		framework = Atomos.newAtomos().newFramework(props);
		framework.start();
		// in class-path mode loading a class activates no lazy bundle, so every bundle is started here, each after
		// the bundles it is wired to, the plug-in last
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		final Set<Bundle> started = new HashSet<>();
		Bundle plugin = null;
		for (Bundle bundle : framework.getBundleContext().getBundles())
			if (Activator.ID.equals(bundle.getSymbolicName()))
				plugin = bundle;
			else
				start(bundle, started);
		start(plugin, started);
		for (int i = 0;; i++)
			try {
				ResourcesPlugin.getWorkspace();
				break;
			} catch (IllegalStateException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		createCELib();
		return openProject(projectFolder);
	}

	/** The program's library project "ce.lib" with the rule files it ships (src/main/resources/ce.lib). */
	private static void createCELib() throws Exception {
		final IProject lib = ResourcesPlugin.getWorkspace().getRoot().getProject("ce.lib");
		if (!lib.exists())
			lib.create(null);
		lib.open(null);
		final IFolder rules = lib.getFolder("rules");
		if (!rules.exists())
			rules.create(true, true, null);
		for (String name : new String[] { "_static_model_.cga", "_material_loader_.cga" })
			if (!rules.getFile(name).exists())
				rules.getFile(name).create(Activator.class.getResourceAsStream("/ce.lib/rules/" + name), true, null);
	}

	private static void start(Bundle bundle, Set<Bundle> started) {
		if (!started.add(bundle) || bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null)
			return;
		final BundleWiring wiring = bundle.adapt(BundleWiring.class);
		if (wiring != null)
			for (BundleWire wire : wiring.getRequiredWires(null))
				start(wire.getProvider().getBundle(), started);
		try {
			bundle.start();
		} catch (BundleException e) {
			System.err.println("CEHost: " + bundle.getSymbolicName() + ": " + e.getMessage());
		}
	}

	/**
	 * Opens (creating it if needed) the project whose files lie in folder, makes it the current project and
	 * creates a new current scene model.
	 */
	public static IProject openProject(File folder) throws Exception {
		final IWorkspace ws = ResourcesPlugin.getWorkspace();
		final IProject project = ws.getRoot().getProject(folder.getName());
		if (!project.exists()) {
			final IProjectDescription description = ws.newProjectDescription(project.getName());
			final Path location = new Path(folder.getAbsolutePath());
			if (!ws.getRoot().getLocation().append(project.getName()).equals(location))
				description.setLocation(location);
			project.create(description, null);
		}
		project.open(null);
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		CEFolder.setCurrentProject(project);
		ScriptTypesRegistry.setCurrentProject(project);
		CEModelProvider.getDefault().setCurrentModel(new CEModel(project.getName(), null), null);
		return project;
	}

	public static void stop() throws Exception {
		if (framework == null)
			return;
		CEModelProvider.getDefault().setCurrentModel(null, null);
		ResourcesPlugin.getWorkspace().save(true, null);
		framework.stop();
		framework.waitForStop(10000);
		framework = null;
	}

	/** Runs a script on its own thread, as the program's script console does, dispatching UI events meanwhile. */
	public static <T> T script(Callable<T> script) throws Exception {
		final FutureTask<T> task = new FutureTask<>(script);
		final Thread thread = new Thread(task, "script");
		thread.start();
		final Display display = EXE.getDisplay();
		while (thread.isAlive())
			if (display == null || display.getThread() != Thread.currentThread() || !display.readAndDispatch())
				thread.join(10);
		return task.get();
	}

	/**
	 * The start: boots on args[0] (workspace folder) with args[1] (project folder), runs a short scripted session
	 * on the project's rules/building.cga (printing each result), then opens the rule package import wizard on
	 * the package the session exported, the way the program's File > Import does.
	 */
	public static void main(String[] args) throws Exception {
		final IProject project = start(new File(args[0]), new File(args[1]));
		try {
			final Display display = Display.getDefault();
			final File rpk = new File(args[0], "building.rpk");
			script(() -> {
				final CEModel model = CEModelProvider.getDefault().getCurrentModel();
				final CESingleDerivableSource shape = new CESingleDerivableSource(model, "Lot", new float[] { 0, 0, 0, 0, 0, 20, 30, 0, 20, 30, 0, 0 });
				new CEModelLayer(model, "Shapes").add(shape);
				System.out.println("shape: " + shape.getLabel() + ", bounding box " + shape.getBoundingBox());
				ScriptInterfaceCGA.assignRuleFile(shape, "rules/building.cga", true);
				System.out.println("setRuleFile: getRuleFile = " + ScriptInterfaceCGA.getRuleFile(shape));
				ScriptInterfaceCGA.setStartRule(shape, "Lot");
				System.out.println("setStartRule: getStartRule = " + ScriptInterfaceCGA.getStartRule(shape));
				for (Object generated : ScriptInterfaceCGA.derive(shape, true, false))
					System.out.println("generateModels: model with render handle " + ((UIDerivationContext) generated).getRHandle()
							+ ", bounding box " + ((UIDerivationContext) generated).getBoundingBox());
				System.out.println("getRuleFileInfo: " + ScriptInterfaceCGA.getRuleFileInfo("rules/building.cga"));
				final RPKExportSettings settings = new RPKExportSettings();
				settings.ruleFile = "rules/building.cga";
				settings.file = rpk.getAbsolutePath();
				settings.setAddFilesAutomatically(true);
				ScriptInterfaceRPK.exportRPK(settings);
				System.out.println("exportRPK: " + rpk + " (" + rpk.length() + " bytes)");
				return null;
			});
			// what the program's File > Import does for the rule package wizard, with the exported package chosen
			final RPKImportWizard wizard = new RPKImportWizard();
			wizard.init(null, new StructuredSelection(project));
			final WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.create();
			for (Control c : ((Composite) ((Composite) wizard.getStartingPage().getControl()).getChildren()[0]).getChildren())
				if (c instanceof Combo)
					((Combo) c).setText(rpk.getAbsolutePath());
			dialog.open();
		} finally {
			stop();
		}
	}
}
