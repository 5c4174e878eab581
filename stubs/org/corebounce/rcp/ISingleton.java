/* Stand-in for the host's marker of singleton services (no members). */
package org.corebounce.rcp;

public interface ISingleton {
}
