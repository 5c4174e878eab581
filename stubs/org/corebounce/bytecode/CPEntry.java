/* Stand-in for the host's class-file reader: a constant-pool entry; its text is its own value or that of the entry it refers to. */
package org.corebounce.bytecode;

public class CPEntry {
	final CPEntry[] pool;
	final Object value;
	final int ref;

	CPEntry(CPEntry[] pool, Object value, int ref) {
		this.pool = pool;
		this.value = value;
		this.ref = ref;
	}

	public String stringValue() {
		return value != null ? value.toString() : pool[ref].stringValue();
	}
}
