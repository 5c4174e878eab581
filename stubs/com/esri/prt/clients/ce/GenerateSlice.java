/* Stand-in for the procedural engine's generation scheduler: counts the generations currently running. */
package com.esri.prt.clients.ce;

import java.util.concurrent.atomic.AtomicInteger;

public class GenerateSlice {
	static final AtomicInteger active = new AtomicInteger();

	public static int getActiveGenerates() {
		return active.get();
	}
}
