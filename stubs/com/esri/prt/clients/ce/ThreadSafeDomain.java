/* Stand-in for the procedural engine's thread-safe native calls: handles are counters kept in live sets per kind until disposed
 * (they carry no geometry yet); convex hulls in the XZ plane; workspace file listing by pattern. */
package com.esri.prt.clients.ce;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class ThreadSafeDomain {
	private static final AtomicLong lastHandle = new AtomicLong();
	static final Set<Long> renderer = ConcurrentHashMap.newKeySet(), intersector = ConcurrentHashMap.newKeySet(),
			shapePicker = ConcurrentHashMap.newKeySet(), occlusion = ConcurrentHashMap.newKeySet();

	/** A new handle, registered as live in the given set. */
	static long newHandle(Set<Long> kind) {
		final long h = lastHandle.incrementAndGet();
		kind.add(h);
		return h;
	}

	public static void disposeFromRenderer(long handle) {
		renderer.remove(handle);
	}

	public static void disposeFromIntersector(long handle) {
		intersector.remove(handle);
	}

	public static void disposeFromShapePicker(long handle) {
		shapePicker.remove(handle);
	}

	public static void disposeOcclusionHandle(long handle, long occlusionSetKey) {
		occlusion.remove(handle);
	}

	public static void relocateIntersectorHandle(long handle, double dx, double dy, double dz) {
	}

	public static void relocateShapePickerEntry(long handle, double dx, double dy, double dz) {
	}

	/** The convex hull in the XZ plane of x,y,z triples, as triples in hull order (monotone chain). */
	public static float[] convexify(float[] v) {
		final int n = v.length / 3;
		if (n < 3)
			return v;
		final Integer[] idx = new Integer[n];
		for (int i = 0; i < n; i++)
			idx[i] = i;
		Arrays.sort(idx, (a, b) -> v[3 * a] != v[3 * b] ? Float.compare(v[3 * a], v[3 * b]) : Float.compare(v[3 * a + 2], v[3 * b + 2]));
		final int[] h = new int[2 * n];
		int k = 0;
		for (int j = 0, t = 2; j < 2 * n - 1; j++) {
			final int i = idx[j < n ? j : 2 * n - 2 - j];
			if (j == n)
				t = k + 1;
			while (k >= t && cross(v, h[k - 2], h[k - 1], i) <= 0)
				k--;
			h[k++] = i;
		}
		final float[] r = new float[3 * (k - 1)];
		for (int j = 0; j < k - 1; j++)
			System.arraycopy(v, 3 * h[j], r, 3 * j, 3);
		return r;
	}

	private static float cross(float[] v, int o, int a, int b) {
		return (v[3 * a] - v[3 * o]) * (v[3 * b + 2] - v[3 * o + 2]) - (v[3 * a + 2] - v[3 * o + 2]) * (v[3 * b] - v[3 * o]);
	}

	/**
	 * The workspace files whose full path matches a quoted pattern, each followed by ';'. A pattern starting with '$' is a
	 * regular expression (a closing '$' anchors it; one that does not compile matches nothing), otherwise '*' and '?' are
	 * the wildcards.
	 */
	public static String listFiles(IProject project, WSResolveMap rm, String pattern) throws IOException {
		final String p = pattern.substring(1, pattern.length() - 1);
		final Pattern rx;
		try {
			rx = Pattern.compile(p.startsWith("$") ? p.substring(1) : "\\Q" + p.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E");
		} catch (PatternSyntaxException e) {
			return "";
		}
		final StringBuilder b = new StringBuilder();
		try {
			ResourcesPlugin.getWorkspace().getRoot().accept(r -> {
				if (r.getType() == IResource.FILE && rx.matcher(r.getFullPath().toString()).matches())
					b.append(r.getFullPath()).append(';');
				return true;
			});
		} catch (CoreException e) {
			throw new IOException(e);
		}
		return b.toString();
	}
}
