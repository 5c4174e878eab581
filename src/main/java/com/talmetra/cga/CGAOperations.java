/*
 * Provides undoable operations that set the rule file, start rule and random seed on a group of
 * derivables. Each operation method switches on OP. DO and REDO apply the change, UNDO restores
 * values that the state object captured when it was built, and COMMIT passes the model and state
 * to OperationManager.execute. So a state must be built before anything is changed. When a rule
 * file is assigned, each rule attribute on each derivable also gets a source: the object's own
 * value, a shape key, or a layer.
 */
package com.talmetra.cga;

import static com.talmetra.cemodel.AttributeOperations.applyAttributes;
import static com.talmetra.cemodel.CEModelUtilities.computeSeed;
import static com.talmetra.cemodel.CEModelUtilities.getAllButEnvironmentLayers;
import static com.talmetra.cemodel.CEModelUtilities.setAttributeSource;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashMap;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.threads.Exec;

public final class CGAOperations {

	/**
	 * Holds the targets, the requested rule file and start rule, and a snapshot of the targets'
	 * attributes. The snapshot is the only thing that UNDO uses.
	 */
	public static class AssignRuleFileState {
		final String ruleFile;
		final String startRule;
		final IDerivable[] derivables;
		final CEObjectAttributeMap oldAttrs;

		public AssignRuleFileState(CEModel model, IDerivable[] derivables, String ruleFile, String startRule) {
			this.ruleFile = ruleFile;
			this.startRule = startRule;
			this.derivables = derivables;
			// The snapshot is taken here, so it records the attributes as they are before DO runs.
			oldAttrs = new CEObjectAttributeMap(derivables, model.getAttributeMap());
		}

		/**
		 * Equality and hash stay identity-based, as in Object.
		 */
		@Override
		public boolean equals(Object obj) {
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

	}

	public static void assignRuleFile(OP op, CEModel model, AssignRuleFileState state) {
		switch (op) {
		case DO:
		case REDO:
			try {
				for (IDerivable d : state.derivables) {
					d.setRuleBase(state.ruleFile);
				}
				// The rule file is resolved inside the current project's rules folder. If no
				// CERuleFile comes back, the derivables keep the new rule base but lose their
				// recorded sources.
				final CERuleFile ruleFile = CERuleFile.get(CEProjectFolders.resolveFile(CEFolder.RULES, CEFolder.getCurrentProject(), state.ruleFile, true));
				if(ruleFile != null) {
					setAttributeSources(ruleFile, state.derivables, model.getAttributeMap(), model);
				}
				else {
					//reset src attributes
					final CEObjectAttributeMap attrs = model.getAttributeMap();
					for(final IDerivable d : state.derivables) {
						// A fresh set per derivable keeps names from one object from being deleted
						// on another.
						final Set<String> names = new HashSet<>();
						attrs.getNames(d.getUUID(), d.getSubObjId(), names);
						for(final String name : names) {
							// Only the ".src" entries are removed, so the attribute values
							// themselves survive a failed rule-file load.
							if(name.endsWith(".src")) {
								attrs.removeNoUpdate(d, name);
							}
						}
					}
				}
			} catch (Throwable t) {
				// Any failure is logged here, and the rule base is set again so the targets
				// still point at the requested file.
				Activator.getDefault().log.warning(t);
				for (IDerivable d : state.derivables) {
					d.setRuleBase(state.ruleFile);
				}			
			}
			break;
		case UNDO:
			// UNDO does not reverse each step. It reapplies the whole attribute snapshot taken
			// when the state was constructed.
			applyAttributes(model, state.oldAttrs);
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
		}
	}
	
	/**
	 * Sets only the start rule. UNDO uses the same attribute snapshot as assignRuleFile, so both
	 * operations can share one AssignRuleFileState.
	 */
	public static void assignStartRule(OP op, CEModel model, AssignRuleFileState state) {
		switch (op) {
		case DO:
		case REDO:
			for (IDerivable d : state.derivables) {
				d.setStartRule(state.startRule);
			}
			break;
		case UNDO:
			applyAttributes(model, state.oldAttrs);
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
		}
	}

