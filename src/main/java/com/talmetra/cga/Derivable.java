/*
 * Represents one derived shape, a sub-object identified by an index, of an IDerivableSource inside
 * a CEModel, and exposes it to the UI, inspectors, scripting, picking and snapping. Rule settings
 * (rule file, start rule, seed, auto-derive) live in the model's attribute map keyed by this
 * object, and are also written to the source when it carries IAssignRulesToSourceMarker. Geometric
 * queries all go to the C3DGeometry given by setGeometry, so that call must come before any of
 * them. A DerivationContext is created lazily by ensureDerivationContext, and dispose releases it
 * together with the occlusion handle and the DCache entry.
 */
package com.talmetra.cga;

import com.esri.lang.cga.CGABackendInfo;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IGenerateContext;
import com.esri.prt.clients.ce.IUIDerivable;
import com.esri.prt.clients.ce.ThreadSafeDomain;
import com.talmetra.cemodel.CEGraphEdge;
import com.talmetra.cemodel.CEGraphLayer;
import com.talmetra.cemodel.CEGraphNode;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CEUIEditable;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.ICEStreetBlock;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CEProjectFolders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAssociatedObjectProvider;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.IPromoteToDerivableSource;
import org.corebounce.caf.ITypeLabelProvider;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.inspectors.IAssociatedInspectorObjectProvider;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.IC3DUIVertexProvider;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.buffers.IC3DConvexifier;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.Vector3Df;
import org.corebounce.script.IScriptObjectContainer;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public final class Derivable extends CEUIEditable implements IUIDerivable, IPathResolver, ITypeLabelProvider,
	IAssociatedObjectProvider, IC3DUIVertexProvider, IC3DIsolationExpandable, IAssociatedInspectorObjectProvider,
	IScriptObjectContainer<Object> {
	/**
	 * Maps a type label to one image location per ImageSize ordinal; addTypeToImage fills it and
	 * getImageDescriptor reads it, and null slots fall back to the dynamic-shape icons.
	 */
	private static final Map<String, ImageLocation[]> IMAGE_MAP = new HashMap<String, ImageLocation[]>();
	private static final String DEFAULT_LABEL = "Shape";

	/**
	 * Every intersection, bounding-box, face and vertex query delegates here, so it must be set
	 * first; transient derivables hold TRANSIENT_GEOMETRY.
	 */
	protected C3DGeometry geometry;
	protected final IDerivableSource derivableSource;
	protected UIDerivationContext derivationContext;
	/**
	 * Sub-object id; together with the source UUID it forms the identity used by equals and
	 * hashCode.
	 */
	protected final int index;
	/**
	 * Zero means no handle, which is the test hasOcclusionHandle applies.
	 */
	private long occlusionHandle;

	private boolean disposed;
	private String typeLabel;

	/**
	 * Scratch buffers shared by all instances; each query clears them first and only uses them to
	 * learn whether the geometry was hit.
	 */
	private static final ArrayList<IC3DIntersectableObject> tmpResult = new ArrayList<IC3DIntersectableObject>();
	private static final IC3DIntersectableObject.RayIntersectionResult tmpRayResult = new IC3DIntersectableObject.RayIntersectionResult();
	/**
	 * Passed to the geometry when computing the XZ sampling position for snapping.
	 */
	private static final IC3DConvexifier theConvexifier = new IC3DConvexifier() {
		public float[] convexify(float[] vertices) {
			return ThreadSafeDomain.convexify(vertices);
		}
	};

	public Derivable(int index, IDerivableSource derivableSource) {
		this.index = index;
		this.derivableSource = derivableSource;
		// A stored name is kept; setLabel does nothing while the model or its attribute map is
		// absent, in which case getLabel later reports "unnamed".
		if (!hasLabel())
			setLabel(DEFAULT_LABEL);
		// The type label is the key into IMAGE_MAP and so picks the icon.
		typeLabel = I18N.SHAPE.value();
	}

	public void setGeometry(C3DGeometry geometry) {
		this.geometry = geometry;
	}

	public void dispose() {
		// The disposed flag makes repeated calls no-ops; the cache entry, derivation context and
		// occlusion handle are released before the flag is set.
		if (isDisposed())
			return;

		DCache.remove(this);
		disposeDerivationContext();
		disposeOcclusionHandle();
		this.disposed = true;
	}

	@Override
	public boolean isDisposed() {
		return disposed;
	}

	// IUIEditable Interface Implementation ---

	@AdaptableField(name = "Name", flags = Flags.Flag.LABEL)
	public final String getLabel() {
		// hasLabel checks for a null model or map first, so this returns "unnamed" instead of
		// dereferencing them.
		if (!hasLabel())
			return "unnamed";
		return getModel().getAttributeMap().getString(this, "/ce/name");
	}

	@AdaptableField(name = "Name")
	public final void setLabel(String label) {
		final CEModel model = getModel();
		if (model == null)
			return;
		final CEObjectAttributeMap attributeMap = model.getAttributeMap();
		if (attributeMap == null)
			return;
		attributeMap.putNoUpdate(this, "/ce/name", label);
	}

	private boolean hasLabel() {
		final CEModel model = getModel();
		if (model == null)
			return false;
		final CEObjectAttributeMap attributeMap = model.getAttributeMap();
		if (attributeMap == null)
			return false;
		return attributeMap.hasValue(CGABackendInfo.SimpleType.STR, this, "/ce/name");
	}

	// IC3DSingleObject interface implementation ---

	@Override
	public IDerivableSource getDerivableSource() {
		return derivableSource;
	}

	public IC3DGeometryContainer getGeometryContainer() {
		return geometry;
	}

	// IDerivable Interface Implementation ---

	@Override
	public String getRuleBase() {
		final String ruleBase = getModel().getAttributeMap().getString(this, "/ce/rule/ruleFile");
		// A missing rule file yields the empty string, never null.
		return ruleBase != null ? ruleBase : ""; //$NON-NLS-1$
	}

	@Override
	public void setRuleBase(String ruleBase) {
		// The source also receives the rule file when it carries the marker, then CGAUtilities
		// applies it to this derivable.
		if (getDerivableSource() instanceof IAssignRulesToSourceMarker)
			getModel().getAttributeMap().put(getDerivableSource(), "/ce/rule/ruleFile", ruleBase);
		CGAUtilities.setRuleBase(this, ruleBase);
	}

	@Override
	public String getStartRule() {
		// The false flag here and the true flag in getStartRuleFQ are the only difference between
		// the two getters.
		return CGAUtilities.getStartRuleFQ(getModel(), this, false);
	}

	@Override
	public String getStartRuleFQ() {
		return CGAUtilities.getStartRuleFQ(getModel(), this, true);
	}

	@Override
	public void setStartRule(String startRule) {
		if (getDerivableSource() instanceof IAssignRulesToSourceMarker)
			getModel().getAttributeMap().put(getDerivableSource(), "/ce/rule/startRule", startRule);
		getModel().getAttributeMap().put(this, "/ce/rule/startRule", startRule);
	}

	@Override
	public int getSeed() {
		// The seed is computed lazily from the bounding-box centre and stored, so the first call
		// needs geometry; it is stored as a float and truncated to int on return.
		if (!getModel().getAttributeMap().hasValue(CGABackendInfo.SimpleType.FLOAT, this, "/ce/rule/randomSeed"))
			getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/randomSeed",
				CEModelUtilities.computeSeed(getBoundingBox().getCenter().c));
		return (int) getModel().getAttributeMap().getFloatVal(this, "/ce/rule/randomSeed");
	}

	@Override
	public void setSeed(int seed) {
		if (getDerivableSource() instanceof IAssignRulesToSourceMarker)
			getModel().getAttributeMap().put(getDerivableSource(), "/ce/rule/randomSeed", seed);
		getModel().getAttributeMap().put(this, "/ce/rule/randomSeed", seed);
	}

	@Override
	public boolean getDeriveAutomatically() {
		// An absent value counts as false.
		if (!getModel().getAttributeMap().hasValue(CGABackendInfo.SimpleType.BOOL, this, "/ce/rule/autoDerive"))
			return false; // disabled by default
		return getModel().getAttributeMap().getBooleanVal(this, "/ce/rule/autoDerive");
	}

	/**
	 * Unlike the seed and start-rule setters, this writes with putNoUpdate for both the source and
	 * this object.
	 */
	public void setDeriveAutomatically(boolean derive) {
		if (getDerivableSource() instanceof IAssignRulesToSourceMarker)
			getModel().getAttributeMap().putNoUpdate(getDerivableSource(), "/ce/rule/autoDerive", derive);
		getModel().getAttributeMap().putNoUpdate(this, "/ce/rule/autoDerive", derive);
	}

	@Override
	public DerivationContext getDerivationContext() {
		return derivationContext;
	}

	@Override
	public void disposeDerivationContext() {
		if (derivationContext == null)
			return;
		// A context held here must not already have been disposed elsewhere.
		assert (!derivationContext.isDisposed());
		Object container = getContainer();
		// It is removed from the visibility sets only when the container is not a CELayer or is a
		// visible one, before the context is disposed and dropped so a later
		// ensureDerivationContext builds a fresh one.
		if (!(container instanceof CELayer) || ((CELayer) container).isVisible())
			CGAUtilities.removeFromVisibilitySets(derivationContext);
		derivationContext.dispose();
		derivationContext = null;
	}

	@Override
	public UUID getUUID() {
		return derivableSource.getUUID();
	}

	@Override
	public int getSubObjId() {
		return index;
	}

	@Override
	public Object getContainer() {
		return derivableSource.getContainer();
	}

	// IUIDerivable Interface Implementation ---

	public void ensureDerivationContext() {
		// The context is created once and joins the visibility sets only when
		// computeObjectVisibility says the object is shown.
		if (derivationContext == null) {
			derivationContext = CGAUtilities.createDerivationContextForUI(this, getModel());
			if (computeObjectVisibility(derivableSource, getContainer()))
				CGAUtilities.addToVisibilitySets(derivationContext);
		}

		// check if by derive the scene entered isolation ...
		ICEModelUI cemodelUI = getModel().getUI();
		// For each attached render host whose context reports this object as in isolation,
		// addToIsolationIfExpandable is called, so isolationExpand can add the source and
		// derivation context.
		if (cemodelUI != null) {
			Set<IC3DRenderHost> renderhosts = cemodelUI.getScene().getAttachedRenderHosts();
			for (IC3DRenderHost renderHost : renderhosts) {
				C3DContext ctx = renderHost.getC3DContext();
				if (ctx.isInIsolation(this))
					ctx.addToIsolationIfExpandable(this);
			}
		}

		assert (!derivationContext.isDisposed());
	}

	private boolean computeObjectVisibility(IDerivableSource derivableSource, Object container) {

		// CEGraphLayer is tested before CELayer, so a graph layer's per-object rule wins; any
		// other container counts as visible.
		if (container instanceof CEGraphLayer) {
			CEGraphLayer layer = (CEGraphLayer) container;
			return layer.computeObjectVisibility(derivableSource);
		} else if (container instanceof CELayer) {
			CELayer layer = (CELayer) container;
			return layer.hasToBeDisplayed();
		}

		return true;
	}

	// IC3DSingleObject Interface Implementation ---

	// ///////////////////////////////////////////////////////////////////////////////
	// ////////////// QUERY FOR INTERSECTION ////////////////////////////////

	/** performs a query into the intersection data structure */
	public boolean getIntersection(C3DContext cullerContext, float[] frustumPlanes,
		IC3DIntersectableObject.IntersectionMode type, Collection<IC3DIntersectableObject> ioList) {
		// Component mode is stripped, so the geometry only answers hit or miss and the whole
		// derivable, not its parts, goes into ioList.
		tmpResult.clear();

		if (geometry.getIntersection(cullerContext, frustumPlanes, C3DIntersection.removeComponentMode(type), tmpResult)) {
			ioList.add(this);
			return true;
		}

		return false;
	}

	public boolean getIntersection(C3DIntersectionRaster intersectionRaster,
		IC3DIntersectableObject.IntersectionMode type, Collection<IC3DIntersectableObject> ioList) {
		tmpResult.clear();

		if (geometry.getIntersection(intersectionRaster, C3DIntersection.removeComponentMode(type), tmpResult)) {
			// ioList may be null here, in which case only the boolean result is reported.
			if (ioList != null)
				ioList.add(this);
			return true;
		}

		return false;
	}

	public boolean getIntersectionComponent(C3DContext ctx, float[] frustumPlanes, IC3DIntersectableObject.IntersectionMode type,
		Collection<IC3DIntersectableObject> ioList) {
		// The mode is passed unchanged, so the geometry adds its own component hits to ioList.
		return geometry.getIntersection(ctx, frustumPlanes, type, ioList);
	}

	/** test intersection between object and a ray performed by a camera project operation */
	public boolean getRayIntersection(C3DContext cullerContext, float[] frustumPlanes, IC3DIntersectableObject.IntersectionModeRay type,
		Vector3Df org, Vector3Df dir, IC3DIntersectableObject.RayIntersectionResult result) {
		tmpRayResult.clear();

		if (geometry.getRayIntersection(cullerContext, frustumPlanes, C3DIntersection.removeComponentMode(type), org, dir,
			tmpRayResult)) {
			// Only the first entry of the scratch result is copied, reported against this
			// derivable rather than the geometry.
			IC3DIntersectableObject.RayIntersectionResult.Entry r = tmpRayResult.data.get(0);
			result.add(this, r.distance, r.isect, r.normal, r.preference);
			return true;
		}

		return false;
	}

	/** test intersection between object and a ray performed by a camera project operation */
	public boolean getRayIntersectionComponent(C3DContext cullerContext, float[] frustumPlanes,
		IC3DIntersectableObject.IntersectionModeRay type, Vector3Df org, Vector3Df dir,
		IC3DIntersectableObject.RayIntersectionResult result) {
		return geometry.getRayIntersection(cullerContext, frustumPlanes, type, org, dir, result);
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// ////////////// DERIVATION GEOMETRY PROPERTIES ///////////////////

	@Override
	public C3DBoundingBox getBoundingBox() {
		return geometry.getBoundingBox();
	}

	public int getFaceCount() {
		return geometry.getFaceCount();
	}

	// IPathResolver Interface Implementation ---

	@Override
	public IFile resolve(String path) {
		return CEProjectFolders.resolveFile(CEFolder.RULES, CGAUtilities.getActiveCEEditor(true), path, false);
	}

	public IContainer defaultContainer() {
		return CEProjectFolders.getContainer(CEFolder.RULES, CGAUtilities.getActiveCEEditor(true), true);
	}

	public String toString(IResource resource) {
		return CEProjectFolders.toString(CEFolder.RULES, CGAUtilities.getActiveCEEditor(true), resource);
	}

	// IAssociatedObjectProvider Interface Implementation ---

	public void getAssociatedObjects(Collection<Object> collection) {
		// Street blocks are not offered as associated objects; every other source is.
		if (!(derivableSource instanceof ICEStreetBlock))
			collection.add(derivableSource);
	}

	// IAssociatedInspectorObjectProvider Interface Implementation ---

	public void getAssociatedInspectorObjects(Collection<Object> collection) {
		// Graph nodes, graph edges and street blocks are left out of the inspector; any other
		// source is added.
		if (derivableSource instanceof CEGraphNode)
			return;
		if (derivableSource instanceof CEGraphEdge)
			return;
		if (derivableSource instanceof ICEStreetBlock)
			return;
		collection.add(derivableSource);
	}

	// Tree content ---

	public Object[] getChildren(Object object) {
		return ClassUtilities.EMPTY_ObjectA;
	}

	// ITypeLabelProvider Interface Implementation ---

	private ImageDescriptor getImageDescriptor(ImageSize size) {
		ImageLocation[] locations = IMAGE_MAP.get(typeLabel);
		// With no entry, or no slot for this size, the built-in icon is used: for example a type
		// registered only at SMALL_16x16 falls back to WD_DYNAMIC_SHAPE for the other size.
		ImageLocation location = locations != null ? locations[size.ordinal()] : null;
		return location == null
			? ImageRegistry.getPluginImageDescriptor(Activator.ID, size == ImageSize.SMALL_16x16 ? IImageKeys.SM_DYNAMIC_SHAPE
				: IImageKeys.WD_DYNAMIC_SHAPE)
			: ImageRegistry.getPluginImageDescriptor(location.pluginId, location.imageKey);
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		return getImageDescriptor(ImageSize.SMALL_16x16);
	}

	@Override
	public String getLabel(Object object) {
		return getLabel();
	}

	public Object getParent(Object object) {
		return getDerivableSource();
	}

	// IModelProvider ---

	@Override
	public CEModel getModel() {
		return (CEModel) derivableSource.getModel();
	}

	public void setTypeLabel(String label) {
		typeLabel = label;
	}

	public String getTypeLabel() {
		return typeLabel;
	}

	public Image getTypeImage(ImageSize size) {
		return ImageRegistry.getImageDescriptorImage(getImageDescriptor(size));
	}

	public float getTypeSortKey() {
		// Fixed sort key shared by all derivables.
		return 1000.1f;
	}

	@Override
	public CGAAttributeList getAttributeList(int index) {
		return getAttributeListForInspector(index);
	}

	@Override
	public CGAAttributeList getAttributeListForInspector(int index) {
		final CERuleFile ruleFile = getRuleFile();
		// Index must be below getNumAttributeLists(); with no rule file the result is null.
		return ruleFile == null ? null : ruleFile.getAttributeLists()[index];
	}

	public String getAttributeListLabel(int index) {
		final CERuleFile ruleFile = getRuleFile();
		return ruleFile == null ? null : ruleFile.getAttributeLists()[index].toString();
	}

	@Override
	public int getNumAttributeLists() {
		final CERuleFile ruleFile = getRuleFile();
		return ruleFile == null ? 0 : ruleFile.getAttributeLists().length;
	}

	private CERuleFile getRuleFile() {
		return CERuleFile.getRuleFile(this);
	}

	// Object Class Extensions ---

	@Override
	public final boolean equals(Object object) {
		if (object instanceof Derivable) {
			Derivable derivable = (Derivable) object;
			// Equality is source UUID plus sub-object id, matching hashCode, so two instances for
			// the same shape are interchangeable as map keys.
			if (derivable.getUUID().equals(getUUID()) && derivable.getSubObjId() == getSubObjId())
				return true;
			return false;
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Combines the same two values as equals, so equal objects hash equally.
		return 31 * getUUID().hashCode() + getSubObjId();
	}

	public boolean intersectsRay(Vector3Df org, Vector3Df dir) {
		return geometry.intersectsRay(org, dir);
	}

	// Snapping API

	public Vector3Df getSamplingPosXZ() {
		return geometry.getSamplingPosInXZPlane(theConvexifier);
	}

	public void copyVertices(float[] data, int offset) {
		geometry.copyVertices(data, offset);
	}

	public void copyVertices(double[] data, int offset, C3DOrigin<?> origin) {
		geometry.copyVertices(data, offset, origin);
	}

	public int getVertexCount() {
		return geometry.getVertexCount();
	}

	// IC3DInspectableObject interface implementation ---

	public void fillAttributes(IGenerateContext ctx) {
		CGAUtilities.fillDerivationAttributes(this, ctx);
	}

	public void relocate(double originX, double originY, double originZ) {
		// Geometry and, when present, the derivation context are moved to the same origin so they
		// stay aligned.
		getGeometryContainer().relocate(originX, originY, originZ);
		if (derivationContext != null)
			derivationContext.relocate(originX, originY, originZ);
	}

	// IC3DIsolationExpandable ---

	public void isolationExpand(Set<IC3DObject> target) {
		// Isolating the shape also isolates its source and its derivation context.
		target.add(derivableSource);
		target.add(derivationContext);
	}

	// OcclusionHandle ---

	@Override
	public long getOcclusionHandle() {
		return occlusionHandle;
	}

	public void setOcclusionHandle(long handle, long occlusionSetKey) {
		// The previous handle is handed to the registry along with this object so it can update
		// its bookkeeping.
		long old = this.occlusionHandle;
		this.occlusionHandle = handle;
		OcclusionHandles.getInstance().addOrRemoveDerivable(this, old, occlusionSetKey);
	}

	@Override
	public void disposeOcclusionHandle() {
		long old = this.occlusionHandle;
		// The handle is zeroed first, then the old value is removed from the registry.
		this.occlusionHandle = 0;
		OcclusionHandles.getInstance().removeDerivable(this, old);
	}

	@Override
	public boolean hasOcclusionHandle() {
		if (this.occlusionHandle != 0)
			return true;
		else
			return false;
	}

	// IScriptObjectContainer interface ---

	public Iterator<Object> scriptObjectIterator() {
		// An identity set holds the context and source; nulls are skipped and a shared object
		// appears once.
		IdentityHashSet<Object> targets = new IdentityHashSet<Object>();
		if (getDerivationContext() != null)
			targets.add(getDerivationContext());
		if (getDerivableSource() != null)
			targets.add(getDerivableSource());
		return targets.iterator();
	}

	// Script accessors ---

	@AdaptableField(name = "UUID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public String getUUIDString() {
		return getUUID().toString();
	}

	@AdaptableField(name = "SubObjectID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public String getSubObjectIDString() {
		return Integer.toString(getSubObjId());
	}

	@AdaptableField(name = "OID", flags = { Flags.Flag.HIDDEN, Flags.Flag.NO_SCRIPTING })
	public String getOIDString() {
		return CEModelUtilities.toString(this);
	}

	// Derivable / Transient Layer Attributes ---

	private static C3DGeometry TRANSIENT_GEOMETRY = new C3DGeometry(ClassUtilities.EMPTY_floatA);

	/**
	 * Transient derivables always use index 0 and the shared empty geometry, so they have no
	 * vertices or faces.
	 */
	public static Derivable createTransient(IDerivableSource derivableSource, String typeLabel) {
		Derivable derivable = new Derivable(0, derivableSource);
		derivable.setTypeLabel(typeLabel);
		derivable.setGeometry(TRANSIENT_GEOMETRY);
		return derivable;
	}

	public Object tryPromoteToDerivableSource() {
		// Returns the source's promotion result when it supports promotion, otherwise this
		// derivable.
		return derivableSource instanceof IPromoteToDerivableSource
			? ((IPromoteToDerivableSource) derivableSource).tryPromoteToDerivableSource()
			: this;
	}

	public boolean isTransient() {
		if (geometry == TRANSIENT_GEOMETRY)
			return true;
		return false;
	}

	public static void addTypeToImage(String type, ImageSize size, String pluginId, String imageKey) {
		// The per-type array is created on first use with one slot per ImageSize, so later calls
		// for other sizes fill the same array; a repeated size overwrites its slot.
		ImageLocation[] imageLoc = Derivable.IMAGE_MAP.get(type);
		if (imageLoc == null) {
			imageLoc = new ImageLocation[ImageSize.values().length];
			Derivable.IMAGE_MAP.put(type, imageLoc);
		}
		imageLoc[size.ordinal()] = new ImageLocation(pluginId, imageKey);
	}

	/**
	 * Plugin id and image key resolved through ImageRegistry.
	 */
	private static final record ImageLocation(String pluginId, String imageKey) {
	}
}
