/* Stand-in for the host's inspector interface: an object names further objects the inspector shows with it. */
package org.corebounce.inspectors;

import java.util.Collection;

public interface IAssociatedInspectorObjectProvider {
	void getAssociatedInspectorObjects(Collection<Object> collection);
}
