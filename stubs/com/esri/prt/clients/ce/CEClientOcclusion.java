/* Stand-in for the procedural engine's occlusion bookkeeping: counts how many derivables track each occlusion set key. */
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CEClientOcclusion {
	private static final Map<Long, Integer> tracked = new ConcurrentHashMap<>();

	public static void addHandleTracking(long occlusionSetKey) {
		tracked.merge(occlusionSetKey, 1, Integer::sum);
	}

	public static void removeHandleTracking(long occlusionSetKey) {
		tracked.computeIfPresent(occlusionSetKey, (k, n) -> n > 1 ? n - 1 : null);
	}
}
