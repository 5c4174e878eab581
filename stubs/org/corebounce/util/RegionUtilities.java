/* Stand-in for the host's text-region helpers. */
package org.corebounce.util;

import org.eclipse.jface.text.IRegion;

public class RegionUtilities {
	public static int end(IRegion region) {
		return region.getOffset() + region.getLength();
	}
}
