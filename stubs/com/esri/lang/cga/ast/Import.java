/* Stand-in for the rule language's import statement node: the imported file and the statement's source region. */
package com.esri.lang.cga.ast;

import org.corebounce.io.XFile;

public class Import extends CGANode {
	private final XFile file;

	public Import(int offset, int length, XFile file) {
		super(offset, length);
		this.file = file;
	}

	public XFile getFile() {
		return file;
	}
}
