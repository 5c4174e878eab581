/* Stand-in for the host's disposable contract. */
package org.corebounce.rcp;

public interface IDisposable {
	void dispose();
}
