/* Stand-in for the host's version and platform info: the JVM's word size. */
package org.corebounce.util;

public class Version {
	/** 64 or 32, from the JVM data model (or the OS architecture where the JVM does not tell). */
	public static int getWordSize() {
		final String model = System.getProperty("sun.arch.data.model");
		return model != null ? Integer.parseInt(model) : System.getProperty("os.arch").contains("64") ? 64 : 32;
	}
}
