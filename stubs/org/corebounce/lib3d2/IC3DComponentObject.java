/* Stand-in for the 3D library's component interface: a part (face, edge, vertex) names the object it belongs to. */
package org.corebounce.lib3d2;

public interface IC3DComponentObject {
	IC3DMutableObject getSuperObject();
}
