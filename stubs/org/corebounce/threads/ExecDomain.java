/* Stand-in for the host's execution domains: runs work on the SWT thread through the Display when one exists and
 * the caller is not its thread, else directly on the caller; BUSY adds a busy cursor, THREAD_SWT_POLL runs the work
 * on a new thread while the SWT thread keeps dispatching events. */
package org.corebounce.threads;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public enum ExecDomain {
	SWT, BUSY, THREAD_SWT_POLL;

	public void schedule(Runnable r, Exec mode) {
		final Display d = EXE.getDisplay();
		final boolean onSWT = d == null || d.getThread() == Thread.currentThread();
		if (this == THREAD_SWT_POLL) {
			final Thread t = new Thread(r, name());
			t.start();
			if (mode == Exec.SYNC)
				while (t.isAlive())
					if (d == null || !onSWT || !d.readAndDispatch())
						try {
							t.join(10);
						} catch (InterruptedException e) {
							return;
						}
			return;
		}
		final Runnable job = this == BUSY ? () -> BusyIndicator.showWhile(null, r) : r;
		if (onSWT)
			job.run();
		else if (mode == Exec.SYNC)
			d.syncExec(job);
		else
			d.asyncExec(job);
	}
}
