/* Stand-in for the host's contract of objects that stand for other scene objects. */
package org.corebounce.ui;

import java.util.Collection;

public interface ISubstitutable {
	int getSubstitutedObjectCount();

	void getSubstitutedObjects(Collection<Object> target);
}
