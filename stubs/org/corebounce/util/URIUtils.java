/* Stand-in for the host's URI helpers. */
package org.corebounce.util;

public class URIUtils {
	/** Drops "?query" and "#fragment": "file:/a/b.obj?x=1#f" gives "file:/a/b.obj". */
	public static String trimFragmentAndQuery(String uri) {
		final int q = uri.indexOf('?'), f = uri.indexOf('#');
		final int end = q < 0 ? f : f < 0 ? q : Math.min(q, f);
		return end < 0 ? uri : uri.substring(0, end);
	}
}
