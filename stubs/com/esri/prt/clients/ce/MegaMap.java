/* Stand-in for the procedural engine's attribute transfer map: one string-keyed map per derivable, filled in order; close() ends the current derivable's map. */
package com.esri.prt.clients.ce;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MegaMap {
	private final List<Map<String, Object>> maps = new ArrayList<>();
	private Map<String, Object> current = new LinkedHashMap<>();

	public void add(String key, Object value) {
		current.put(key, value);
	}

	public void close() {
		maps.add(current);
		current = new LinkedHashMap<>();
	}

	/** The closed map of the index-th derivable. */
	public Map<String, Object> get(int index) {
		return maps.get(index);
	}
}
