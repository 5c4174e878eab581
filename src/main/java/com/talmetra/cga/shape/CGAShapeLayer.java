/*
 * A deprecated model layer with no visible behaviour: it reports no layer objects, ignores
 * modifications and drops legacy journal operations. Its only state is an annotated map from UUID
 * to derivation attribute records.
 */
package com.talmetra.cga.shape;

import com.talmetra.cejournal.CEJournal;
import com.talmetra.cejournal.CEOperation;
import com.talmetra.cejournal.ILegacyHandler;
import com.talmetra.cejournal.annotation.CEContainer;
import com.talmetra.cejournal.annotation.CEMember;
import com.talmetra.cemodel.CEModelLayer;
import com.talmetra.cemodel.ICELayerObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.corebounce.collections.IdentityHashMap;

@CEContainer
@Deprecated
public class CGAShapeLayer extends CEModelLayer implements ILegacyHandler {

	/**
	 * Plain record of public annotated fields; neither constructor sets anything, so the fields
	 * stay null or zero until assigned from outside.
	 */
	@CEContainer
	public static class DerivationAttributes {

		@CEMember
		public Map<String, Object> attributes;

		@CEMember
		public String initialShapeSymbol;

		@CEMember
		public String ruleSet;

		@CEMember
		public float[] geometryVertices;

		@CEMember
		public int[] geometryIndices;

		@CEMember
		public int[] geometryCounts;

		@CEMember
		public int seed;

		@CEMember
		public String label;

		@CEMember
		public UUID sourceUUID;

		public DerivationAttributes() {
		}

		public DerivationAttributes(CEJournal journal) {
		}

	}

	/**
	 * Starts empty, and no code in this class reads or fills it.
	 */
	@Deprecated
	@CEMember
	public Map<UUID, DerivationAttributes> derivationAttributes = new IdentityHashMap<>();

	@Deprecated
	public CGAShapeLayer(CEJournal journal) {
		super(journal);
	}

	@Override
	public Collection<? extends ICELayerObject> getLayerObjects(boolean wellDefined) {
		// Empty whatever wellDefined is, so callers never see objects from this layer.
		return Collections.emptyList();
	}

	@Override
	protected void modifyNoUpdate(Collection<? extends ICELayerObject> removeLayerObjects, Collection<? extends ICELayerObject> addLayerObjects, boolean wellDefined) {
	}

	@Override
	public void handle(CEOperation operation, CEJournal journal, int version, Object parent) {
	}

}
