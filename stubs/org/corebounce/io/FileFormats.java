/* Stand-in for the host's file-format filter of file dialogs: the accepted extensions and their dialog patterns. */
package org.corebounce.io;

public class FileFormats {
	private final String[] extensions;

	public FileFormats(String[] extensions) {
		this.extensions = extensions;
	}

	/** Patterns for FileDialog.setFilterExtensions, e.g. "*.rpk". */
	public String[] getFilterExtensions() {
		final String[] r = new String[extensions.length];
		for (int i = 0; i < r.length; i++)
			r[i] = "*." + extensions[i];
		return r;
	}
}
