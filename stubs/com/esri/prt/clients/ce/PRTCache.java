/* Stand-in for the procedural engine's asset cache: records the files the engine reads (as file URIs) in every capture
 * started and not yet ended. */
package com.esri.prt.clients.ce;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PRTCache {
	private static final PRTCache instance = new PRTCache();
	private final List<Set<String>> captures = new CopyOnWriteArrayList<>();

	public static PRTCache getDefault() {
		return instance;
	}

	public Set<String> startCapture() {
		final Set<String> capture = ConcurrentHashMap.newKeySet();
		captures.add(capture);
		return capture;
	}

	public void endCapture(Set<String> capture) {
		captures.removeIf(c -> c == capture);
	}

	void read(File f) {
		for (Set<String> c : captures)
			c.add(f.toURI().toString());
	}
}
