/* Stand-in for the host's listener on the set of objects whose shape trees are shown. */
package org.corebounce.ui;

import java.util.Set;

public interface ISTObjectsChangedListener {
	void stObjectsChanged(Set<Object> oldSTObjects, Set<Object> stObjects);
}
