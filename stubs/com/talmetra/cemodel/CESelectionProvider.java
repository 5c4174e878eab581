/* Stand-in for the host's scene selection: selected objects, the edit object and its mode, the objects showing shape trees, and their listeners. */
package com.talmetra.cemodel;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.corebounce.lib3d2.ui.ILocalEdits;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.IEditObjectsChangedListener.EditObjectMode;
import org.corebounce.ui.ISTObjectsChangedListener;

public class CESelectionProvider {
	private final Set<Object> selection = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final Set<Object> stObjects = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private final List<IEditObjectsChangedListener> editListeners = new CopyOnWriteArrayList<>();
	private final List<ISTObjectsChangedListener> stListeners = new CopyOnWriteArrayList<>();
	private volatile Object editObject;
	private volatile EditObjectMode mode = EditObjectMode.NONE;

	/** No local-edit session exists in this host. */
	public ILocalEdits getLocalEdits() {
		return null;
	}

	public Object getEditObject() {
		return editObject;
	}

	/** As the host's viewport does when an object is opened for editing. */
	public void setEditObject(Object o, EditObjectMode mode) {
		final Object old = editObject;
		this.mode = mode;
		editObject = o;
		if (old != o)
			for (IEditObjectsChangedListener l : editListeners)
				l.editObjectChanged(old, o);
	}

	public void resetEditObject() {
		setEditObject(null, mode);
	}

	public void resetEditObjectAndMode() {
		mode = EditObjectMode.NONE;
		resetEditObject();
	}

	public EditObjectMode getEditObjectMode() {
		return mode;
	}

	public Set<Object> getSTObjects() {
		return stObjects;
	}

	/** As the host's model hierarchy does when it shows the shape trees of other objects. */
	public void setSTObjects(Collection<?> objs) {
		final Set<Object> old = Collections.newSetFromMap(new IdentityHashMap<>());
		synchronized (stObjects) {
			old.addAll(stObjects);
			stObjects.clear();
			stObjects.addAll(objs);
		}
		for (ISTObjectsChangedListener l : stListeners)
			l.stObjectsChanged(old, stObjects);
	}

	public boolean isSelected(Object o) {
		return selection.contains(o);
	}

	public void addToSelection(Collection<?> objs) {
		selection.addAll(objs);
	}

	public void addEditObjectChangedListener(IEditObjectsChangedListener l) {
		editListeners.add(l);
	}

	public void removeEditObjectChangedListener(IEditObjectsChangedListener l) {
		editListeners.remove(l);
	}

	public void addSTObjectChangedListener(ISTObjectsChangedListener l) {
		stListeners.add(l);
	}

	public void removeSTObjectChangedListener(ISTObjectsChangedListener l) {
		stListeners.remove(l);
	}
}
