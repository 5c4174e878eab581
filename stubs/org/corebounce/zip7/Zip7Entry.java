/* Stand-in for the host's 7z archive entry: a node of the archive's folder tree (a file, or a folder the archive
 * holds or only implies by the paths of its files). */
package org.corebounce.zip7;

import java.util.ArrayList;
import java.util.List;

public class Zip7Entry {
	final String path;
	final boolean directory;
	final List<Zip7Entry> children = new ArrayList<>();

	Zip7Entry(String path, boolean directory) {
		this.path = path;
		this.directory = directory;
	}

	public String getFullPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}
}
