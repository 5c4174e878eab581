/* Stand-in for the host's class-file reader: parses a class file (constant pool, fields, methods with their attributes). */
package org.corebounce.bytecode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ClassInfo {
	public final int constantPoolCount;
	public final CPEntry[] pool;
	public final ArrayList<MethodInfo> methodsa = new ArrayList<>();

	public ClassInfo(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		if (in.readInt() != 0xCAFEBABE)
			throw new IOException("Not a class file");
		in.readInt(); // minor, major version
		constantPoolCount = in.readUnsignedShort();
		pool = new CPEntry[constantPoolCount];
		for (int i = 1; i < constantPoolCount; i++) {
			final int tag = in.readUnsignedByte();
			switch (tag) {
			case 1: pool[i] = new CPEntry(pool, in.readUTF(), 0); break;
			case 3: pool[i] = new CPEntry(pool, in.readInt(), 0); break;
			case 4: pool[i] = new CPEntry(pool, in.readFloat(), 0); break;
			case 5: pool[i++] = new CPEntry(pool, in.readLong(), 0); break;
			case 6: pool[i++] = new CPEntry(pool, in.readDouble(), 0); break;
			case 8: pool[i] = new CPEString(pool, in.readUnsignedShort()); break;
			case 7: case 16: case 19: case 20: pool[i] = new CPEntry(pool, null, in.readUnsignedShort()); break;
			case 15: in.readUnsignedByte(); pool[i] = new CPEntry(pool, null, in.readUnsignedShort()); break;
			case 9: case 10: case 11: case 12: case 17: case 18:
				pool[i] = new CPEntry(pool, null, in.readUnsignedShort());
				in.readUnsignedShort();
				break;
			default: throw new IOException("Bad constant pool tag " + tag + " at " + i);
			}
		}
		in.skipNBytes(6); // access flags, this and super class
		in.skipNBytes(2L * in.readUnsignedShort()); // interfaces
		for (int n = in.readUnsignedShort(); n > 0; n--)
			new MethodInfo(in, pool); // fields are read past
		// Reading stops after the methods; the class attributes that the class-file format places
		// after them are left unread in the stream.
		for (int n = in.readUnsignedShort(); n > 0; n--)
			methodsa.add(new MethodInfo(in, pool));
	}
}