	/**
	 * WARNING: O(N^2) on objects and attributes!
	 */
	private static void setAttributeSources(CERuleFile ruleFile, IDerivable[] ds, final CEObjectAttributeMap attrs, final CEModel model) {
		
		// Visible layers sort first, then by UUID in descending order. prepareLayerAttrMap keeps
		// this order in a LinkedHashMap, so the fallback scan picks the first visible layer that
		// offers a name.
		final List<CELayer> layers = getAllButEnvironmentLayers(model);
		Collections.sort(layers, new Comparator<CELayer>() {
			@Override
			public int compare(CELayer a, CELayer b) {
				if (a.isVisible() && !b.isVisible()) {
					return -1;
				}
				else if (!a.isVisible() && b.isVisible()) {
					return 1;
				}
				else {
					// The arguments are swapped (b before a), which makes the UUID order
					// descending.
					return b.getUUID().compareTo(a.getUUID());
				}
			}
		});
		final Map<UUID, Map<Type, Set<String>>> map = prepareLayerAttrMap(layers);
		/*
		 * Attributes in file
		 */
		if (ruleFile.getInfo() != null) {
			for (CGAEntry a : ruleFile.getInfo().getAttributes()) {
				final Type type = a.getReturnType().toType();
				final String name = a.getName();
				// The source id is the fixed prefix plus the attribute name, for example "height"
				// becomes "/ce/rule/height".
				final String id = "/ce/rule/" + name;
				final boolean hidden = a.getAnnotation(Annotation.Enum.HIDDEN.label) != null;
				for (IDerivable d : ds) {
					setAttributeSources(d, type, id, name, attrs, model, map, hidden);
				}
			}
		}
		/*
		 * Attributes from imports
		 */
		for (ImportedRuleFile file : ruleFile.getImports()) {
			for (CGAEntry a : file.getAttributes()) {
				final Type type = a.getReturnType().toType();
				final String name = a.getName();
				final String id = "/ce/rule/" + name;
				for (IDerivable d : ds) {
					setAttributeSources(d, type, id, name, attrs, model, map, false);
				}
			}
		}
	}

	/**
	 * Builds, for each layer, one set per Type of the names its function attribute offers. A layer
	 * without a function attribute still gets an empty set for every Type, so later lookups for
	 * that layer find a set rather than null.
	 */
	private static Map<UUID, Map<Type, Set<String>>> prepareLayerAttrMap(List<CELayer> layers) {
		final Map<UUID, Map<Type, Set<String>>> map = new LinkedHashMap<>();
		for (CELayer layer : layers) {
			final Map<Type, Set<String>> typeMap = new HashMap<>();
			for (final Type type : CGABackendInfo.Type.values()) {
				final Set<String> names = new HashSet<>();
				if(layer.getFunctionAttribute() != null) {
					CollectionUtilities.addAll(names, layer.getFunctionAttribute().getAttributeNames(type));
				}
				typeMap.put(type, names);
			}
			map.put(layer.getUUID(), typeMap);
		}
		return map;
	}

	/**
	 * Chooses a source in this order and stops at the first match. First, a layer that prefers
	 * layer connections (non-array types only). Then a value on the object or its parent, an array
	 * on the object or its parent, and a shape key. Next, for strings only, an array with the same
	 * name. Last, the derivable's own layer and then every layer in sorted order. If nothing
	 * matches, no source is set.
	 */
	private static void setAttributeSources(IDerivable d, Type type, String id, String name, CEObjectAttributeMap attrs, CEModel model, Map<UUID, Map<Type, Set<String>>> map, boolean hidden) {
		
		final CELayer layer = (d.getContainer() instanceof CELayer) ? (CELayer) d.getContainer() : null;
		if (!type.isArray()) {
			if (layer != null && layer.getFunctionAttribute() != null && layer.getFunctionAttribute().preferLayerAttributeConnections()) {
				if(setLayerAttributeSource(d, type, id, name, model, map, layer)) return;
			}
		}
		
		if (!type.isArray() && attrs.hasValueObjectOrParent(type.toSimpleType(), d, name)) {
			UUID attrSrc = CEObjectAttributeMap.OBJECT_UUID; 
			// A value is present but counts as unset when it is a NaN float or a string equal to
			// the marker below. The source is then set to null, not to the object.
			if (type == Type.FLOAT && Double.isNaN(attrs.getFloat(d, name))) {
				attrSrc = null;
			}
			if (type == Type.STR && attrs.getString(d, name).equals("\ue000")) {
				attrSrc = null;
			}
			setSource(d, id, attrSrc, model);
			return;
		}
		else if (type.isArray() && attrs.hasArrayObjectOrParent(type.toSimpleType(), d, name)) {
			setSource(d, id, CEObjectAttributeMap.OBJECT_UUID, model);
			return;
		}
		else if (AbstractAttributeSourceRow.hasShapeKey(attrs, name, type, d)) {
			setSource(d, id, CEObjectAttributeMap.SHAPE_UUID, model);
			return;
		}
		else if(type == Type.STR) {
			final Set<String> arrayNames = new HashSet<>();
			model.getAttributeMap().getArrayNamesObjectAndParent(d, arrayNames);
			if(arrayNames.contains(name)) {
				setSource(d, id, CEObjectAttributeMap.OBJECT_UUID, model);
				return;
			}
		}
		// Hidden and array attributes never take a layer as their source.
		if (!hidden && !type.isArray()) {
			if(setLayerAttributeSource(d, type, id, name, model, map, layer)) return;
			for (Map.Entry<UUID, Map<Type, Set<String>>> entry : map.entrySet()) {
				if (setAttributeSources(d, type, id, name, model, entry.getKey(), entry.getValue())) {
					return;
				}
			}
		}
	}

