/* Stand-in for the host's project-folder resolver: resolves short paths against a project and its standard folders (rules, assets, data) in the Eclipse workspace. */
package com.talmetra.lang.cga;

import com.talmetra.cityengine.version.CEFolder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorPart;

public final class CEProjectFolders {
	private CEProjectFolders() {
	}

	/** The project of the editor's input file; without editor or file, the current project. */
	private static IProject project(IEditorPart editor) {
		final IFile f = editor == null ? null : editor.getEditorInput().getAdapter(IFile.class);
		return f != null ? f.getProject() : CEFolder.getCurrentProject();
	}

	/** Where a path is looked for: the workspace root for "/p/...", else the project and then its folder. */
	private static List<IContainer> bases(CEFolder folder, IProject project, IPath path) {
		final List<IContainer> r = new ArrayList<>();
		if (path.isAbsolute())
			r.add(ResourcesPlugin.getWorkspace().getRoot());
		else if (project != null) {
			r.add(project);
			if (folder != null)
				r.add(project.getFolder(folder.toString()));
		}
		return r;
	}

	/** The first existing match; if none and !mustExist, the candidate in the last base (the folder), or null. */
	private static IResource resolve(CEFolder folder, IProject project, String path, boolean file, boolean mustExist) {
		if (path == null || path.isEmpty())
			return null;
		final IPath p = new Path(path);
		final List<IContainer> bases = bases(folder, project, p);
		for (IContainer c : bases) {
			final IResource m = c.findMember(p);
			if (m != null && (m.getType() == IResource.FILE) == file)
				return m;
		}
		if (mustExist || bases.isEmpty())
			return null;
		final IContainer c = bases.get(bases.size() - 1);
		try {
			return file ? c.getFile(p.makeRelative()) : c.getFolder(p.makeRelative());
		} catch (IllegalArgumentException e) {
			return null; // a workspace path without project and name
		}
	}

	/** path: a workspace path ("/p/rules/a.cga"), project-relative ("rules/a.cga") or folder-relative ("a.cga"); folder may be null. */
	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean fileExists) {
		return (IFile) resolve(folder, project, path, true, fileExists);
	}

	public static IFile resolveFile(CEFolder folder, IEditorPart editor, String path, boolean fileExists) {
		return resolveFile(folder, project(editor), path, fileExists);
	}

	public static IContainer resolveContainer(CEFolder folder, IProject project, String path, boolean mustExist) {
		return (IContainer) resolve(folder, project, path, false, mustExist);
	}

	/** The folder (the project for folder null), created if asked and missing; null without project. */
	public static IContainer getContainer(CEFolder folder, IProject project, boolean create) {
		if (project == null || folder == null)
			return project;
		final IFolder f = project.getFolder(folder.toString());
		if (create && !f.exists())
			try {
				f.create(true, true, null);
			} catch (CoreException e) {
				// left missing, e.g. in a closed project
			}
		return f;
	}

	public static IContainer getContainer(CEFolder folder, IEditorPart editor, boolean create) {
		return getContainer(folder, project(editor), create);
	}

	/** The shortest path resolveFile maps back to the resource: folder-relative, project-relative or the workspace path. */
	public static String toString(CEFolder folder, IProject project, IResource resource) {
		final IPath full = resource.getFullPath();
		if (project != null)
			for (IContainer c : new IContainer[] { folder == null ? project : project.getFolder(folder.toString()), project })
				if (c.getFullPath().isPrefixOf(full))
					return full.makeRelativeTo(c.getFullPath()).toString();
		return full.toString();
	}

	public static String toString(CEFolder folder, IEditorPart editor, IResource resource) {
		return toString(folder, project(editor), resource);
	}
}
