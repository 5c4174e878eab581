/* Stand-in for the rule language's syntax-tree node: keeps the source text region (offset, length) of the node's full text. */
package com.esri.lang.cga.ast;

public class CGANode implements Comparable<CGANode> {
	public final int offset, length;

	public CGANode(int offset, int length) {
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
