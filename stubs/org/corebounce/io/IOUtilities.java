/* Stand-in for the host's file helpers: temporary directories, stream-to-file copy, recursive delete. */
package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class IOUtilities {
	private IOUtilities() {
	}

	/** A new, empty, uniquely named directory in the temporary folder. */
	public static File createTempDir(String prefix, String suffix) {
		try {
			for (;;) {
				final File f = File.createTempFile(prefix, suffix);
				if (f.delete() && f.mkdir())
					return f;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static void copy(InputStream in, File dst) throws IOException {
		Files.copy(in, dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Deletes f and, for a directory, its contents (symbolic links are not followed). */
	public static void delete(File f) {
		final File[] children = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}
