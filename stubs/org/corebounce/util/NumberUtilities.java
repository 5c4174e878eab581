/* Stand-in for the host's number helpers: shared boxed constants. */
package org.corebounce.util;

public class NumberUtilities {
	public static final Double D0 = 0.0;
}
