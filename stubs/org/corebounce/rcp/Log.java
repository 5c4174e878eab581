/* Stand-in for the host's logging: writes level, owner id and message (and stack trace) to stderr. */
package org.corebounce.rcp;

public class Log {
	private final String owner;

	private Log(String owner) {
		this.owner = owner;
	}

	public static Log get(Object owner) {
		return new Log(IDUtilities.id(owner instanceof Class ? (Class<?>) owner : owner.getClass()));
	}

	public void warning(Throwable t) {
		warning(String.valueOf(t), t);
	}

	public void warning(String message) {
		warning(message, null);
	}

	public void warning(String message, Throwable t) {
		synchronized (System.err) {
			System.err.println("WARNING [" + owner + "] " + message);
			if (t != null)
				t.printStackTrace();
		}
	}
}
