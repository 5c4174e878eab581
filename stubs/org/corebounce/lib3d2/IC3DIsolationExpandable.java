/* Stand-in for the 3D library's isolation interface: an isolated object adds the objects that go with it. */
package org.corebounce.lib3d2;

import java.util.Set;

public interface IC3DIsolationExpandable {
	void isolationExpand(Set<IC3DObject> target);
}
