/* Stand-in for the host's guarded runnable: runs runGuarded() and logs whatever it throws. */
package org.corebounce.ui;

import org.corebounce.rcp.Log;

public abstract class GuardedRunnable implements Runnable {
	public abstract void runGuarded() throws Throwable;

	@Override
	public void run() {
		try {
			runGuarded();
		} catch (Throwable t) {
			Log.get(this).warning(t);
		}
	}
}
