/* Stand-in for the procedural engine's read-back mesh; no geometry is read back in this phase. */
package com.esri.prt.clients.ce;

public class MeshWrapper {
}
