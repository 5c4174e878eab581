/* Stand-in for the host's class-file reader: an attribute of a method or code block; reads Code and LineNumberTable, skips the others. */
package org.corebounce.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class Attribute {
	static Attribute[] readAll(DataInputStream in, CPEntry[] pool) throws IOException {
		final Attribute[] result = new Attribute[in.readUnsignedShort()];
		for (int i = 0; i < result.length; i++) {
			final String name = pool[in.readUnsignedShort()].stringValue();
			final int length = in.readInt();
			if (name.equals("Code"))
				result[i] = new AttributeCode(in, pool);
			else if (name.equals("LineNumberTable"))
				result[i] = new AttributeLineNumberTable(in);
			else {
				in.skipNBytes(length);
				result[i] = new Attribute();
			}
		}
		return result;
	}
}
