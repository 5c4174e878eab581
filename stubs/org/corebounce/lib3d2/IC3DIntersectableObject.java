/* Stand-in for the 3D library's picking interface. Default methods only: frustum and raster picking need a view and
 * answer no hit; ray queries test the object's bounding box; RayIntersectionResult collects hits nearest first. */
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.math.Vector3Df;

public interface IC3DIntersectableObject extends IC3DObject {
	enum IntersectionMode {
		INTERSECTS_OBJECT, INTERSECTS_COMPONENT
	}

	enum IntersectionModeRay {
		NEAREST_OBJECT, NEAREST_COMPONENT
	}

	class RayIntersectionResult {
		public static class Entry {
			public final IC3DIntersectableObject object;
			public final float distance;
			public final Vector3Df isect, normal;
			/** The object a selection should take for this hit, e.g. the owner of a hit component. */
			public final IC3DIntersectableObject preference;

			Entry(IC3DIntersectableObject object, float distance, Vector3Df isect, Vector3Df normal,
				IC3DIntersectableObject preference) {
				this.object = object;
				this.distance = distance;
				this.isect = isect;
				this.normal = normal;
				this.preference = preference;
			}
		}

		/** Sorted by distance, nearest first. */
		public final List<Entry> data = new ArrayList<>();

		public void clear() {
			data.clear();
		}

		public void add(IC3DIntersectableObject hit, float distance, Vector3Df isect, Vector3Df normal,
			IC3DIntersectableObject preference) {
			int i = 0;
			while (i < data.size() && data.get(i).distance <= distance)
				i++;
			data.add(i, new Entry(hit, distance, isect, normal, preference));
		}

		public void add(IC3DIntersectableObject hit, float distance, Vector3Df isect, Vector3Df normal) {
			add(hit, distance, isect, normal, null);
		}

		public void add(IC3DIntersectableObject hit, float distance, Vector3Df isect, IC3DIntersectableObject owner) {
			add(hit, distance, isect, null, owner);
		}

		/** Ray parameter t of the point's projection onto the ray origin + t * direction. */
		public static float computeDistance(Vector3Df origin, Vector3Df direction, Vector3Df point) {
			float pd = 0, dd = 0;
			for (int i = 0; i < 3; i++) {
				pd += (point.c[i] - origin.c[i]) * direction.c[i];
				dd += direction.c[i] * direction.c[i];
			}
			return pd / dd;
		}
	}

	default boolean getIntersection(C3DContext ctx, float[] frustum, IntersectionMode mode,
		Collection<IC3DIntersectableObject> out) {
		return false;
	}

	default boolean getIntersection(C3DIntersectionRaster raster, IntersectionMode mode,
		Collection<IC3DIntersectableObject> out) {
		return false;
	}

	default boolean getRayIntersection(C3DContext ctx, float[] frustum, IntersectionModeRay mode, Vector3Df origin,
		Vector3Df direction, RayIntersectionResult out) {
		float t = C3DIntersection.rayDistance(getBoundingBox(), origin, direction);
		if (t < 0)
			return false;
		out.add(this, t, origin.add(direction.mul(t), new Vector3Df()), null, null);
		return true;
	}

	default boolean intersectsRay(Vector3Df origin, Vector3Df direction) {
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
	}

	default int getFaceCount() {
		return 0;
	}
}
