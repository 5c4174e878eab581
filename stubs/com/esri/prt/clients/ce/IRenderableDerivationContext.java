/* Stand-in for the host's derivation context that the renderer can draw and pick. */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.IC3DIntersectableObject;

public interface IRenderableDerivationContext extends IC3DIntersectableObject {
	IDerivable getDerivable();

	boolean hasRenderHandle();
}
