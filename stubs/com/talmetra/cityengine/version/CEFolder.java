/* Stand-in for the host's standard project folders: each constant's toString is the folder name; also holds the current project. */
package com.talmetra.cityengine.version;

import org.eclipse.core.resources.IProject;

public enum CEFolder {
	ASSETS, DATA, RULES;

	private static volatile IProject currentProject;

	@Override
	public String toString() {
		return name().toLowerCase();
	}

	public static IProject getCurrentProject() {
		return currentProject;
	}

	/** Called by the host start-up (and when the user switches projects). */
	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}
}
