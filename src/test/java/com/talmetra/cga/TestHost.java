package com.talmetra.cga;

import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.CEHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.corebounce.threads.EXE;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Display;

/** Boots the host once per test JVM and opens projects made of the files a test gives. */
final class TestHost {
	private static boolean started;

	/** Makes a project folder holding the files (path, content, path, content, ...) and opens it as the current project. */
	static synchronized IProject project(String name, String... pathsAndContents) throws Exception {
		final Path folder = Files.createTempDirectory("ce-test").resolve(name);
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			final Path file = folder.resolve(pathsAndContents[i]);
			Files.createDirectories(file.getParent());
			Files.write(file, pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		Files.createDirectories(folder);
		if (started)
			return CEHost.openProject(folder.toFile());
		started = true;
		return CEHost.start(Files.createTempDirectory("ce-ws").toFile(), folder.toFile());
	}

	static File file(IProject project, String path) {
		return project.getFile(path).getLocation().toFile();
	}

	/** A square lot with the given corner and size, in the layer "Shapes" of the current scene model. */
	static CESingleDerivableSource shape(String name, float x, float z, float size) {
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		CELayer layer = null;
		for (CELayer l : model.getLayers())
			if ("Shapes".equals(l.getLabel()))
				layer = l;
		if (layer == null)
			layer = new CEModelLayer(model, "Shapes");
		final CESingleDerivableSource shape = new CESingleDerivableSource(model, name,
				new float[] { x, 0, z, x, 0, z + size, x + size, 0, z + size, x + size, 0, z });
		layer.add(shape);
		return shape;
	}

	/** Runs a script on its own thread, as the program's script console does, dispatching UI events meanwhile. */
	static <T> T script(Callable<T> script) throws Exception {
		final FutureTask<T> task = new FutureTask<>(script);
		final Thread thread = new Thread(task, "script");
		thread.start();
		final Display display = EXE.getDisplay();
		while (thread.isAlive())
			if (display == null || display.getThread() != Thread.currentThread() || !display.readAndDispatch())
				thread.join(10);
		return task.get();
	}
}
