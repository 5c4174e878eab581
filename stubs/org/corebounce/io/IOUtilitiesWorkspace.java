/* Stand-in for the host's workspace file helpers: copies workspace files out, measures resources, writes 7z archives of folders (commons-compress). */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.corebounce.zip7.ArchiveDatabase;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;

public final class IOUtilitiesWorkspace {
	private IOUtilitiesWorkspace() {
	}

	public static void copy(IFile src, File dst) throws IOException, CoreException {
		try (InputStream in = src.getContents(true)) {
			IOUtilities.copy(in, dst);
		}
	}

	/** Bytes of a file, or of all files below a container, on disk; 0 if missing. */
	public static long length(IResource r) {
		final IPath l = r.getLocation();
		return l == null ? 0 : length(l.toFile());
	}

	private static long length(File f) {
		final File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long n = 0;
		for (File c : children)
			n += length(c);
		return n;
	}

	/** Writes archive with the trees under roots, named relative to baseDir; stored without compression for UNCOMPRESSED, else LZMA2. */
	public static void save7ZipFile(IProgressMonitor mon, File archive, File baseDir, ArchiveDatabase.Compress compress, File[] roots) throws IOException {
		mon.beginTask(archive.getName(), IProgressMonitor.UNKNOWN);
		try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
			if (compress == ArchiveDatabase.Compress.UNCOMPRESSED)
				out.setContentCompression(SevenZMethod.COPY);
			for (File r : roots)
				add(mon, out, baseDir.toPath().toAbsolutePath(), r);
			out.finish();
		} finally {
			mon.done();
		}
	}

	private static void add(IProgressMonitor mon, SevenZOutputFile out, Path base, File f) throws IOException {
		if (mon.isCanceled())
			throw new OperationCanceledException();
		final String name = base.relativize(f.toPath().toAbsolutePath()).toString().replace(File.separatorChar, '/');
		final File[] children = f.listFiles();
		if (!name.isEmpty()) {
			out.putArchiveEntry(out.createArchiveEntry(f, name));
			if (children == null)
				out.write(f.toPath());
			out.closeArchiveEntry();
			mon.worked(1);
		}
		if (children != null) {
			Arrays.sort(children);
			for (File c : children)
				add(mon, out, base, c);
		}
	}
}
