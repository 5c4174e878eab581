/* Stand-in for the 3D library's intersection helpers: mode mapping and a ray/box slab test. */
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.corebounce.math.Vector3Df;

public final class C3DIntersection {
	public static IntersectionMode removeComponentMode(IntersectionMode mode) {
		return mode == IntersectionMode.INTERSECTS_COMPONENT ? IntersectionMode.INTERSECTS_OBJECT : mode;
	}

	public static IntersectionModeRay removeComponentMode(IntersectionModeRay mode) {
		return mode == IntersectionModeRay.NEAREST_COMPONENT ? IntersectionModeRay.NEAREST_OBJECT : mode;
	}

	public static boolean intersectsRayBBox(C3DBoundingBox bb, Vector3Df origin, Vector3Df direction) {
		return rayDistance(bb, origin, direction) >= 0;
	}

	/** Ray parameter t (point = origin + t * direction) where the ray enters the box, 0 if it starts inside, -1 on a miss or without a box. */
	public static float rayDistance(C3DBoundingBox bb, Vector3Df origin, Vector3Df direction) {
		if (bb == null || bb.isEmpty())
			return -1;
		float t0 = 0, t1 = Float.POSITIVE_INFINITY;
		for (int i = 0; i < 3; i++) {
			float o = origin.c[i], d = direction.c[i];
			if (d == 0) {
				if (o < bb.min[i] || o > bb.max[i])
					return -1;
				continue;
			}
			float a = (bb.min[i] - o) / d, b = (bb.max[i] - o) / d;
			t0 = Math.max(t0, Math.min(a, b));
			t1 = Math.min(t1, Math.max(a, b));
		}
		return t0 <= t1 ? t0 : -1;
	}
}
