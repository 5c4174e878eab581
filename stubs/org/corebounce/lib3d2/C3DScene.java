/* Stand-in for the renderer's 3D scene. No view exists in this host: no render hosts are attached and no dynamic buffers are used. */
package org.corebounce.lib3d2;

import java.util.Collections;
import java.util.Set;

public class C3DScene {
	public Set<IC3DRenderHost> getAttachedRenderHosts() {
		return Collections.emptySet();
	}

	public boolean hasDynamicBufferObjects() {
		return false;
	}
}
