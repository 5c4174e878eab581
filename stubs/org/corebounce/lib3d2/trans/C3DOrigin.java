/* Stand-in for the 3D library's scene origin: the offset (x,y,z) that local coordinates are relative to, and a count of
 * callers that currently forbid relocating it. */
package org.corebounce.lib3d2.trans;

public class C3DOrigin<T> {
	public static final C3DOrigin<?> ZERO = new C3DOrigin<>(0, 0, 0);

	private final double[] offset;
	private int preventCount;

	public C3DOrigin(double x, double y, double z) {
		offset = new double[] { x, y, z };
	}

	public double[] getOffset(double[] out) {
		System.arraycopy(offset, 0, out, 0, 3);
		return out;
	}

	public synchronized void preventRelocate() {
		preventCount++;
	}

	public synchronized void allowRelocate() {
		preventCount--;
	}

	public synchronized boolean isRelocatable() {
		return preventCount <= 0;
	}
}
