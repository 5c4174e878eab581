/* Stand-in for the host's math library vector: three floats x,y,z in c, with scaling and addition. */
package org.corebounce.math;

public class Vector3Df {
	public final float[] c;

	public Vector3Df() {
		c = new float[3];
	}

	public Vector3Df(float x, float y, float z) {
		c = new float[] { x, y, z };
	}

	/** A new vector this * s. */
	public Vector3Df mul(float s) {
		return new Vector3Df(c[0] * s, c[1] * s, c[2] * s);
	}

	/** Sets result to this + other and returns it. */
	public Vector3Df add(Vector3Df other, Vector3Df result) {
		for (int i = 0; i < 3; i++)
			result.c[i] = c[i] + other.c[i];
		return result;
	}
}
