/* Stand-in for the rule compiler application's packaging helpers: writes a package's resolve map (paths in the workspace
 * to paths in the package) as a properties file into the package folder, and reads it back out of a package (7z). */
package com.esri.cgac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.corebounce.io.XFile;

public class Application {
	/** The resolve map's entry at the top of a package. */
	public static final String RESOLVE_MAP = ".resolvemap.properties";

	/** Stores the map from source locations to package paths in the package folder (sorted, no date line). */
	public static void writeResolveMap(XFile folder, Map<String, String> map) throws IOException {
		final Properties p = new Properties();
		p.putAll(map);
		final StringWriter w = new StringWriter();
		p.store(w, null);
		final StringBuilder b = new StringBuilder();
		w.toString().lines().filter(l -> !l.startsWith("#")).sorted().forEach(l -> b.append(l).append('\n'));
		Files.writeString(new File(XFile.getFile(folder), RESOLVE_MAP).toPath(), b, StandardCharsets.ISO_8859_1);
	}

	/** The resolve map of a package file, null if it holds none. */
	public static Map<String, String> readResolveMap(File rpk) throws IOException {
		try (SevenZFile z = SevenZFile.builder().setFile(rpk).get()) {
			for (SevenZArchiveEntry e : z.getEntries())
				if (e.getName().equals(RESOLVE_MAP))
					try (InputStream in = z.getInputStream(e)) {
						final Properties p = new Properties();
						p.load(in);
						final Map<String, String> r = new TreeMap<>();
						p.forEach((k, v) -> r.put((String) k, (String) v));
						return r;
					}
		}
		return null;
	}
}
