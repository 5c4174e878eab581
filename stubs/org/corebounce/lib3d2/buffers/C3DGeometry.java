/* Stand-in for the 3D library's polygon geometry: keeps vertices (x,y,z), polygon indices and per-face vertex counts;
 * gives its bounds, counts, vertex copies, faces/edges/vertices as parts, and relocates. Picking is that of
 * IC3DIntersectableObject's defaults (no frustum hit without a view; rays against the bounding box). */
package org.corebounce.lib3d2.buffers;

import java.util.Arrays;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;

public class C3DGeometry implements IC3DGeometryContainer, IC3DIntersectableObject {
	protected final float[] vertices;
	protected final int[] indices, counts;
	private final C3DBoundingBox bb;

	/** One polygon over all vertices (none if there are no vertices). */
	public C3DGeometry(float[] vertices) {
		this(vertices, new int[vertices.length / 3], vertices.length < 3 ? new int[0] : new int[] { vertices.length / 3 });
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
	}

	public C3DGeometry(float[] vertices, int[] indices, int[] counts) {
		this.vertices = vertices;
		this.indices = indices;
		this.counts = counts;
		bb = new C3DBoundingBox(vertices);
	}

	/** A vertex, edge or face of this geometry, given by its vertex numbers. */
	public class Part implements IC3DIntersectableObject {
		private final int[] vi;

		Part(int... vi) {
			this.vi = vi;
		}

		public IC3DIntersectableObject getVertex(int index) {
			return new Part(vi[index]);
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			C3DBoundingBox b = new C3DBoundingBox();
			for (int i : vi)
				b.add(vertices[3 * i], vertices[3 * i + 1], vertices[3 * i + 2]);
			return b;
		}
	}

	private int faceStart(int face) {
		int s = 0;
		for (int f = 0; f < face; f++)
			s += counts[f];
		return s;
	}

	public Part getEdge(int face, int edge) {
		int s = faceStart(face);
		return new Part(indices[s + edge], indices[s + (edge + 1) % counts[face]]);
	}

	public Part getFace(int face) {
		int s = faceStart(face);
		return new Part(Arrays.copyOfRange(indices, s, s + counts[face]));
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return bb;
	}

	@Override
	public int getFaceCount() {
		return counts.length;
	}

	public int getVertexCount() {
		return vertices.length / 3;
	}

	/** The centroid of the convexified vertices. */
	public Vector3Df getSamplingPosInXZPlane(IC3DConvexifier convexifier) {
		float[] v = convexifier.convexify(vertices);
		Vector3Df r = new Vector3Df();
		for (int i = 0; i < v.length; i++)
			r.c[i % 3] += v[i] * 3 / v.length;
		return r;
	}

	public void copyVertices(float[] data, int offset) {
		System.arraycopy(vertices, 0, data, offset, vertices.length);
	}

	/** Copies the vertices plus the origin's offset. */
	public void copyVertices(double[] data, int offset, C3DOrigin<?> origin) {
		double[] o = origin.getOffset(new double[3]);
		for (int i = 0; i < vertices.length; i++)
			data[offset + i] = vertices[i] + o[i % 3];
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		double[] d = { dx, dy, dz };
		for (int i = 0; i < vertices.length; i++)
			vertices[i] += d[i % 3];
		bb.relocate((float) dx, (float) dy, (float) dz);
	}
}
