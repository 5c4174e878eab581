/* Stand-in for the host's class-file reader: a LineNumberTable attribute, entries sorted by startPc. */
package org.corebounce.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

public class AttributeLineNumberTable extends Attribute {
	public final ArrayList<LineNumberInfo> lineNumberTable = new ArrayList<>();

	AttributeLineNumberTable(DataInputStream in) throws IOException {
		for (int n = in.readUnsignedShort(); n > 0; n--)
			lineNumberTable.add(new LineNumberInfo(in.readUnsignedShort(), in.readUnsignedShort()));
		lineNumberTable.sort(Comparator.comparingInt(l -> l.startPc));
	}
}
