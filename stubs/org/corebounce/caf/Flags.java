/* Stand-in for the host's adaptable-field flags: the flag values only. */
package org.corebounce.caf;

public interface Flags {
	enum Flag {
		LABEL, HIDDEN, NO_SCRIPTING
	}
}
