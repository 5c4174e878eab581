/* Stand-in for the host's procedural shape: an object the rule engine derives models from (rule file, start rule, seed, context). */
package com.esri.prt.clients.ce;

import java.util.EnumSet;

import org.corebounce.adapters.ListAdapter;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.IC3DObject;

public interface IDerivable extends IAttributeSourceProvider, IC3DObject {
	/** What a generation produces (ATTR_USAGE: attribute tracking, MESH: read-back geometry); the sets name the usual combinations. */
	enum Generate {
		ATTR_USAGE, MESH;

		public static final EnumSet<Generate> STD_DERIVE = EnumSet.noneOf(Generate.class);
		public static final EnumSet<Generate> STD_DERIVE_AND_EVAL = EnumSet.of(ATTR_USAGE);
		public static final EnumSet<Generate> STD_DERIVE_SHAPETREE = EnumSet.noneOf(Generate.class);
		public static final EnumSet<Generate> STD_DERIVE_SHAPETREE_EVAL = EnumSet.of(ATTR_USAGE);
		public static final EnumSet<Generate> FOR_SHAPE_RENDER = EnumSet.noneOf(Generate.class);
		public static final EnumSet<Generate> GEOMETRY_READBACK = EnumSet.of(MESH);
	}

	IDerivableSource getDerivableSource();

	DerivationContext getDerivationContext();

	void disposeDerivationContext();

	boolean isDisposed();

	String getRuleBase();

	void setRuleBase(String ruleBase);

	String getStartRule();

	String getStartRuleFQ();

	void setStartRule(String rule);

	int getSeed();

	void setSeed(int seed);

	boolean getDeriveAutomatically();

	long getOcclusionHandle();

	boolean hasOcclusionHandle();

	void disposeOcclusionHandle();

	String getLabel(Object o);

	C3DBoundingBox getBoundingBox();

	ListAdapter<? extends IAttributeSourceRow> getAttributeListForInspector(int index);

	/** Called by the engine before it hands models to a derivable's context. */
	void ensureDerivationContext();

	/** Called by the engine to fill the derivable's attributes into the context's MegaMap. */
	void fillAttributes(IGenerateContext gc);
}
