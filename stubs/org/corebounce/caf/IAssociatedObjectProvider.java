/* Stand-in for the host's associated-objects interface: an object names the objects that belong with it. */
package org.corebounce.caf;

import java.util.Collection;

public interface IAssociatedObjectProvider {
	void getAssociatedObjects(Collection<Object> collection);
}
