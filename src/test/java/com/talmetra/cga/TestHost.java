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

import org.eclipse.core.resources.IProject;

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

	static String text(IProject project, String path) throws Exception {
		return Files.readString(file(project, path).toPath());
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
		return CEHost.script(script);
	}
}
