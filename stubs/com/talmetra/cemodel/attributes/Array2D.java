/* Stand-in for the host's 2D attribute array: a flat row-major primitive or String array with its row count. */
package com.talmetra.cemodel.attributes;

import com.esri.lang.cga.CGABackendInfo;

import java.lang.reflect.Array;
import java.util.Objects;

public class Array2D {
	private final Object values;
	private final int rows;

	public Array2D(Object values, int rows) {
		this.values = values;
		this.rows = rows;
	}

	public Object getValues() {
		return values;
	}

	public int getNumRows() {
		return rows;
	}

	public int getNumColumns() {
		return rows == 0 ? 0 : getTotalSize() / rows;
	}

	public int getTotalSize() {
		return Array.getLength(values);
	}

	/** The type's default; an array type gets a one-row Array2D of its (empty) default array. */
	public static Object getDefaultValue(CGABackendInfo.Type type) {
		return type.isArray() ? new Array2D(type.getDefaultValue(), 1) : type.getDefaultValue();
	}

	/** Compared by content (attribute rows compare values with Objects.deepEquals). */
	@Override
	public boolean equals(Object o) {
		return o instanceof Array2D && ((Array2D) o).rows == rows && Objects.deepEquals(values, ((Array2D) o).values);
	}

	@Override
	public int hashCode() {
		return rows;
	}
}
