/* Stand-in for the 3D library's editable-object marker interface. */
package org.corebounce.lib3d2;

public interface IC3DMutableObject {
}
