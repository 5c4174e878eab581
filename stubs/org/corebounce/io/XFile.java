/* Stand-in for the host's file abstraction over local, archive and workspace files: a location (a normalized local file or a URI), equal by location; maps to workspace resources through the workspace root. */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class XFile {
	private final File file;
	private final URI uri;

	private XFile(File file, URI uri) {
		this.file = file;
		this.uri = uri;
	}

	public static XFile get(IFile f) {
		return f == null ? null : get(f.getLocationURI());
	}

	public static XFile get(File f) {
		f = f.getAbsoluteFile().toPath().normalize().toFile();
		return new XFile(f, f.toURI());
	}

	/** file: URIs become local files; other URIs (e.g. jar:) are kept as they are. */
	public static XFile get(URI uri) {
		return uri == null ? null : "file".equals(uri.getScheme()) ? get(new File(uri)) : new XFile(null, uri);
	}

	/** The workspace file (or container, for a directory) at this location, or null. */
	public static IResource getIResource(XFile f) {
		if (f.file == null)
			return null;
		final IWorkspaceRoot root = WorkspaceResources.getWorkspaceRoot();
		final IResource[] r = f.file.isDirectory() ? root.findContainersForLocationURI(f.uri) : root.findFilesForLocationURI(f.uri);
		return r.length > 0 ? r[0] : null;
	}

	public static File getFile(XFile f) {
		return f.file;
	}

	public IProject getProject() {
		final IResource r = getIResource(this);
		return r == null ? null : r.getProject();
	}

	public boolean exists() {
		if (file != null)
			return file.exists();
		try (InputStream in = getInputStream()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public URI getLocationURI() {
		return uri;
	}

	public URI toURI() {
		return uri;
	}

	/** The workspace path if the location is in the workspace, else the local path. */
	public IPath getFullPath() {
		final IResource r = getIResource(this);
		return r != null ? r.getFullPath() : new Path(file != null ? file.getPath() : uri.toString());
	}

	public InputStream getInputStream() throws IOException {
		final URLConnection c = uri.toURL().openConnection();
		c.setUseCaches(false);
		return c.getInputStream();
	}

	public String getName() {
		final String s = file != null ? file.getPath() : uri.getSchemeSpecificPart();
		return s.substring(s.lastIndexOf('/') + 1);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XFile && key().equals(((XFile) o).key());
	}

	@Override
	public int hashCode() {
		return key().hashCode();
	}

	private Object key() {
		return file != null ? file : uri;
	}
}
