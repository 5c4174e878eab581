/* Stand-in for the renderer's view host interface: gives its render context. */
package org.corebounce.lib3d2;

public interface IC3DRenderHost {
	C3DContext getC3DContext();
}
