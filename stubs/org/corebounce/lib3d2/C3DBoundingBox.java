/* Stand-in for the 3D library's bounding box: an axis-aligned box (empty until grown) with union, centre, overlap and relocation. */
package org.corebounce.lib3d2;

import java.util.Arrays;

import org.corebounce.math.Vector3Df;

public class C3DBoundingBox {
	final float[] min = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY };
	final float[] max = { Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };

	public C3DBoundingBox() {
	}

	public C3DBoundingBox(C3DBoundingBox other) {
		System.arraycopy(other.min, 0, min, 0, 3);
		System.arraycopy(other.max, 0, max, 0, 3);
	}

	/** The box of the points x,y,z,... */
	public C3DBoundingBox(float[] vertices) {
		for (int i = 0; i + 2 < vertices.length; i += 3)
			add(vertices[i], vertices[i + 1], vertices[i + 2]);
	}

	public void add(float x, float y, float z) {
		min[0] = Math.min(min[0], x);
		min[1] = Math.min(min[1], y);
		min[2] = Math.min(min[2], z);
		max[0] = Math.max(max[0], x);
		max[1] = Math.max(max[1], y);
		max[2] = Math.max(max[2], z);
	}

	public void add(C3DBoundingBox b) {
		if (!b.isEmpty()) {
			add(b.min[0], b.min[1], b.min[2]);
			add(b.max[0], b.max[1], b.max[2]);
		}
	}

	public boolean isEmpty() {
		return min[0] > max[0];
	}

	public boolean intersects(C3DBoundingBox b) {
		for (int i = 0; i < 3; i++)
			if (b.min[i] > max[i] || b.max[i] < min[i])
				return false;
		return true;
	}

	/** The origin for an empty box. */
	public Vector3Df getCenter() {
		return isEmpty() ? new Vector3Df()
			: new Vector3Df((min[0] + max[0]) / 2, (min[1] + max[1]) / 2, (min[2] + max[2]) / 2);
	}

	public float getMinX() {
		return min[0];
	}

	public float getMinY() {
		return min[1];
	}

	public float getMinZ() {
		return min[2];
	}

	public float getMaxX() {
		return max[0];
	}

	public float getMaxY() {
		return max[1];
	}

	public float getMaxZ() {
		return max[2];
	}

	public void relocate(float dx, float dy, float dz) {
		float[] d = { dx, dy, dz };
		for (int i = 0; i < 3; i++) {
			min[i] += d[i];
			max[i] += d[i];
		}
	}

	@Override
	public String toString() {
		return Arrays.toString(min) + "-" + Arrays.toString(max);
	}
}
