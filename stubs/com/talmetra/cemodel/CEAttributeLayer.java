/* Stand-in for the host's attribute (map) layer, e.g. a terrain; T is the kind of data it maps. */
package com.talmetra.cemodel;

public class CEAttributeLayer<T> extends CELayer {
	private final boolean terrain;

	public CEAttributeLayer(CEModel model, String label, boolean terrain) {
		super(model, label);
		this.terrain = terrain;
	}

	public boolean isTerrainLayer() {
		return terrain;
	}
}
