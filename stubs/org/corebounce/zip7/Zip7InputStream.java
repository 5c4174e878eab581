/* Stand-in for the host's 7z archive reader, over commons-compress SevenZFile: the entries as a folder tree, and
 * extraction of every entry into the streams an ArchiveExtractCallback hands out. */
package org.corebounce.zip7;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class Zip7InputStream {
	private final File file;
	private final SevenZFile archive;
	private final List<SevenZArchiveEntry> archiveEntries = new ArrayList<>();
	private final List<Zip7Entry> entries = new ArrayList<>();
	private final Map<String, Zip7Entry> folders = new HashMap<>();
	private final Zip7Entry root = new Zip7Entry("", true);

	public Zip7InputStream(File file) throws IOException {
		this.file = file;
		archive = SevenZFile.builder().setFile(file).get();
		folders.put("", root);
		for (SevenZArchiveEntry e : archive.getEntries()) {
			final String path = e.getName().replace('\\', '/').replaceAll("^/+|/+$", "");
			Zip7Entry entry = e.isDirectory() ? folders.get(path) : null;
			if (entry == null) {
				entry = new Zip7Entry(path, e.isDirectory());
				folder(path.substring(0, Math.max(path.lastIndexOf('/'), 0))).children.add(entry);
				if (e.isDirectory())
					folders.put(path, entry);
			}
			archiveEntries.add(e);
			entries.add(entry);
		}
	}

	private Zip7Entry folder(String path) {
		Zip7Entry f = folders.get(path);
		if (f == null) {
			f = new Zip7Entry(path, true);
			folder(path.substring(0, Math.max(path.lastIndexOf('/'), 0))).children.add(f);
			folders.put(path, f);
		}
		return f;
	}

	public List<?> getChildrenAsList(Object parent) {
		return parent == this ? root.children : parent instanceof Zip7Entry ? ((Zip7Entry) parent).children : Collections.emptyList();
	}

	/** The archive's file name for the archive itself, the last path segment for an entry. */
	public String getText(Object element) {
		final String p = element == this ? file.getName() : ((Zip7Entry) element).path;
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public Zip7Entry getEntry(int index) {
		return entries.get(index);
	}

	/** Writes every entry into callback.getStream(index, 0) (0: extract), skipping entries that get no stream. */
	public void extract(ArchiveExtractCallback callback) throws IOException {
		for (int i = 0; i < archiveEntries.size(); i++) {
			final SevenZArchiveEntry e = archiveEntries.get(i);
			final OutputStream out = callback.getStream(i, 0);
			if (out != null)
				try (out; InputStream in = e.hasStream() ? archive.getInputStream(e) : InputStream.nullInputStream()) {
					in.transferTo(out);
				}
		}
	}

	public void close() throws IOException {
		archive.close();
	}
}
