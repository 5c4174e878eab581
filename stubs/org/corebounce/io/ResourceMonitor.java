/* Stand-in for the host's resource monitor: a workspace resource-change listener that reports changes of the watched resources to its listeners. */
package org.corebounce.io;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ResourceMonitor implements IResourceChangeListener {
	public enum ResourceChange { CONTENT_CHANGED, CHANGED, MOVED, REMOVED, ADDED }

	/** Flag of addResource: report only the resource itself, not its descendants. */
	public static final int IGNORE_CHILDREN = 1;

	private final Map<IResource, Integer> watched = new HashMap<>();
	private final Map<IResourceListener, Set<ResourceChange>> listeners = new LinkedHashMap<>();
	private boolean registered;

	/** name: the monitor's owner, for diagnostics only. */
	public ResourceMonitor(String name) {
	}

	public synchronized void addResourceListener(IResourceListener l, Set<ResourceChange> kinds) {
		listeners.put(l, kinds);
	}

	public synchronized void removeResourceListener(IResourceListener l) {
		listeners.remove(l);
	}

	/** Starts watching r (which need not exist yet); the monitor joins the workspace on first use. */
	public synchronized void addResource(IResource r, int flags) {
		if (r == null) // a file outside the workspace has no resource
			return;
		watched.merge(r, flags, (a, b) -> a & b);
		if (!registered) {
			r.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
			registered = true;
		}
	}

	private synchronized boolean isWatched(IResource r) {
		if (watched.containsKey(r))
			return true;
		for (IResource p = r.getParent(); p != null; p = p.getParent()) {
			final Integer f = watched.get(p);
			if (f != null && (f & IGNORE_CHILDREN) == 0)
				return true;
		}
		return false;
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		final Map<ResourceChange, List<IResource>> changes = new EnumMap<>(ResourceChange.class);
		final List<IResource[]> moves = new ArrayList<>();
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		try {
			event.getDelta().accept(d -> {
				final IResource r = d.getResource();
				if (!isWatched(r))
					return true;
				ResourceChange c = null;
				switch (d.getKind()) {
				case IResourceDelta.ADDED:
					c = ResourceChange.ADDED;
					break;
				case IResourceDelta.REMOVED:
					if ((d.getFlags() & IResourceDelta.MOVED_TO) != 0)
						moves.add(new IResource[] { r, root.findMember(d.getMovedToPath()) });
					else
						c = ResourceChange.REMOVED;
					break;
				case IResourceDelta.CHANGED:
					if ((d.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0)
						c = ResourceChange.CONTENT_CHANGED;
					else if ((d.getFlags() & ~IResourceDelta.MARKERS) != 0)
						c = ResourceChange.CHANGED;
				}
				if (c != null)
					changes.computeIfAbsent(c, k -> new ArrayList<>()).add(r);
				return true;
			});
		} catch (CoreException e) {
			throw new IllegalStateException(e);
		}
		if (changes.isEmpty() && moves.isEmpty())
			return;
		final Map<IResourceListener, Set<ResourceChange>> ls;
		synchronized (this) {
			ls = new LinkedHashMap<>(listeners);
		}
		for (Map.Entry<IResourceListener, Set<ResourceChange>> e : ls.entrySet()) {
			final IResourceListener l = e.getKey();
			for (Map.Entry<ResourceChange, List<IResource>> c : changes.entrySet())
				if (e.getValue().contains(c.getKey()))
					switch (c.getKey()) {
					case ADDED: l.resourcesAdded(c.getValue()); break;
					case REMOVED: l.resourcesRemoved(c.getValue()); break;
					case CONTENT_CHANGED: l.resourcesContentChanged(c.getValue()); break;
					default: l.resourcesChanged(c.getValue());
					}
			if (e.getValue().contains(ResourceChange.MOVED))
				for (IResource[] m : moves)
					l.resourceMoved(m[0], m[1]);
		}
	}
}
