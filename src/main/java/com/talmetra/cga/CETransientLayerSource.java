/*
 * Wraps a layer's geometry as a derivable source whose model and label come from that layer, and
 * keeps the layer so getLayerObject can return it.
 */
package com.talmetra.cga;

import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CELayer;

public class CETransientLayerSource extends CESingleDerivableSource {
	private final CELayer	layer;

	public CETransientLayerSource(CELayer parent, float[][] allVerts, int[][] indices, int[][] faces, CEGeometry.Material[] materials) {
		super(parent.getModel(), parent.getLabel(), allVerts, indices, faces, materials);
		this.layer = parent;
	}

	/**
	 * Takes flat vertex and index arrays plus per-face counts instead of nested arrays.
	 */
	public CETransientLayerSource(CELayer parent, float[] allVerts, int[] allIndices, int[] faceCounts) {
		super(parent.getModel(), parent.getLabel(), allVerts, allIndices, faceCounts);
		this.layer = parent;
	}

	public CELayer getLayerObject() {
		return this.layer;
	}
}