	private static boolean setLayerAttributeSource(IDerivable d, Type type, String id, String name, CEModel model, Map<UUID, Map<Type, Set<String>>> map, CELayer layer) {
		if(layer == null) {
			return false;
		}
		return setAttributeSources(d, type, id, name, model, layer.getUUID(), map.get(layer.getUUID()));
	}

	/**
	 * Returns true after setting the layer as the source when that layer's set for the type
	 * contains the name. Callers use the result to stop searching.
	 */
	private static boolean setAttributeSources(IDerivable d, Type type, String id, String name, CEModel model, UUID layerID, Map<Type, Set<String>> typeMap) {
		final Set<String> set = typeMap.get(type);
		if (set.contains(name)) {
			setSource(d, id, layerID, model);
			return true;
		}
		return false;
	}
	
	private static void setSource(IDerivable d, String id, UUID src, CEModel model) {
		setAttributeSource(d, id, src, model);
	}

	/**
	 * Sets the start rule first and then the rule file. One UNDO reapplies the shared snapshot,
	 * which covers both changes.
	 */
	public static void assignRuleFileAndStartRule(OP op, CEModel model, AssignRuleFileState state) {
		switch (op) {
		case DO:
		case REDO:
			CGAOperations.assignStartRule(op, model, state);
			CGAOperations.assignRuleFile(op, model, state);
			break;
		case UNDO:
			applyAttributes(model, state.oldAttrs);
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
		}
	}

	/**
	 * The seed comes from the centre of the bounding box, so objects at the same position get the
	 * same initial seed.
	 */
	public static int initSeed(IDerivable derivable) {
		return initSeed(derivable.getBoundingBox().getCenter().c);
	}

	public static int initSeed(float[] pos) {
		return computeSeed(pos);
	}

	/**
	 * Multiplies by 4096, adds 150889 and reduces modulo 714025. For example, 1 gives 4096 +
	 * 150889 = 154985. From 524288 upward the shift wraps around int, and Java's % keeps the sign,
	 * so the result can be negative.
	 */
	public static int incSeed(int seed) {
		return ((seed << 12) + 150889) % 714025;
	}
	
	/**
	 * Recomputes each seed from position. UNDO writes back the seeds that SetSeedState stored when
	 * it was built.
	 */
	public static void resetSeed(OP op, CEModel model, SetSeedState state) {
		switch (op) {
		case DO:
		case REDO:
			for (IDerivable d : state.keySet()) {
				d.setSeed(initSeed(d));
			}
			break;
		case UNDO:
			for (Entry<IDerivable, Integer> entry : state.entrySet()) {
				entry.getKey().setSeed(entry.getValue());
			}
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
		}
	}
	
	/**
	 * Gives every target the same seed. COMMIT forwards the seed as well, so the operation can be
	 * replayed with that value.
	 */
	public static void setSeed(OP op, CEModel model, SetSeedState state, int seed) {
		switch (op) {
		case DO:
		case REDO:
			for (IDerivable d : state.keySet()) {
				d.setSeed(seed);
			}
			break;
		case UNDO:
			for (Entry<IDerivable, Integer> entry : state.entrySet()) {
				entry.getKey().setSeed(entry.getValue());
			}
			break;
		case COMMIT:
			OperationManager.execute(null, model, state, seed);
		}
	}
	
	/**
	 * Advances each seed by one incSeed step and, unless immediate mode is on, queues an
	 * asynchronous derivation of all targets. UNDO restores the stored seeds and derives again in
	 * the same way.
	 */
	public static void updateSeedAndGenerate(OP op, CEModel model, SetSeedState state) {
		switch (op) {
		case DO:
		case REDO:
			for (IDerivable d : state.keySet()) {
				d.setSeed(incSeed(d.getSeed()));
			}
			if (!CGAUtilities.getImmediateMode()) {
				CGAUtilities.deriveMultiple(Exec.ASYNC, state.keySet().toArray(new IDerivable[state.size()]));
			}
			break;
		case UNDO:
			for (Entry<IDerivable, Integer> entry : state.entrySet()) {
				entry.getKey().setSeed(entry.getValue());
			}
			if (!CGAUtilities.getImmediateMode()) {
				CGAUtilities.deriveMultiple(Exec.ASYNC, state.keySet().toArray(new IDerivable[state.size()]));
			}
			break;
		case COMMIT:
			OperationManager.execute(null, model, state);
		}
	}

	/**
	 * Maps each derivable, by identity, to its seed at construction. The keys are the targets and
	 * the values are what UNDO restores.
	 */
	public static class SetSeedState extends IdentityHashMap<IDerivable, Integer> {
		private static final long serialVersionUID = 1376251379226781116L;

		public SetSeedState(final CEModel model, IDerivable[] derivables) {
			for (IDerivable derivable : derivables) {
				put(derivable, derivable.getSeed());
			}
		}
	}

}
