/* Stand-in for the 3D library's terrain alignment interface: the alignment kinds only. */
package org.corebounce.lib3d2;

public interface IHeightmapAlignable {
	enum EAlignFunction {
		TRANSLATE_TO_HIGHEST
	}
}
