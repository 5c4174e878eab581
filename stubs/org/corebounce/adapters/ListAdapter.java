/* Stand-in for the host's list model adapter: holds the rows a subclass builds from its model. */
package org.corebounce.adapters;

import java.util.List;

public abstract class ListAdapter<T> {
	private List<T> rows;

	protected abstract T createRow(T input);

	public abstract List<T> getFromModel();

	public abstract T addRow(T input, int index);

	public void set(List<T> rows) {
		this.rows = rows;
	}

	public List<T> get() {
		return rows;
	}
}
