/* Stand-in for the host's street-graph layer: a scene layer whose objects are shown one by one. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IDerivableSource;

public class CEGraphLayer extends CELayer {
	public CEGraphLayer(CEModel model, String label) {
		super(model, label);
	}

	/** Shown if the layer is and the object is one of its objects. */
	public boolean computeObjectVisibility(IDerivableSource source) {
		return hasToBeDisplayed() && getLayerObjects().contains(source);
	}
}
