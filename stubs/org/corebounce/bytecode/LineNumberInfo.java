/* Stand-in for the host's class-file reader: one LineNumberTable entry. */
package org.corebounce.bytecode;

public class LineNumberInfo {
	public final int startPc;
	public final int lineNumber;

	LineNumberInfo(int startPc, int lineNumber) {
		this.startPc = startPc;
		this.lineNumber = lineNumber;
	}
}
