/* Stand-in for the host's inspector input: the objects under inspection; every row of the inspector shows them all. */
package org.corebounce.inspectors;

public class InspectorInput<T> {
	private final T[] objects;

	public InspectorInput(T[] objects) {
		this.objects = objects;
	}

	public T[] getObjects(Object element) {
		return objects;
	}
}
