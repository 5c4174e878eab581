/* Stand-in for the 3D library's interface of an owner of a scene origin. */
package org.corebounce.lib3d2.trans;

public interface IC3DOriginProvider {
	C3DOrigin<?> getOrigin();
}
