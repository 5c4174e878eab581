/*
 * Serves an archive to the import framework: tree queries are answered directly from the archive
 * handler, while file contents come from one background extraction of the whole archive into a
 * temporary directory. getContents starts that extraction on its first call, then polls until its
 * entry's file is recorded or extraction ends. Each extracted entry is written through a wrapping
 * stream whose close records the entry's path and file in a shared map. closeArchive deletes the
 * temporary directory and closes the archive.
 */
package com.talmetra.cga.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.io.IOUtilities;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.zip7.ArchiveExtractCallback;
import org.corebounce.zip7.Zip7Entry;
import org.corebounce.zip7.Zip7InputStream;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

public final class Zip7LeveledStructureProvider extends ArchiveExtractCallback implements IImportStructureProvider, Runnable {

	/**
	 * Written by the extraction thread and read by callers of getContents, hence the atomic
	 * holders.
	 */
	private final AtomicReference<Throwable> error = new AtomicReference<>();
	private final AtomicBoolean done = new AtomicBoolean();
	/**
	 * Stays null until the first getContents call; it is a concurrent map because the extraction
	 * thread writes it while readers poll it.
	 */
	Map<String, File> entry2file;

	public Zip7LeveledStructureProvider(Zip7InputStream archive) {
		super(IOUtilities.createTempDir("unpack7zip", ".tmp"));
		attach(archive);
	}

	public List<?> getChildren(Object element) {
		return _archiveHandler.getChildrenAsList(element);
	}

	@Override
	public void run() {
		try {
			_archiveHandler.extract(this);
		} catch (Throwable t) {
			error.set(t);
		}
		// Set even when extraction fails, so waiting readers stop polling; a reader whose entry
		// was not extracted gets the stored error.
		done.set(true);
	}

	@Override
	public OutputStream getStream(int index, int mode) throws IOException {
		final OutputStream stream = super.getStream(index, mode);
		// A null stream from the superclass passes through unwrapped; otherwise the wrapper learns
		// which entry and destination file it is writing.
		return stream != null ? new OutputStreamWrapper(_archiveHandler.getEntry(index), getDstFile(), stream) : null;
	}

	public InputStream getContents(Object entry) {
		// the whole archive is extracted in the background on first access; callers wait for their entry
		if (entry2file == null) {
			entry2file = new ConcurrentHashMap<>();
			new Thread(this, "Un7Zip to '" + getBaseDir() + "'").start();
		}

		if (entry instanceof Zip7Entry) {
			final String path = ((Zip7Entry) entry).getFullPath();
			// Checks every 100 ms, so a reader may wait up to that long after its file is ready.
			while (!done.get() && !entry2file.containsKey(path)) {
				ThreadUtilities.sleep(100);
			}
			final File extracted = entry2file.get(path);
			// No file after extraction ended: a stored extraction error is rethrown, otherwise the
			// entry simply yields null.
			if (extracted == null) {
				if (error.get() != null)
					throw new IllegalStateException(error.get());
				return null;
			}
			try {
				return new FileInputStream(extracted);
			} catch (Throwable t) {
				return null;
			}
		}
		return null;
	}

	public String getFullPath(Object o) {
		// The archive itself is the root with an empty path; any other object type has no path.
		if (o instanceof Zip7InputStream) {
			return "";
		}
		if (o instanceof Zip7Entry) {
			return ((Zip7Entry) o).getFullPath();
		}
		return null;
	}

	public String getLabel(Object o) {
		return _archiveHandler.getText(o);
	}

	public boolean isFolder(Object o) {
		if (o instanceof Zip7InputStream) {
			return true;
		}
		if (o instanceof Zip7Entry) {
			return ((Zip7Entry) o).isDirectory();
		}
		return false;
	}

	public Zip7InputStream getRoot() {
		return _archiveHandler;
	}

	public boolean closeArchive() {
		try {
			try {
				IOUtilities.delete(getBaseDir());
			} finally {
				// Runs in finally so the archive is closed even if deleting the directory fails; a
				// failure in either step returns false.
				_archiveHandler.close();
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	class OutputStreamWrapper extends FilterOutputStream {
		private final Zip7Entry entry;
		private final File file;

		public OutputStreamWrapper(final Zip7Entry entry, final File file, final OutputStream stream) {
			super(stream);
			this.entry = entry;
			this.file = file;
		}

		@Override
		public void write(byte b[], int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void close() throws IOException {
			super.close();
			// The mapping is added only after the stream is closed, so a waiting reader never
			// opens a partly written file.
			entry2file.put(entry.getFullPath(), file);
		}
	}

}
