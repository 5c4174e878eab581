/* Stand-in for the procedural engine's per-derivable result context: the derivable, its origin, the shape-tree bookkeeping and the last reports and read attributes. Shape trees themselves come from the engine (none yet). */
package com.esri.prt.clients.ce;

import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;

import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.util.NativeOutOfMemoryException;

public class DerivationContext {
	private final IDerivable derivable;
	protected final C3DOrigin<?> origin;
	protected ShapeTreesTracker shapeTreesTracker = new ShapeTreesTracker();
	protected Object reports;
	protected Set<String> readAttributes;
	private volatile boolean disposed;

	protected DerivationContext(IDerivable derivable, C3DOrigin<?> origin) {
		this.derivable = derivable;
		this.origin = origin;
	}

	public void dispose() {
		disposed = true;
		shapeTreesTracker.clearShapeTree();
	}

	public boolean isDisposed() {
		return disposed;
	}

	public IDerivable getDerivable() {
		return derivable;
	}

	public ShapeTreesTracker getOrCreateShapeTreesTracker() {
		return shapeTreesTracker;
	}

	public IShapeTree getShapeTree() {
		return null;
	}

	protected Set<IShapeTreeNode> getFromNativeIDs(long stId, int[] shapeIds) {
		return new HashSet<>();
	}

	protected int getNativeId(long stId, String treeKey) {
		return -1;
	}

	protected void cancelAndShowLowMemoryDialog(NativeOutOfMemoryException e) {
		GenerateJob.cancel();
		e.printStackTrace();
	}

	public void setReports(Object reports, boolean fire) {
		this.reports = reports;
	}

	public void setReadAttributes(Set<String> readAttributes) {
		this.readAttributes = readAttributes;
	}
}
