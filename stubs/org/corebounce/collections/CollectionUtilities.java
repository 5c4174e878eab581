/* Stand-in for the host's collection helpers: adds arrays, single elements or iterables to a collection. */
package org.corebounce.collections;

import java.util.Collection;
import java.util.Collections;

public final class CollectionUtilities {
	private CollectionUtilities() {
	}

	@SafeVarargs
	public static <T> void addAll(Collection<? super T> dst, T... src) {
		Collections.addAll(dst, src);
	}

	public static <T> void addAll(Collection<? super T> dst, Iterable<? extends T> src) {
		for (T t : src)
			dst.add(t);
	}
}
