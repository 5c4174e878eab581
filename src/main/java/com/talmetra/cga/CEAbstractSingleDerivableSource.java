/*
 * Scene geometry that is itself the single derivable of its own source: getDerivables returns a
 * one-element array holding this object. Rule settings (rule file, start rule, random seed,
 * auto-derive flag) live in the model's attribute map under "/ce/rule/..." keys, while the UI
 * derivation context and the occlusion handle are held in fields. ensureDerivationContext creates
 * the context lazily and may register it with visibility sets; dispose removes the object from
 * DCache, then tears down the context and the occlusion handle before the geometry itself.
 * Attribute lists come from the rule file found for this object and are looked up again on every
 * call.
 */
package com.talmetra.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IGenerateContext;
import com.talmetra.cejournal.CEJournal;
import com.talmetra.cemodel.CEGeometry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.ICEModelUI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.ClassUtilities;

public abstract class CEAbstractSingleDerivableSource extends CEGeometry implements ITypeLabelProvider,
		IDerivable
{
	/**
	 * Uses the plug-in's shared log; if the plug-in has not started yet, getDefault creates an
	 * instance and prints a warning.
	 */
	static final Log log = Activator.getDefault().log;

	private UIDerivationContext derivationContext;
	/**
	 * Zero means no handle, which is what hasOcclusionHandle tests.
	 */
	private long occlusionHandle;
	
	// Here we assume that every IDCSynchronizable has a 1:1 relation with IDerivable. This is true for meshes and random geometry (abstract static model), but not for layers (up to 5 rules per layer plus attributes) so have to look for a different pattern in the case of layers.
	private final IDerivable[] derivableArray = new IDerivable[] { this };

	public CEAbstractSingleDerivableSource(CEModel model, String name, float[][] vertices, int[][] indices, int[][] faces, CEGeometry.Material[] materials, UUID uuid)
	{
		super(model, name, vertices, indices, faces, materials, uuid);
	}

	public CEAbstractSingleDerivableSource(CEJournal journal)
	{
		super(journal);
	}

	@Override
	public void dispose()
	{
		// A second dispose returns here without touching the cache, context or handle again.
		if (isDisposed())
		{
			return;
		}

		DCache.remove(this);
		disposeDerivationContext();
		disposeOcclusionHandle();
		super.dispose();
	}

	@Override
	public IDerivableSource getDerivableSource()
	{
		return this;
	}
	
	public IC3DGeometryContainer getGeometryContainer() {
		return this;
	}

	@Override
	public final IDerivable[] getDerivables(boolean onlyVisible)
	{
		return derivableArray;
	}

	public void ensureDerivationContext()
	{
		if (derivationContext == null)
		{
			// Created once and reused on later calls; it joins the visibility sets only if, at
			// creation time, the layer exists and has to be displayed.
			derivationContext = CGAUtilities.createDerivationContextForUI(this, getModel());

			if (getLayer() != null && getLayer().hasToBeDisplayed())
			{
				CGAUtilities.addToVisibilitySets(derivationContext);
			}
		}

		// Runs on every call, not only after creation, so each attached render host is asked again
		// to isolate this object if it is expandable.
		ICEModelUI modelUI = getModel().getUI();
		
		if (modelUI != null) {
			// TODO this need to be moved to UIDerivationContext via an event!!!!!
			// maybe not because we might not want to derive here to isolate in all cases
			for (IC3DRenderHost rh : modelUI.getScene().getAttachedRenderHosts()) {
				rh.getC3DContext().addToIsolationIfExpandable(this);
			}
		}

		// Fails under assertions if a context that was already disposed is still held here.
		assert (!derivationContext.isDisposed());
	}
	
	@Override
	public UIDerivationContext getDerivationContext() {
		return this.derivationContext;
	}

	@Override
	public void disposeDerivationContext()
	{
		if (derivationContext != null)
		{
			assert (!derivationContext.isDisposed());

			// Leaves the visibility sets only when the layer is visible; the context is disposed
			// and cleared either way.
			if (getLayer() != null && getLayer().isVisible())
			{
				CGAUtilities.removeFromVisibilitySets(derivationContext);
			}
			
			derivationContext.dispose();
			derivationContext = null;
		}
	}

	public final Object[] getChildren(Object parent)
	{
		return ClassUtilities.EMPTY_ObjectA;
	}

	@Override
	public final String getRuleBase()
	{
		// A disposed object and a missing attribute both yield "", so callers never receive null.
		if (isDisposed())
		{
			return "";
		}

		String ret = getModel().getAttributeMap().getString(this, "/ce/rule/ruleFile");
		return (ret != null) ? ret : "";
	}

	@Override
	public final void setRuleBase(String ruleBase)
	{
		CGAUtilities.setRuleBase(this, ruleBase);
	}

	@Override
	public String getStartRule()
	{
		// Passes false to get the start rule in its short form; getStartRuleFQ passes true for the
		// fully qualified one.
		return CGAUtilities.getStartRuleFQ(getModel(), this, false);
	}

	@Override
	public final String getStartRuleFQ()
	{
		return CGAUtilities.getStartRuleFQ(getModel(), this, true);
	}

	@Override
	public final void setStartRule(String rule)
	{
		// Writes only when the value changes, so an unchanged rule never causes an attribute map
		// put.
		if (!getStartRule().equals(rule))
		{
			getModel().getAttributeMap().put(this, "/ce/rule/startRule", rule);
		}
	}

	@Override
	public int getSeed()
	{
		CEObjectAttributeMap attrs = getModel().getAttributeMap();
		
		// lazy creation of attribute
		if (!attrs.hasValue(CGABackendInfo.SimpleType.FLOAT, this, "/ce/rule/randomSeed")) {
			// The first read creates the seed from the bounding box center using putNoUpdate, so
			// reading it causes no model update; the stored float is truncated to int on return.
			attrs.putNoUpdate(this, "/ce/rule/randomSeed", CEModelUtilities.computeSeed(getBoundingBox().getCenter().c));
		}
		
		return (int)attrs.getFloatVal(this, "/ce/rule/randomSeed");
	}

	@Override
	public void setSeed(int seed)
	{
		// Unlike the lazy creation in getSeed, this uses put rather than putNoUpdate.
		getModel().getAttributeMap().put(this, "/ce/rule/randomSeed", seed);
	}

	@Override
	public CGAAttributeList getAttributeListForInspector(int attributeListIndex)
	{
		CERuleFile rf = CERuleFile.getRuleFile(this);
		// The index is not range-checked here; null is returned when no rule file is found for
		// this object.
		return (rf == null) ? null : rf.getAttributeLists()[attributeListIndex];
	}

	@Override
	public CGAAttributeList getAttributeList(int attributeListIndex)
	{
		return getAttributeListForInspector(attributeListIndex);
	}

	public String getAttributeListLabel(int attributeListIndex)
	{
		CERuleFile rf = CERuleFile.getRuleFile(this);
		return (rf == null) ? null : rf.getAttributeLists()[attributeListIndex].toString();
	}

	@Override
	public int getNumAttributeLists()
	{
		CERuleFile rf = CERuleFile.getRuleFile(this);
		return (rf == null) ? 0: rf.getAttributeLists().length;
	}

	public void setDeriveAutomatically(boolean autoDerive)
	{
		getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/autoDerive", autoDerive);
	}

	@Override
	public boolean getDeriveAutomatically()
	{
		// Returns false when the attribute is absent or not stored as a boolean.
		if (getModel().getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL, this, "/ce/rule/autoDerive")) {
			return getModel().getAttributeMap().getBooleanVal(this, "/ce/rule/autoDerive");
		}
		
		return false;
	}

	public Vector3Df getSamplingPosXZ()
	{
		return super.getSamplingPoint();
	}

	public String getName()
	{
		return getLabel();
	}

	public void fillAttributes(IGenerateContext gc)
	{
		CGAUtilities.fillDerivationAttributes(this, gc);
	}

	@Override
	public void relocate(double dx, double dy, double dz)
	{
		super.relocate(dx, dy, dz);

		if (derivationContext != null)
		{
			derivationContext.relocate(dx, dy, dz);
		}
	}

	@Override
	public long getOcclusionHandle()
	{
		return occlusionHandle;
	}

	public void setOcclusionHandle(long handle, long occlusionSets)
	{
		// The old handle and the occlusion sets are passed to OcclusionHandles after the field
		// already holds the new handle.
		long oh = this.occlusionHandle;
		this.occlusionHandle = handle;
		OcclusionHandles.getInstance().addOrRemoveDerivable(this, oh, occlusionSets);
	}

	@Override
	public void disposeOcclusionHandle() {
		long oh = this.occlusionHandle;
		// Cleared before notifying OcclusionHandles, which receives the previous handle.
		this.occlusionHandle = 0;
		OcclusionHandles.getInstance().removeDerivable(this, oh);
	}

	@Override
	public boolean hasOcclusionHandle() {
		return occlusionHandle != 0;
	}

	public boolean isTransient() {
		return false;
	}

	public Iterator<Object> scriptObjectIterator()
	{
		List<Object> ret = new ArrayList<>();
		// The first element is the derivation context, which is null if ensureDerivationContext
		// was never called; this object follows.
		ret.add(getDerivationContext());

		for (IDerivable d : getDerivables(false))
		{
			ret.add(d);
		}

		return ret.iterator();
	}
}
