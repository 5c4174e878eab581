/* Stand-in for the host's class-file reader: a Code attribute; keeps its nested attributes. */
package org.corebounce.bytecode;

import java.io.DataInputStream;
import java.io.IOException;

public class AttributeCode extends Attribute {
	public final Attribute[] attributes;

	AttributeCode(DataInputStream in, CPEntry[] pool) throws IOException {
		in.readInt(); // max_stack, max_locals
		in.skipNBytes(in.readInt()); // code
		in.skipNBytes(8L * in.readUnsignedShort()); // exception table
		attributes = readAll(in, pool);
	}
}
