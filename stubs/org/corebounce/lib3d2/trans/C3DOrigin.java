/* Stand-in for the 3D library's scene origin: the offset (x,y,z) that local coordinates are relative to; nothing
 * relocates it in this host, so forbidding and allowing relocation change nothing. */
package org.corebounce.lib3d2.trans;

public class C3DOrigin<T> {
	public static final C3DOrigin<?> ZERO = new C3DOrigin<>(0, 0, 0);

	private final double[] offset;

	public C3DOrigin(double x, double y, double z) {
		offset = new double[] { x, y, z };
	}

	public double[] getOffset(double[] out) {
		System.arraycopy(offset, 0, out, 0, 3);
		return out;
	}

	public void preventRelocate() {
	}

	public void allowRelocate() {
	}
}
