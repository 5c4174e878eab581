/* Stand-in for the host's render visibility sets: shows derivation contexts in the 3D views attached to the model's scene (none in this host). */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IRenderableDerivationContext;

import java.util.ArrayList;
import java.util.Collection;

import org.corebounce.lib3d2.IC3DRenderHost;

public final class VisibilityUtilities {
	private VisibilityUtilities() {
	}

	public static void add(CEModel model, Collection<? extends IRenderableDerivationContext> dcs) {
		if (model != null)
			for (IC3DRenderHost rh : model.getUI().getScene().getAttachedRenderHosts())
				rh.getC3DContext().updateObjects(new ArrayList<>(dcs));
	}
}
