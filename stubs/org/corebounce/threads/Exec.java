/* Stand-in for the host's execution modes: SYNC waits for the scheduled work, ASYNC returns at once. */
package org.corebounce.threads;

public enum Exec {
	SYNC, ASYNC
}
