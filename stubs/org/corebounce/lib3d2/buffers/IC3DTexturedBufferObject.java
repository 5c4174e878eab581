/* Stand-in for the renderer's textured buffer interface: tells whether all faces are convex. */
package org.corebounce.lib3d2.buffers;

public interface IC3DTexturedBufferObject {
	boolean allFacesAreConvex();
}
