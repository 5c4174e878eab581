/* Stand-in for the host's 7z extraction target: writes each entry to its path under a base folder. */
package org.corebounce.zip7;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ArchiveExtractCallback {
	protected Zip7InputStream _archiveHandler;
	private final File baseDir;
	private File dstFile;

	public ArchiveExtractCallback(File baseDir) {
		this.baseDir = baseDir;
	}

	public void attach(Zip7InputStream archive) {
		_archiveHandler = archive;
	}

	public File getBaseDir() {
		return baseDir;
	}

	/** The destination of the entry last opened by getStream. */
	public File getDstFile() {
		return dstFile;
	}

	/** A stream into the entry's file under the base folder; null for folders (created instead). */
	public OutputStream getStream(int index, int mode) throws IOException {
		final Zip7Entry e = _archiveHandler.getEntry(index);
		dstFile = new File(baseDir, e.getFullPath());
		if (!dstFile.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator))
			throw new IOException("Entry outside the target folder: " + e.getFullPath());
		if (e.isDirectory()) {
			dstFile.mkdirs();
			return null;
		}
		dstFile.getParentFile().mkdirs();
		return new FileOutputStream(dstFile);
	}
}
