/* Stand-in for the host's job helpers: job priorities mapped to Eclipse Job priorities. */
package org.corebounce.threads;

import org.eclipse.core.runtime.jobs.Job;

public class JobUtilities {
	public enum Priority {
		INTERACTIVE(Job.INTERACTIVE), SHORT(Job.SHORT), LONG(Job.LONG), BUILD(Job.BUILD);

		final int value;

		Priority(int value) {
			this.value = value;
		}
	}
}
