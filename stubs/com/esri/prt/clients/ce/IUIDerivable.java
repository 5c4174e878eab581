/* Stand-in for the host's derivable shown in the 3D view, which creates its derivation context on demand. */
package com.esri.prt.clients.ce;

public interface IUIDerivable extends IDerivable {
	void ensureDerivationContext();
}
