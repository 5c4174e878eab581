/* Stand-in for the host's growable int list: an int array plus a size. */
package org.corebounce.collections;

import java.util.Arrays;

public class IntList {
	private int[] data;
	private int size;

	public IntList() {
		data = new int[8];
	}

	public IntList(int[] values) {
		data = values.clone();
		size = values.length;
	}

	public void add(int value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2 + 1);
		data[size++] = value;
	}

	public int size() {
		return size;
	}

	public void trimToSize() {
		if (size < data.length)
			data = Arrays.copyOf(data, size);
	}

	/** The backing array; exactly size() long after trimToSize. */
	public int[] _getArray() {
		return data;
	}
}
