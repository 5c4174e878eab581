/* Stand-in for the 3D library's snapping interface: an intersectable object giving its sampling position in the XZ plane. */
package org.corebounce.lib3d2;

import org.corebounce.math.Vector3Df;

public interface IC3DUIVertexProvider extends IC3DIntersectableObject {
	Vector3Df getSamplingPosXZ();
}
