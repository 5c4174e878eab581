/* Stand-in for the procedural engine's workspace resolve map (asset keys to URIs): a lockable default instance; the contents
 * of a rule package are unpacked into a temporary folder and resolved to the copies there, the package's own rule listed
 * first; generations are not kept. */
package com.esri.prt.clients.ce;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.corebounce.io.IOUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.zip7.ArchiveExtractCallback;
import org.corebounce.zip7.Zip7InputStream;
import org.eclipse.core.resources.IResource;

public class WSResolveMap {
	private static final WSResolveMap instance = new WSResolveMap();
	private final ReentrantLock lock = new ReentrantLock();
	private final Map<String, List<String>> unpacked = new ConcurrentHashMap<>();

	public static WSResolveMap getDefault() {
		return instance;
	}

	public static WSResolveMap getDefaultAndLock() {
		instance.lock.lock();
		return instance;
	}

	public void unlock() {
		lock.unlock();
	}

	public String getCGBKey(URI cgbURI) {
		return cgbURI == null ? null : cgbURI.toString();
	}

	/**
	 * Flat (path, URI) pairs of the files a rule package holds: its entries, unpacked once per version of the package into a
	 * temporary folder, with the URIs of the unpacked copies. Empty for other resources or unreadable packages.
	 */
	public List<String> getState(IResource resource) {
		final File rpk = resource == null || resource.getLocation() == null ? null : resource.getLocation().toFile();
		if (rpk == null || !TextUtilities.hasFileExtension(rpk.getName(), "rpk") || !rpk.isFile())
			return new ArrayList<>();
		return unpacked.computeIfAbsent(rpk + "@" + rpk.lastModified() + "@" + rpk.length(), k -> {
			final List<String> r = new ArrayList<>();
			final ArchiveExtractCallback target = new ArchiveExtractCallback(IOUtilities.createTempDir("rpk", "")) {
				@Override
				public OutputStream getStream(int index, int mode) throws IOException {
					final OutputStream out = super.getStream(index, mode);
					if (out != null) {
						r.add(_archiveHandler.getEntry(index).getFullPath());
						r.add(getDstFile().toURI().toString());
					}
					return out;
				}
			};
			try {
				final Zip7InputStream archive = new Zip7InputStream(rpk);
				target.attach(archive);
				try {
					archive.extract(target);
				} finally {
					archive.close();
				}
			} catch (IOException e) {
				r.clear();
			}
			// the package's own rule first: its compiled file holds the imports of each file it imports and more, so the one
			// with the most imports is imported by no other
			int first = -1;
			for (int i = 0, most = -1; i < r.size(); i += 2) {
				final RuleFileInfo info = TextUtilities.hasFileExtension(r.get(i), "cgb") ? CEClient.getRuleFileInfo(URI.create(r.get(i + 1))) : null;
				final int n = info == null ? -1 : info.getAnnotation("_$IMPORTS") == null ? 0 : info.getAnnotation("_$IMPORTS").getParamCount();
				if (n > most) {
					most = n;
					first = i;
				}
			}
			if (first > 0)
				r.addAll(0, List.of(r.remove(first), r.remove(first)));
			return r;
		});
	}

	public long getGeneration() {
		return 0;
	}

	/** Rule packages carry a resolve map of their own, so their entries are resolved inside them (packages in packages). */
	public static boolean allowRecursiveResolve(String fileName) {
		return TextUtilities.hasFileExtension(fileName, "rpk");
	}
}
