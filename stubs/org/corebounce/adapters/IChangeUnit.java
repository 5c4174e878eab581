/* Stand-in for the host's change-unit contract: a unit collects changes of its model and commits them in one go. */
package org.corebounce.adapters;

import java.util.Collection;

public interface IChangeUnit<M> {
	/** Returns true while changes are pending for commitChanges. */
	boolean addChange(ChangeCore.Change change, M sender, Object affected, Collection<?> properties);

	void commitChanges();
}
