/* Stand-in for the rule language's import statement node ('import prefix : "path"'): prefix, path, the imported file and the statement's source region. */
package com.esri.lang.cga.ast;

import org.corebounce.io.XFile;

public class Import extends CGANode {
	public final String prefix, path;
	private final XFile imported;

	/** imported: the file the path resolves to, null if none. */
	public Import(XFile file, int offset, int length, String prefix, String path, XFile imported) {
		super(file, offset, length);
		this.prefix = prefix;
		this.path = path;
		this.imported = imported;
	}

	/** The imported file. */
	public XFile getFile() {
		return imported;
	}
}
