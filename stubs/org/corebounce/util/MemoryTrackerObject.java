/* Stand-in for the host's memory-tracked objects: subclasses report a name, info text and size in bytes. */
package org.corebounce.util;

public abstract class MemoryTrackerObject {
	public abstract String getMemoryTrackerName();

	public abstract String getMemoryTrackerInfo();

	public abstract long getMemoryTrackerSize();
}
