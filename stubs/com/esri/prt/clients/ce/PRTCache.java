/* Stand-in for the procedural engine's asset cache; capturing the files it reads is left to a later phase, so captures stay empty. */
package com.esri.prt.clients.ce;

import java.util.HashSet;
import java.util.Set;

public class PRTCache {
	private static final PRTCache instance = new PRTCache();

	public static PRTCache getDefault() {
		return instance;
	}

	public Set<String> startCapture() {
		return new HashSet<>();
	}

	public void endCapture(Set<String> capture) {
	}
}
