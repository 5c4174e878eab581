/* Stand-in for the host's inspector input filter: narrows the inspected objects and filters the inspector's rows. */
package org.corebounce.inspectors;

import org.eclipse.jface.viewers.ViewerFilter;

public interface IInspectorInputFilter<T> {
	T[] filterInput(T[] input);

	ViewerFilter newFilter(InspectorInput<T> input);
}
