/*
 * Callback receiving the CERuleFile that changed; OcclusionHandles implements it.
 */
package com.talmetra.cga;

public interface ICERuleFileChangedListener {
	public void changed(CERuleFile rf);
}
