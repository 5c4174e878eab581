/* Stand-in for the host's derivable shown in the 3D view (a marker type here). */
package com.esri.prt.clients.ce;

public interface IUIDerivable extends IDerivable {
}
