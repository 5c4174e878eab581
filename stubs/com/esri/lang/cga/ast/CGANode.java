/* Stand-in for the rule language's syntax-tree node: the rule file it was parsed from and the source text region (offset, length) of the node's full text. */
package com.esri.lang.cga.ast;

import org.corebounce.io.XFile;

public class CGANode implements Comparable<CGANode> {
	/** null for nodes rebuilt from compiled information. */
	public final XFile file;
	public final int offset, length;

	public CGANode(XFile file, int offset, int length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	public Region getFullRegion() {
		return new Region(offset, length);
	}

	/** Source order. */
	@Override
	public int compareTo(CGANode o) {
		return Integer.compare(offset, o.offset);
	}

	public static class Region extends org.eclipse.jface.text.Region {
		public Region(int offset, int length) {
			super(offset, length);
		}

		public int getStart() {
			return getOffset();
		}
	}
}
