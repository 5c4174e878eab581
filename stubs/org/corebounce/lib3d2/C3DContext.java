/* Stand-in for the renderer's per-view context. No view renders here: it keeps the set of visible objects; isolation and redraw requests do nothing. */
package org.corebounce.lib3d2;

import java.util.Collection;

public class C3DContext {
	private final C3DObjectSet visible = new C3DObjectSet();

	public boolean isInIsolation(IC3DObject o) {
		return false;
	}

	public void addToIsolationIfExpandable(IC3DObject o) {
	}

	public C3DObjectSet getVisibleObjects() {
		return visible;
	}

	public void removeObjects(Collection<?> objects) {
		visible.removeAll(objects);
	}

	public void updateObjects(Collection<?> objects) {
	}
}
