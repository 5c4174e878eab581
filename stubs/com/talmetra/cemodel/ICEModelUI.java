/* Stand-in for the host's view side of a scene model: its 3D scene and renderer. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.NativeRender;

import org.corebounce.lib3d2.C3DScene;

public interface ICEModelUI {
	C3DScene getScene();

	NativeRender getNativeRender();

	boolean isInteractiveUpdateInProgress();
}
