/* Stand-in for the 3D library's interface of an owner of a scene object set. */
package org.corebounce.lib3d2;

public interface IC3DObjectSetProvider {
	C3DObjectSet getC3DObjectSet();
}
