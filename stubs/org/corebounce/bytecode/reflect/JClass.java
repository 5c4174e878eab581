/* Stand-in for the host's class reflection over class files: reads a class file (local or inside an archive) into a ClassInfo. */
package org.corebounce.bytecode.reflect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.corebounce.bytecode.ClassInfo;
import org.corebounce.io.XFile;

public class JClass {
	private final ClassInfo info;

	private JClass(ClassInfo info) {
		this.info = info;
	}

	/** flags: no options are known here; they are ignored. */
	public static JClass create(URI uri, int flags) throws IOException {
		try (InputStream in = XFile.get(uri).getInputStream()) {
			return new JClass(new ClassInfo(in));
		}
	}

	public static JClass create(File file, int flags) throws IOException {
		return create(file.toURI(), flags);
	}

	public ClassInfo getInfo() {
		return info;
	}
}
