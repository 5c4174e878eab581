package com.talmetra.cga;

import com.talmetra.cityengine.CEHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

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
}
