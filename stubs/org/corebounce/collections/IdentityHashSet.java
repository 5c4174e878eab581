/* Stand-in for the host's identity set: elements compare by reference, backed by an identity map. */
package org.corebounce.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

public class IdentityHashSet<T> extends AbstractSet<T> {
	private final Set<T> set = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	public IdentityHashSet() {
	}

	public IdentityHashSet(Collection<? extends T> c) {
		set.addAll(c);
	}

	public boolean addAll(T[] elements) {
		return Collections.addAll(set, elements);
	}

	@Override
	public boolean add(T e) {
		return set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return set.remove(o);
	}

	@Override
	public void clear() {
		set.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return set.iterator();
	}

	@Override
	public int size() {
		return set.size();
	}
}
