/* Stand-in for the host's thread helpers: sleep without a checked InterruptedException. */
package org.corebounce.threads;

public class ThreadUtilities {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
