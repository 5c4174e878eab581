/* Stand-in for the host's class-file reader: a CONSTANT_String entry (a string literal), whose text is the UTF-8 entry it refers to. */
package org.corebounce.bytecode;

public class CPEString extends CPEntry {
	CPEString(CPEntry[] pool, int ref) {
		super(pool, null, ref);
	}
}
