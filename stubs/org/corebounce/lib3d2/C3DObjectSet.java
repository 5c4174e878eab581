/* Stand-in for the 3D library's scene object set: the model's intersectable objects in insertion order, with bounds and box queries. */
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class C3DObjectSet {
	private static final float[] FLAT_FRUSTUM = new float[24];
	private final Set<IC3DIntersectableObject> objects = new LinkedHashSet<>();

	/** The current pick frustum as 6 planes (a,b,c,d); no view picks here, so it stays zero. */
	public static float[] getFlatFrustum() {
		return FLAT_FRUSTUM;
	}

	public synchronized void add(IC3DIntersectableObject o) {
		objects.add(o);
	}

	public synchronized void addAll(Collection<? extends IC3DIntersectableObject> objs) {
		objects.addAll(objs);
	}

	public synchronized void removeAll(Collection<?> objs) {
		objects.removeAll(objs);
	}

	/** No view flags exist here: plain membership. */
	public synchronized boolean containsNoViewflags(Object o) {
		return objects.contains(o);
	}

	public synchronized IC3DIntersectableObject[] getAll() {
		return objects.toArray(new IC3DIntersectableObject[0]);
	}

	/** The union of the members' boxes; members without a box are left out. */
	public synchronized C3DBoundingBox getBoundingBox() {
		C3DBoundingBox r = new C3DBoundingBox();
		for (IC3DIntersectableObject o : objects)
			if (o.getBoundingBox() != null)
				r.add(o.getBoundingBox());
		return r;
	}

	/** A new list of the members whose box overlaps bb. */
	public synchronized Collection<IC3DIntersectableObject> getPotentialIntersection(C3DBoundingBox bb) {
		List<IC3DIntersectableObject> r = new ArrayList<>();
		for (IC3DIntersectableObject o : objects) {
			C3DBoundingBox b = o.getBoundingBox();
			if (b != null && b.intersects(bb))
				r.add(o);
		}
		return r;
	}
}
