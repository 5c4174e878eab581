/* Stand-in for the host's executor helpers: EXE.SYNC runs its run() in an ExecDomain and returns when it is done;
 * the SWT thread is the thread of the existing Display, or any thread when no Display exists. */
package org.corebounce.threads;

import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;

public class EXE {
	public static abstract class SYNC {
		public SYNC(ExecDomain domain) {
			domain.schedule(this::run, Exec.SYNC);
		}

		public abstract void run();
	}

	public static boolean isSWTThread() {
		final Display d = getDisplay();
		return d == null || d.getThread() == Thread.currentThread();
	}

	/** The Display of this thread, else SWT's default Display if one was created (read without creating one). */
	public static Display getDisplay() {
		Display d = Display.getCurrent();
		if (d == null)
			try {
				final Field f = Display.class.getDeclaredField("Default");
				f.setAccessible(true);
				d = (Display) f.get(null);
			} catch (ReflectiveOperationException | RuntimeException e) {
			}
		return d == null || d.isDisposed() ? null : d;
	}
}
