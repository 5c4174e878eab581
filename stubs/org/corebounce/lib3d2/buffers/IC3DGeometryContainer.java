/* Stand-in for the 3D library's geometry holder interface: geometry that can be moved by an offset. */
package org.corebounce.lib3d2.buffers;

public interface IC3DGeometryContainer {
	void relocate(double dx, double dy, double dz);
}
