/* Stand-in for the host's identity map: keys compare by reference (java.util.IdentityHashMap). */
package org.corebounce.collections;

public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {
	private static final long serialVersionUID = 1L;
}
