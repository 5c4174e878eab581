/* Stand-in for the procedural engine's callback base: only the shared empty map array and the layer coordinate selector. */
package com.esri.prt.clients.ce;

import java.util.Map;

public abstract class AbstractCallbacks {
	@SuppressWarnings("unchecked")
	public static final Map<String, Object>[] EMPTY_MapA = new Map[0];

	public enum CoordSelector {
		LAYER_X, LAYER_Y, LAYER_Z
	}
}
