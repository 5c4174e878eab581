/* Stand-in for the host's workspace helpers: the workspace root, containers by workspace path, files by local location. */
package org.corebounce.io;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class WorkspaceResources {
	private WorkspaceResources() {
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public static IResource[] members(IContainer c) throws CoreException {
		return c.members();
	}

	/** "/" is the root, "/p" a project, longer paths folders; with create, missing ones are created. */
	public static IContainer toIContainer(String wsPath, boolean create) throws CoreException {
		final IPath p = new Path(wsPath);
		final IContainer c = p.segmentCount() == 0 ? getWorkspaceRoot() : p.segmentCount() == 1 ? getWorkspaceRoot().getProject(p.segment(0)) : getWorkspaceRoot().getFolder(p);
		if (create)
			create(c);
		return c;
	}

	private static void create(IContainer c) throws CoreException {
		if (c.exists())
			return;
		if (c instanceof IProject) {
			((IProject) c).create(null);
			((IProject) c).open(null);
		} else if (c instanceof IFolder) {
			create(c.getParent());
			((IFolder) c).create(true, true, null);
		}
	}

	public static IFile[] toIFile(File f) {
		return getWorkspaceRoot().findFilesForLocationURI(f.toURI());
	}
}
