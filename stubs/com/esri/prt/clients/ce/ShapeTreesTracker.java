/* Stand-in for the procedural engine's shape-tree cache bookkeeping: shape tree ids, the current tree of a context and how often each tree is pinned. */
package com.esri.prt.clients.ce;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ShapeTreesTracker {
	public static final long NO_CACHE = -1L;
	private static final AtomicLong nextSTId = new AtomicLong();

	/** Shape tree id -> in-use count; the engine sets the current tree when it caches one. */
	private final Map<Long, Integer> trees = new HashMap<>();
	long curSTId = NO_CACHE;

	public static String getOIDString(IDerivable d) {
		return d.getUUID() + ":" + d.getSubObjId();
	}

	public static long getShapeTreeCacheKey(IDerivable d, long stId) {
		return stId << 32 | getOIDString(d).hashCode() & 0xffffffffL;
	}

	public static long getNextSTId() {
		return nextSTId.incrementAndGet();
	}

	public synchronized void flushOldUnusedShapeTrees() {
		trees.entrySet().removeIf(e -> e.getValue() == 0 && e.getKey() != curSTId);
	}

	public synchronized void clearShapeTree() {
		curSTId = NO_CACHE;
		flushOldUnusedShapeTrees();
	}

	public synchronized void flushAllUnusedShapeTrees() {
		trees.values().removeIf(n -> n == 0);
		if (!trees.containsKey(curSTId))
			curSTId = NO_CACHE;
	}

	public synchronized long getCurSTIdAndincInUseCount() {
		incSTInUseCount(curSTId);
		return curSTId;
	}

	public synchronized void incSTInUseCount(long id) {
		if (id != NO_CACHE)
			trees.merge(id, 1, Integer::sum);
	}

	public synchronized void decSTInUseCount(long id) {
		trees.computeIfPresent(id, (k, n) -> n - 1);
	}
}
