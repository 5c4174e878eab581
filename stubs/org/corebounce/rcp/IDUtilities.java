/* Stand-in for the host's plug-in id helper: a class's plug-in id is its package name. */
package org.corebounce.rcp;

public class IDUtilities {
	public static String id(Class<?> c) {
		return c.getPackageName();
	}
}
