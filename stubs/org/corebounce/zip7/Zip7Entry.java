/* Stand-in for the host's 7z archive entry: a node of the archive's folder tree (folders the archive only implies
 * have index -1). */
package org.corebounce.zip7;

import java.util.ArrayList;
import java.util.List;

public class Zip7Entry {
	final String path;
	final boolean directory;
	public int index = -1;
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
