/* Stand-in for the host's inspector attribute row: its default foreground and the text form of attribute values. */
package com.talmetra.cemodel;

import com.esri.lang.cga.CGABackendInfo;
import com.talmetra.cemodel.attributes.Array2D;

import java.lang.reflect.Array;

import org.eclipse.swt.graphics.Color;

public class AttributeRow {
	/** null: the viewer's default foreground. */
	public static final Color oneObjectForeground = null;

	/** Arrays as "[a,b;c,d]" (rows split by ';'), null as "". */
	public static String value2string(Object value) {
		if (value == null)
			return "";
		if (!(value instanceof Array2D a))
			return value.toString();
		final StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < a.getTotalSize(); i++)
			s.append(i == 0 ? "" : i % a.getNumColumns() == 0 ? ";" : ",").append(Array.get(a.getValues(), i));
		return s.append(']').toString();
	}

	public static class ArrayRow {
		/** Parses "[a,b;c,d]" (brackets and quotes optional) into an Array2D of the array type; null if malformed. */
		public static Object parse(String text, CGABackendInfo.Type type) {
			text = text.trim();
			if (text.startsWith("[") && text.endsWith("]"))
				text = text.substring(1, text.length() - 1);
			final String[] rows = text.trim().isEmpty() ? new String[0] : text.split(";", -1);
			final int cols = rows.length == 0 ? 0 : rows[0].split(",", -1).length;
			final Object values = Array.newInstance(type.getDefaultValue().getClass().getComponentType(), rows.length * cols);
			try {
				for (int r = 0; r < rows.length; r++) {
					final String[] cells = rows[r].split(",", -1);
					if (cells.length != cols)
						return null;
					for (int c = 0; c < cols; c++) {
						final String v = cells[c].trim();
						Array.set(values, r * cols + c, switch (type.toSimpleType()) {
						case BOOL -> Boolean.valueOf(v);
						case FLOAT -> Double.valueOf(v);
						case STR -> v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
						});
					}
				}
			} catch (NumberFormatException e) {
				return null;
			}
			return new Array2D(values, rows.length);
		}
	}
}
