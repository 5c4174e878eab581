/* Stand-in for the renderer's picking raster: a type only; no view picks in this host. */
package org.corebounce.lib3d2;

public class C3DIntersectionRaster {
}
