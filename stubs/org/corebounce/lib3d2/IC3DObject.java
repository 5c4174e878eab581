/* Stand-in for the 3D library's scene object interface: an object with bounds. */
package org.corebounce.lib3d2;

public interface IC3DObject {
	/** null while the object has no bounds. */
	default C3DBoundingBox getBoundingBox() {
		return null;
	}
}
