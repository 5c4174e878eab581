/*
 * Binds a derivable's generated model to native render, intersector and shape-picker handles, and
 * answers frustum, raster, ray and snap queries against them. Handles arrive through setModel and
 * setShapePickerHandle, and each call disposes the non-zero handle it replaces. dispose releases
 * them by passing zeros. Shape-picker queries first test the whole object, then map native shape
 * ids to shape tree nodes while holding an in-use count on the current shape tree id, released in
 * a finally block. Decoration handles sit in a lazily created holder indexed by decoration
 * ordinal; running out of native memory during a query cancels, shows a dialog and reports no hit.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.esri.prt.clients.ce.NativeRender;
import com.esri.prt.clients.ce.NativeRender.Decorations;
import com.esri.prt.clients.ce.RenderDomain;
import com.esri.prt.clients.ce.ShapeTreesTracker;
import com.esri.prt.clients.ce.ThreadSafeDomain;
import com.talmetra.cemodel.CESelectionProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DIntersection;
import org.corebounce.lib3d2.C3DIntersectionRaster;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.corebounce.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.corebounce.lib3d2.IC3DIntersectableObject.RayIntersectionResult;
import org.corebounce.lib3d2.IC3DIsolationExpandable;
import org.corebounce.lib3d2.IC3DObject;
import org.corebounce.lib3d2.buffers.C3DGeometry;
import org.corebounce.lib3d2.trans.IC3DOriginProvider;
import org.corebounce.math.Vector3Df;
import org.corebounce.script.IScriptObjectContainer;
import org.corebounce.threads.EXE;
import org.corebounce.ui.ISubstitutable;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.NativeOutOfMemoryException;

public class UIDerivationContext extends
				DerivationContext
				implements
					IRenderableDerivationContext,
					ISubstitutable,
					IC3DIsolationExpandable,
					IScriptObjectContainer<Object> {

	/**
	 * Holds one native handle and one node-id array per decoration, indexed by Decorations
	 * ordinal. decorationStId is the shape tree id all current handles were built for, and
	 * NO_CACHE means none.
	 */
	private static class DecorationData {

		private final long[] decorationHandles = new long[Decorations.valuesro().length];
		private int[][] perDecorationSortedSTNIds = new int[Decorations.valuesro().length][];
		private long decorationStId = ShapeTreesTracker.NO_CACHE;
		private Map<Decorations, Set<String>> perDecorationTreeKeys = null;

		/**
		 * 0L marks a slot as having no handle; every other method relies on that value.
		 */
		DecorationData() {
			for (int i = 0; i < decorationHandles.length; i++) {
				decorationHandles[i] = 0L;
			}
		}

		/**
		 * Only non-zero handles go to the renderer for disposal. perDecorationTreeKeys is left as
		 * it is, so tree keys outlive a reset.
		 */
		void disposeHandlesAndReset() {
			for (int i = 0; i < decorationHandles.length; i++) {
				if (decorationHandles[i] != 0L) {
					ThreadSafeDomain.disposeFromRenderer(decorationHandles[i]);
					decorationHandles[i] = 0L;
				}
				perDecorationSortedSTNIds[i] = null;
			}
			decorationStId = ShapeTreesTracker.NO_CACHE;
		}

		/**
		 * Both null counts as a match and exactly one null as a mismatch. Only when both arrays
		 * exist does ArrayUtilities.equals decide.
		 */
		private boolean stnsMatch(final int decorationIndex, final int[] stnIds) {
			if (perDecorationSortedSTNIds[decorationIndex] == null && stnIds == null)
				return true;
			if (perDecorationSortedSTNIds[decorationIndex] != null && stnIds != null) {
				if (!ArrayUtilities.equals(perDecorationSortedSTNIds[decorationIndex],
								stnIds))
					return false;
				else
					return true;
			} else {
				return false;
			}
		}

		/**
		 * stnIds and enabled must have at least one entry per decoration, read by ordinal. A
		 * changed shape tree id, an enabled decoration without a handle, or any node-id mismatch
		 * makes the handles stale.
		 */
		boolean decorationHandlesAreUpToDate(long stId, int[][] stnIds, boolean[] enabled) {
			if (stId != decorationStId)
				return false;

			// if one decoration is expected to be drawn, but there is no handle
			// return false;
			for (Decorations d : Decorations.valuesro())
				if (enabled[d.ordinal()] && decorationHandles[d.ordinal()] == 0L)
					return false;

			// check that every decoration has the expected STN ids
			for (Decorations d : Decorations.valuesro())
				if (!stnsMatch(d.ordinal(), stnIds[d.ordinal()]))
					return false;

			return true;
		}

		/**
		 * With assertions on, a new handle must belong to the tree id already recorded, unless a
		 * reset set it to NO_CACHE. Otherwise the last call's id becomes the id for every slot.
		 */
		void setDecorationHandle(final Decorations d, final long decorationHandle,
						final long decorationStId, final int[] stnIds) {
			assert this.decorationStId == ShapeTreesTracker.NO_CACHE
							|| this.decorationStId == decorationStId;
			this.decorationStId = decorationStId;
			perDecorationSortedSTNIds[d.ordinal()] = stnIds;
			decorationHandles[d.ordinal()] = decorationHandle;
		}
	}

	private final NativeRender nativeRenderer;
	private final CESelectionProvider selectionProvider;
	private final C3DObjectSet objectSet;

	/**
	 * 0L means no shape picker; a non-zero value switches picking and ray tests to per-shape hit
	 * tests.
	 */
	private long spHandle = 0L; // Shape Picker Handle
	private long rHandle = 0L;
	private long iHandle = 0L;
	/**
	 * Set together with the model handles, relocated with them, and used by intersectsRay for a
	 * box-only test.
	 */
	private C3DBoundingBox boundingBox;

	/**
	 * Lazy instantiated
	 */
	private DecorationData decorationData = null;

	public UIDerivationContext(final IC3DOriginProvider originProvider, final IDerivable derivable,
					final NativeRender nativeRenderer,
					final CESelectionProvider selectionProvider, final C3DObjectSet objectSet) {
		// The origin is read once from the provider, here at construction.
		super(derivable, originProvider.getOrigin());

		this.nativeRenderer = nativeRenderer;
		this.selectionProvider = selectionProvider;
		this.objectSet = objectSet;
	}

	@Override
	public void dispose() {
		// Repeated calls do nothing once the context is disposed.
		if (!isDisposed()) {
			objectSet.removeAll(Collections.singleton(this));

			// This check must come before setModel zeroes rHandle, or the renderer would keep this
			// context registered.
			if (nativeRenderer != null && getRHandle() != 0L)
				nativeRenderer.removeDC(this);
			// dispose the render, intersection and shape handles (if
			// present) and reset them to 0L
			setModel(0L, 0L, null);
			// disposeDecorationHandles asserts the SWT thread, so dispose must run on it.
			disposeDecorationHandles();
			setShapePickerHandle(0L);

			super.dispose();

			// The edit object is cleared only when it is this context.
			if (this == selectionProvider.getEditObject())
				selectionProvider.resetEditObject();

			CGAUtilities.fireDisposed(this);
		}
	}

	public NativeRender getNativeRenderer() {
		return nativeRenderer;
	}

	public CESelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	public C3DObjectSet getObjectSet() {
		return objectSet;
	}

	@Override
	public int getFaceCount() {
		// Always 0; faces are not counted for this object.
		return 0;
	}

	@Override
	public boolean getIntersection(final C3DContext renderContext,
					final float[] modelMatrix,
					final IntersectionMode intersectionMode,
					final Collection<IC3DIntersectableObject> output) {
		// Every mode other than INTERSECTS_OBJECT is tested as a surface intersection.
		final boolean isSurface = (intersectionMode != IntersectionMode.INTERSECTS_OBJECT);

		if (spHandle == 0L) {
			// No shape picker: test the object as a whole
			if (!intersects(modelMatrix, isSurface))
				return false;
			output.add(this);
			return true;
		}

		// Shape picker present
		{
			// hierarchical picking

			// Test if the object is in the space of the viewer
			if (!intersects(modelMatrix, false))
				return false;

			// Hit-test against shapes of object
			try {
				final int[] shapeIds;
				shapeIds = RenderDomain.getIntersectingShapesInShapePicker(spHandle,
								C3DObjectSet.getFlatFrustum(), modelMatrix, isSurface);
				if (shapeIds.length > 0) {
					// The in-use count keeps this shape tree id valid while native ids are mapped
					// to nodes. The finally block releases it even on the early return.
					long stId = shapeTreesTracker.getCurSTIdAndincInUseCount();
					try {
						final Set<IShapeTreeNode> nodes = getFromNativeIDs(stId,
										shapeIds);
						if (nodes.size() > 0) {
							output.addAll(nodes);
							return true;
						}
					} finally {
						shapeTreesTracker.decSTInUseCount(stId);
					}
				}
				// hit test against Shapes failed
				return false;
			} catch (Exception e) {
				return false;
			}
		}
	}

	@Override
	public boolean getIntersection(C3DIntersectionRaster frustum,
					IntersectionMode mode, Collection<IC3DIntersectableObject> output) {
		// only surface intersections are supported here
		if (mode == IntersectionMode.INTERSECTS_OBJECT)
			return false;

		// only valid for objects without a shape picker
		assert spHandle == 0L;

		// Stays -1 when memory runs out, so the method returns false.
		int numOfHits = -1;
		try {
			if (!RenderDomain.intersectsPRT(getPRTIHandle(), frustum)) {
				return false;
			}

			if (output != null)
				output.add(this);
			numOfHits = 1;
		} catch (NativeOutOfMemoryException e) {
			cancelAndShowLowMemoryDialog(e);
		}

		return (numOfHits > 0);
	}

	@Override
	public boolean getRayIntersection(final C3DContext renderContext,
					final float[] modelMatrix,
					final IntersectionModeRay intersectionMode, final Vector3Df origin,
					final Vector3Df direction, final RayIntersectionResult output) {
		// A cheap whole-object test runs first, so the per-shape or intersector-group distance is
		// computed only for objects in view.
		if (!intersects(modelMatrix, false))
			return false;

		if (spHandle != 0L) {
			try {
				// Exact hit-test calculation
				final int[] shapeIds;
				shapeIds = RenderDomain.getIntersectingShapesInShapePicker(spHandle,
								C3DObjectSet.getFlatFrustum(), modelMatrix, false);
				final long stId = shapeTreesTracker.getCurSTIdAndincInUseCount();
				try {
					final Set<IShapeTreeNode> nodes = getFromNativeIDs(stId, shapeIds);
					if (nodes.size() > 0) {
						boolean resultPresent = false;
						for (final IShapeTreeNode node : nodes) {
							// -1 means the node has no native id in this tree, so it is skipped. A
							// negative distance below likewise means the ray misses that shape.
							final int shapeId = getNativeId(stId, node.getTreeKey());
							if (shapeId != -1) {
								final Vector3Df normal = new Vector3Df();
								final float distance = RenderDomain
												.getDistanceToShapeInShapePicker(
																spHandle, shapeId,
																origin.c, direction.c,
																normal.c);
								if (distance >= 0) {
									// The reported point p0 is direction scaled by distance,
									// combined with origin through add(p0, p0). For example,
									// origin (0,0,0), direction (0,0,1) and distance 5 give
									// (0,0,5).
									final Vector3Df p0 = direction.mul(distance);
									origin.add(p0, p0);
									output.add(node, distance, p0, normal);
									resultPresent = true;
								}
							}
						}
						// True if at least one node produced a non-negative distance; every such
						// node is added to output.
						return resultPresent;
					}
					// No nodes found at the specified location
					return false;
				} finally {
					shapeTreesTracker.decSTInUseCount(stId);
				}
			} catch (Exception e) {
				return false;
			}
		}

		// Without a shape picker, the ray is tested against the whole intersector group, and one
		// hit is reported for this context.
		final Vector3Df normal = new Vector3Df();
		final float distance = getDistanceToIntersectorGroup(origin, direction, normal);
		if (distance >= 0) {
			final Vector3Df p0 = direction.mul(distance);
			origin.add(p0, p0);
			output.add(this, distance, p0, normal);
			return true;
		}
		return false;
	}

	/**
	 * Flattens the points into an xyz array and makes them one polygon with indices counting up
	 * from 0. For three points that gives 9 floats, indices 0,1,2 and counts {3}.
	 */
	private static C3DDummyGeometry createDummyGeometry(final byte verticesAndFaces,
					final Vector3Df v, final Vector3Df[] p) {

		final int verticesCount = p.length;

		final float[] vertices = new float[3 * verticesCount];
		for (int i = 0; i < verticesCount; i++) {
			for (int j = 0; j < 3; j++) {
				vertices[3 * i + j] = p[i].c[j];
			}
		}

		final int[] indices = ArrayUtilities.countUp(verticesCount);
		final int[] counts = new int[1];
		counts[0] = verticesCount;

		return new C3DDummyGeometry(vertices, indices, counts);
	}

	public boolean snap(final float[] modelMatrix, final Vector3Df rayOrigin,
					final Vector3Df rayDirection, final RayIntersectionResult output) {
		try {
			final Vector3Df v = new Vector3Df();
			final Vector3Df[] p = { new Vector3Df(), new Vector3Df(), new Vector3Df() };

			// snapPRT fills v with the snap point and p with three points, and returns a code; 0
			// means nothing snapped.
			final byte verticesAndFaces = RenderDomain.snapPRT(getPRTIHandle(),
							modelMatrix, rayOrigin, rayDirection, v, p[0], p[1], p[2]);
			final C3DDummyGeometry dummyGeometry = createDummyGeometry(verticesAndFaces,
							v, p);

			if (verticesAndFaces != 0) {
				IC3DIntersectableObject element = null;
				final float distance = RayIntersectionResult.computeDistance(rayOrigin,
								rayDirection, v);
				// Traced through the code: 1 or -1 reports the dummy geometry's first vertex, and
				// 2 or -2 its edge. Any positive code up to 3 also reports the face, so 2 gives
				// edge and face, -2 only the edge, and 3 only the face. Every element gets the
				// same distance from the ray origin to v.
				switch (verticesAndFaces) {
				case 1:
				case -1:
					element = dummyGeometry.getEdge(0, 0).getVertex(0);
					break;
				case 2:
				case -2:
					element = dummyGeometry.getEdge(0, 0);
					break;
				}
				if (element != null)
					output.add(element, distance, v, this);
				if (verticesAndFaces > 0 && verticesAndFaces <= 3) {
					element = dummyGeometry.getFace(0);
					output.add(element, distance, v, this);
				}
			}
			return (verticesAndFaces != 0);
		} catch (NativeOutOfMemoryException e) {
			cancelAndShowLowMemoryDialog(e);
			return false;
		}
	}

	@Override
	public int getSubstitutedObjectCount() {
		// 1 when a derivable is set, else 0, matching what getSubstitutedObjects adds.
		return (getDerivable() == null ? 0 : 1);
	}

	@Override
	public void getSubstitutedObjects(final Collection<Object> target) {
		if (getDerivable() != null)
			target.add(getDerivable());
	}

	private float getDistanceToIntersectorGroup(final Vector3Df origin,
					final Vector3Df direction, final Vector3Df outputNormal) {

		try {
			return RenderDomain
							.getDistanceToIntersectorGroupPRT(getPRTIHandle(), origin,
											direction, outputNormal);
		} catch (NativeOutOfMemoryException e) {
			cancelAndShowLowMemoryDialog(e);
			// -1 is the same no-hit value the native call uses, so getRayIntersection reports a
			// miss.
			return -1.0f;
		}
	}

	private boolean intersects(final float[] modelMatrix, final boolean isSurface) {
		try {
			return RenderDomain.intersectsPRT(getPRTIHandle(), modelMatrix,
							isSurface);
		} catch (NativeOutOfMemoryException e) {
			cancelAndShowLowMemoryDialog(e);
			// Returning false makes every caller treat low memory as a miss.
			return false;
		}
	}

	public final long getRHandle() {
		return rHandle;
	}

	/**
	 * The context owns the handles passed in. A previously held non-zero handle is disposed even
	 * if it equals the new one, so callers pass fresh handles, or zeros to clear. Synchronized so
	 * the swap of both handles and the box is not interleaved with another setter.
	 */
	public synchronized void setModel(final long renderHandle,
					final long intersectorHandle, final C3DBoundingBox boundingBox) {
		if (rHandle != 0L)
			ThreadSafeDomain.disposeFromRenderer(rHandle);
		rHandle = renderHandle;

		if (iHandle != 0L)
			ThreadSafeDomain.disposeFromIntersector(iHandle);
		iHandle = intersectorHandle;

		this.boundingBox = boundingBox;
	}

	private final long getPRTIHandle() {
		return iHandle;
	}

	public final long getShapePickerHandle() {
		return spHandle;
	}

	/**
	 * Same ownership rule as setModel: the old non-zero picker handle is disposed before the new
	 * one is stored.
	 */
	public synchronized void setShapePickerHandle(final long handle) {
		if (spHandle != 0L)
			ThreadSafeDomain.disposeFromShapePicker(spHandle);
		spHandle = handle;
	}

	/**
	 * Returns 0L when no handle is stored for that decoration; this also creates the holder.
	 */
	public final long getDecorationHandle(final Decorations d) {
		return getOrCreateDecorationData().decorationHandles[d.ordinal()];
	}

	private DecorationData getOrCreateDecorationData() {
		if (decorationData == null)
			decorationData = new DecorationData();
		return decorationData;
	}

	public final void setDecorationHandle(final Decorations d,
					final long decorationHandle, final long decorationStId,
					final int[] stnIds) {
		getOrCreateDecorationData().setDecorationHandle(d, decorationHandle,
						decorationStId, stnIds);
	}

	public final void disposeDecorationHandles() {
		// Native decoration handles are released only on the SWT thread.
		assert EXE.isSWTThread();
		if (decorationData != null)
			decorationData.disposeHandlesAndReset();
	}

	public void updateDecorations(final long stId, final int[] tagsArray,
					final int updateStatus) {
		// The tag ids are wrapped in an IntList and forwarded for the derivable along with the
		// shape tree id and status.
		CGAUtilities.setShapeDecorations(getDerivable(), stId, new IntList(tagsArray),
						updateStatus);
	}

	/**
	 * Returns true if current decoration handles are up to date with the
	 * requested ones
	 */
	public boolean decorationHandlesAreUpToDate(final long stId,
					final int[][] perDecorationStns, final boolean[] requestedDecorations) {
		return getOrCreateDecorationData().decorationHandlesAreUpToDate(stId,
						perDecorationStns, requestedDecorations);
	}

	public C3DBoundingBox getBoundingBox() {
		return boundingBox;
	}

	/**
	 * Moves the render, intersector and shape picker handles and the bounding
	 * box by the given offset
	 */
	public void relocate(final double dx, final double dy, final double dz) {
		// The locals copy the current handles through their getters, and only non-zero ones are
		// moved. The box offsets are narrowed to float.
		final long rHandle = getRHandle();
		final long iHandle = getPRTIHandle();
		final long spHandle = getShapePickerHandle();
		if (rHandle != 0L)
			CEClient._relocateRenderHandle(rHandle, dx, dy, dz);
		if (iHandle != 0L)
			ThreadSafeDomain.relocateIntersectorHandle(iHandle, dx, dy, dz);
		if (spHandle != 0L)
			ThreadSafeDomain.relocateShapePickerEntry(spHandle, dx, dy, dz);
		if (getBoundingBox() != null)
			getBoundingBox().relocate((float) dx, (float) dy, (float) dz);
	}

	@Override
	public boolean equals(final Object object) {
		return super.equals(object);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean intersectsRay(final Vector3Df origin, final Vector3Df direction) {
		// Tests only the bounding box, so it gives a coarse answer; getBoundingBox() is null until
		// setModel supplies a box.
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
	}

	@Override
	public boolean hasRenderHandle() {
		if (rHandle != 0L)
			return true;
		return false;
	}

	@Override
	public void isolationExpand(final Set<IC3DObject> target) {
		// Unlike scriptObjectIterator, this does not check for null, so getDerivable() must be
		// non-null here.
		target.add(getDerivable().getDerivableSource());
		target.add(getDerivable());
	}

	@Override
	public Iterator<Object> scriptObjectIterator() {
		// Identity-based, so the derivable and its source are added once each even if they compare
		// equal.
		final Set<Object> objects = new IdentityHashSet<>();
		if (getDerivable() != null) {
			objects.add(getDerivable());
			if (getDerivable().getDerivableSource() != null)
				objects.add(getDerivable().getDerivableSource());
		}
		return objects.iterator();
	}

	public boolean hasShapeTree() {
		if (getShapeTree() != null)
			return true;
		return false;
	}

	/**
	 * Every call must be paired with decSTInUseCount on the returned id, as getIntersection does
	 * in its finally block.
	 */
	public long getCurSTIdAndIncInUseCount() {
		return shapeTreesTracker.getCurSTIdAndincInUseCount();
	}

	public void incSTInUseCount(final long id) {
		shapeTreesTracker.incSTInUseCount(id);
	}

	public void decSTInUseCount(long id) {
		shapeTreesTracker.decSTInUseCount(id);
	}

	/**
	 * Resolves the context from the context itself, from a derivable, or from a shape tree node's
	 * tree. Returns null for other objects, or when the context found is a plain
	 * DerivationContext.
	 */
	public static UIDerivationContext fromObject(final Object userObject) {
		UIDerivationContext result = null;
		if (userObject instanceof UIDerivationContext) {
			result = (UIDerivationContext) userObject;
		} else if (userObject instanceof IDerivable) {
			DerivationContext dc = ((IDerivable) userObject).getDerivationContext();
			if (dc instanceof UIDerivationContext)
				result = (UIDerivationContext) dc;
		} else if (userObject instanceof IShapeTreeNode) {
			DerivationContext dc = ((IShapeTreeNode) userObject).getShapeTree()
							.getDerivationContext();
			if (dc instanceof UIDerivationContext)
				result = (UIDerivationContext) dc;
		}
		return result;
	}

	public void setPerDecorationsTreekeys(
					Map<Decorations, Set<String>> perDecorationTreeKeys) {
		// Stored in the decoration holder but not cleared by disposeDecorationHandles.
		getOrCreateDecorationData().perDecorationTreeKeys = perDecorationTreeKeys;
	}

	public Map<Decorations, Set<String>> getPerDecorationTreekeys() {
		return getOrCreateDecorationData().perDecorationTreeKeys;
	}

	/**
	 * Just an extended dummy geometry class
	 */
	public static class C3DDummyGeometry extends C3DGeometry {
		/**
		 * Carries the snap polygon so that its vertex, edge or face can be reported as
		 * intersection elements.
		 */
		public C3DDummyGeometry(float[] vertices, int[] indices, int[] counts) {
			super(vertices, indices, counts);
		}
	}
}
