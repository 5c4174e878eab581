/* Stand-in for the host's class-file reader: a field or method entry; keeps its attributes. */
package org.corebounce.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class MethodInfo {
	public final Attribute[] attributes;

	MethodInfo(DataInputStream in, CPEntry[] pool) throws IOException {
		in.skipNBytes(6); // access flags, name, descriptor
		attributes = Attribute.readAll(in, pool);
	}
}
