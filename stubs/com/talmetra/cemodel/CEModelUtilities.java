/* Stand-in for the host's scene-model helpers: attribute sources (kept as "<name>.src" in the attribute map), position seeds, layer lists, object ids. */
package com.talmetra.cemodel;

import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.IDerivable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class CEModelUtilities {
	private CEModelUtilities() {
	}

	/** A hash of the coordinates' bits, folded into the engine's seed range [0, 714025). */
	public static int computeSeed(float[] pos) {
		int h = 17;
		for (float f : pos)
			h = 31 * h + Float.floatToIntBits(f);
		return Math.floorMod(h, 714025);
	}

	/** A new, mutable list; this scene model has no environment (light, panorama) layers, so it holds all layers. */
	public static List<CELayer> getAllButEnvironmentLayers(CEModel model) {
		return new ArrayList<>(model.getLayers());
	}

	public static void setAttributeSource(IAttributeSourceProvider obj, String nameWithPrefix, UUID source, CEModel model) {
		setAttributeSourceNoUpdate(obj, nameWithPrefix, source, model.getAttributeMap());
		model.getAttributeMap().changed(obj);
	}

	/** source null: back to the default (the rule's value). */
	public static void setAttributeSourceNoUpdate(IAttributeSourceProvider obj, String nameWithPrefix, UUID source, CEObjectAttributeMap attrs) {
		attrs.set(obj, nameWithPrefix + ".src", source);
	}

	/** The object's (or its parent's) source, as the instance that was set; null = default. */
	public static UUID getAttributeSource(IAttributeSourceProvider obj, String nameWithPrefix, CEObjectAttributeMap attrs) {
		return attrs.find(obj, nameWithPrefix + ".src") instanceof UUID u ? u : null;
	}

	/** "uuid:subObjId". */
	public static String toString(IDerivable d) {
		return d.getUUID() + ":" + d.getSubObjId();
	}
}
