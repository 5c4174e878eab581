/* Stand-in for the host's coalescing SWT runner: requests made before the pending run starts are merged into one
 * Display.asyncExec of runOnSWTThread(); without a Display it runs at once. */
package org.corebounce.ui;

import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.threads.EXE;
import org.eclipse.swt.widgets.Display;

public abstract class SWTAsyncExecOnce {
	private final AtomicBoolean pending = new AtomicBoolean();

	public abstract void runOnSWTThread();

	public void asyncExec() {
		if (!pending.compareAndSet(false, true))
			return;
		final Runnable r = () -> {
			pending.set(false);
			runOnSWTThread();
		};
		final Display d = EXE.getDisplay();
		if (d == null)
			r.run();
		else
			d.asyncExec(r);
	}
}
