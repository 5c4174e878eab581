/*
 * Caches one value per derivable and evicts the least recently used entry once the size goes over
 * capacity. Evicted, replaced and removed values are disposed if they are IDisposable. Every
 * instance registers in a static array, so the static remove can purge a derivable from all
 * caches. Change notifications collect changed derivables, and commitChanges then drops their
 * entries.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.IDerivable;
import com.talmetra.cemodel.CEModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.rcp.IDisposable;
import org.corebounce.util.ArrayUtilities;

public class DCache<E> implements IDisposable, IChangeUnit<CEModel> {

	int capacity;

	final Set<IDerivable> changedDerivables = new IdentityHashSet();
	
	static DCache<?>[] caches = new DCache[0];
	static final Object lock = new Object();

	/**
	 * Access order (true) moves an entry to the end on get. After each put, the eldest entry is
	 * evicted and disposed once the size exceeds capacity. With capacity 2: put a, put b, get a,
	 * put c evicts b.
	 */
	private LinkedHashMap<IDerivable, E> map = new LinkedHashMap<IDerivable, E>(16, 0.75f, true) {

		private static final long serialVersionUID = -7333435251265965870L;

		@Override
		public boolean removeEldestEntry(Map.Entry<IDerivable, E> eldest) {
			boolean removed = size() > capacity;
			if (removed) {
				dispose(Collections.singleton(eldest.getValue()));
			}
			return removed;
		}

	};

	public DCache(int capacity) {
		this.capacity = capacity;
		synchronized (lock) {
			// Registration happens under the class-wide lock that the static remove also holds.
			caches = ArrayUtilities.append(caches, this);	
		}
	}
	
	private synchronized void removeAndDispose(IDerivable derivable) {
		final E removed = map.remove(derivable);
		if(removed != null) {
			dispose(Collections.singleton(removed));
		}
	}

	@Override
	public void dispose() {
		synchronized (lock) {
			caches = ArrayUtilities.remove(caches, this);
		}
		clear();
		// A null map is the disposed marker that isDisposed checks.
		map = null;
	}

	public boolean isDisposed() {
		return map == null;
	}

	/**
	 * Shrinking removes entries from the front of the access order, so the least recently used go
	 * first. With 5 entries and a new capacity of 3, two are removed and disposed after the
	 * capacity is updated. Growing removes nothing.
	 */
	public synchronized void setCapacity(int capacity) {

		final List<E> invalidate = new ArrayList<>(Math.max(0, this.capacity - capacity));

		if (capacity < this.capacity) {
			// remove the eldest items beyond the new capacity
			final Iterator<E> i = map.values().iterator();
			for (int excess = map.size() - capacity; excess > 0; excess--) {
				invalidate.add(i.next());
				i.remove();
			}
		}
		this.capacity = capacity;

		if (!invalidate.isEmpty()) {
			dispose(invalidate);
		}
	}

	public synchronized int getCapacity() {
		return capacity;
	}

	/**
	 * Only elements that implement IDisposable are disposed. Subclasses may override this to
	 * release other value types.
	 */
	protected void dispose(Collection<E> values) {
		for (Object element : values) {
			if (element instanceof IDisposable) {
				((IDisposable) element).dispose();
			}
		}
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	public synchronized boolean containsKey(IDerivable obj) {
		return map.containsKey(obj);
	}

	public synchronized void put(IDerivable obj, E value) {
		E previous = map.put(obj, value);

		// The replaced value is disposed once the new one is stored, unless it is the same value.
		if (previous != null && previous != value) {
			dispose(Collections.singleton(previous));
		}
	}

	public synchronized E get(IDerivable obj) {
		return map.get(obj);
	}

	public synchronized void removeAll(Collection<? extends IDerivable> set) {
		final List<E> list = new ArrayList<E>(set.size());
		for (IDerivable obj : set) {
			E removed = map.remove(obj);
			if (removed != null) {
				list.add(removed);
			}
		}
		if (!list.isEmpty()) {
			dispose(list);
		}
	}
	
	public int cacheSize() {
		return map.size();
	}

	public synchronized void clear() {
		// Values are disposed before the map is emptied, while they are still reachable.
		dispose(map.values());
		map.clear();
	}
	
	public Set<IDerivable> keySet() {
		return map.keySet();
	}

	@Override
	public boolean addChange(ChangeCore.Change type, CEModel model, Object source, Collection<?> objects) {
		if (model.getUI().isInteractiveUpdateInProgress()) {
			return false;
		}
		for(Object o : objects) {
			if (o instanceof IDerivable) {
				changedDerivables.add((IDerivable)o);
			}
		}
		return !changedDerivables.isEmpty();
	}

	/**
	 * Removes and disposes the entries for every collected derivable, then forgets them so the
	 * next change batch starts empty.
	 */
	public void commitChanges() {
		removeAll(changedDerivables);
		changedDerivables.clear();
	}

	/**
	 * Holds the registration lock while removing the derivable from every cache, so no cache can
	 * register or unregister during the sweep.
	 */
	public static void remove(IDerivable derivable) {
		synchronized (lock) {
			for(DCache<?> cache : caches) {
				cache.removeAndDispose(derivable);
			}
		}
		
	}

}
