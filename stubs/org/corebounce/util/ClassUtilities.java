/* Stand-in for the host's class helpers: shared empty arrays. */
package org.corebounce.util;

public class ClassUtilities {
	public static final Object[] EMPTY_ObjectA = {};
	public static final String[] EMPTY_StringA = {};
	public static final int[] EMPTY_intA = {};
	public static final float[] EMPTY_floatA = {};
}
