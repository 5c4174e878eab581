/* Stand-in for the 3D library's convexifier interface: turns a polygon's vertices into a convex outline. */
package org.corebounce.lib3d2.buffers;

public interface IC3DConvexifier {
	float[] convexify(float[] vertices);
}
