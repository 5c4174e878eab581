/* Stand-in for the 3D library's terrain sampler interface: height at x/z, sampled under its lock after setupEnv. */
package org.corebounce.lib3d2;

public interface IC3DSampler {
	Object getLock();

	void setupEnv();

	float sample(float x, float z);
}
