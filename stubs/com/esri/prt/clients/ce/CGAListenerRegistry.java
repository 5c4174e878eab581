/* Stand-in for the host's registry of rule-engine listeners: a thread-safe list of ICGAListener instances. */
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class CGAListenerRegistry {
	private static final Collection<ICGAListener> listeners = new CopyOnWriteArrayList<>();

	public static Collection<ICGAListener> getCGAListeners() {
		return listeners;
	}

	public static void addCGAListener(ICGAListener l) {
		listeners.add(l);
	}

	public static void removeCGAListener(ICGAListener l) {
		listeners.remove(l);
	}
}
