/* Stand-in for the host's model change dispatcher: passes each change to the units inserted for its kind and commits the units that report pending changes. */
package org.corebounce.adapters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ChangeCore<M> {
	public enum Change { ADDED, PROPERTY_CHANGED, PRE_DELETE, DELETED }

	public static final Set<Change> ANY_CHANGE = Collections.unmodifiableSet(EnumSet.allOf(Change.class));

	private static final Set<ChangeCore<?>> cores = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final M sender;
	private final Map<IChangeUnit<? super M>, Set<Change>> units = new LinkedHashMap<>();
	private final Set<IChangeUnit<? super M>> pending = new LinkedHashSet<>();

	/** sender: the model handed to the units' addChange. */
	public ChangeCore(M sender) {
		this.sender = sender;
		cores.add(this);
	}

	public synchronized void insert(IChangeUnit<? super M> unit, Set<Change> kinds) {
		units.put(unit, kinds);
	}

	public synchronized void remove(IChangeUnit<?> unit) {
		units.remove(unit);
		pending.remove(unit);
	}

	public void change(Change kind, Object affected, Object... objects) {
		final List<Object> objs = Arrays.asList(objects);
		final List<Map.Entry<IChangeUnit<? super M>, Set<Change>>> l;
		synchronized (this) {
			l = new ArrayList<>(units.entrySet());
		}
		for (Map.Entry<IChangeUnit<? super M>, Set<Change>> e : l)
			if (e.getValue().contains(kind) && e.getKey().addChange(kind, sender, affected, objs))
				synchronized (this) {
					pending.add(e.getKey());
				}
		commit();
	}

	private void commit() {
		final List<IChangeUnit<? super M>> l;
		synchronized (this) {
			l = new ArrayList<>(pending);
			pending.clear();
		}
		for (IChangeUnit<? super M> u : l)
			u.commitChanges();
	}

	public static void flushAllCores() {
		final List<ChangeCore<?>> l;
		synchronized (cores) {
			l = new ArrayList<>(cores);
		}
		for (ChangeCore<?> c : l)
			c.commit();
	}
}
