/* Stand-in for the host's background job: an Eclipse Job of a family that runs the runnable handed to it with the
 * job's progress monitor and then counts down the caller's latch. */
package org.corebounce.threads;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CountDownLatch;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class RunnableContextJob extends Job implements IRunnableContext {
	private final Object family;
	private IRunnableWithProgress runnable;
	private CountDownLatch latch;

	public RunnableContextJob(String name, JobUtilities.Priority priority, Object family) {
		super(name);
		this.family = family;
		setPriority(priority.value);
	}

	/** Schedules this job to run r; latch (may be null) is counted down when r has ended, also on failure. */
	public void run(IRunnableWithProgress r, CountDownLatch latch) {
		runnable = r;
		this.latch = latch;
		schedule();
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress r) throws InterruptedException {
		run(r, null);
		if (!fork)
			join();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			runnable.run(monitor);
			return Status.OK_STATUS;
		} catch (InvocationTargetException e) {
			return new Status(IStatus.ERROR, IDUtilities.id(getClass()), getName(), e.getCause());
		} catch (InterruptedException e) {
			return Status.CANCEL_STATUS;
		} finally {
			if (latch != null)
				latch.countDown();
		}
	}

	@Override
	public boolean belongsTo(Object f) {
		return f == family;
	}
}
