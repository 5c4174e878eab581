/*
 * For each derivable holding an occlusion handle, keeps the occlusion set key that handle belongs
 * to, so all tracked handles can be disposed when any rule file changes. addOrRemoveDerivable is
 * the public entry: it branches on whether the derivable has a handle now and takes a handle to
 * dispose, with 0 meaning none. Adding or removing an entry also starts or stops CEClientOcclusion
 * tracking of its key, and map access synchronizes on the instance.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.CEClientOcclusion;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ThreadSafeDomain;

import java.util.ArrayList;
import java.util.Map;

import org.corebounce.collections.IdentityHashMap;
import org.corebounce.util.MemoryTrackerObject;

/**
 * records occlusion set handles in a map so we can invalidate them when a rule file changes
 *
 */
public class OcclusionHandles extends MemoryTrackerObject implements ICERuleFileChangedListener {
	private static boolean DBG = false;
	
	/**
	 * Compares derivables by identity, not equals; each entry's value is the key registered with
	 * CEClientOcclusion.addHandleTracking.
	 */
	private Map<IDerivable, Long> derivablesWithOcclusionHandle2occlusionSetKey = new IdentityHashMap<IDerivable, Long>();
	
	private static OcclusionHandles singleton = null;
	public static OcclusionHandles getInstance() {
		if (singleton == null)
			singleton = new OcclusionHandles();
		return singleton;
	}
	
	/**
	 * Every instance, the shared one from getInstance included, registers itself for changes to
	 * any rule file.
	 */
	public OcclusionHandles() {
		CERuleFile.addGlobalChangeListener(this);
	}
	
	public void changed(CERuleFile rf) {
		if (DBG)
			System.out.println("OcclusionHandles: rule file " + rf.toString() + " changed!");
		invalidateAll();
	}

	public synchronized boolean isEmpty() {
		return derivablesWithOcclusionHandle2occlusionSetKey.isEmpty();
	}
	
	private synchronized void addDerivable(IDerivable d, long occlusionSetKey) {
		if (DBG)
			System.out.println("OcclusionHandles: adding derivable " + d.toString() + " with occlusion handle " + d.getOcclusionHandle());
		final Long key = derivablesWithOcclusionHandle2occlusionSetKey.put(d, occlusionSetKey);
		assert key == null;
		CEClientOcclusion.addHandleTracking(occlusionSetKey);
	}

	private synchronized Long removeDerivable(IDerivable d) {
		if (DBG)
			System.out.println("OcclusionHandles: removing derivable " + d.toString() + " with occlusion handle " + d.getOcclusionHandle());
		final Long occlusionSetKey = derivablesWithOcclusionHandle2occlusionSetKey.remove(d);
		assert occlusionSetKey != null;
		CEClientOcclusion.removeHandleTracking(occlusionSetKey);
		return occlusionSetKey;
	}
	
	public synchronized int getNumDerivables() {
		return derivablesWithOcclusionHandle2occlusionSetKey.size();
	}
	
	/**
	 * Reached from changed; each derivable disposes its own handle instead of this method clearing
	 * entries.
	 */
	public synchronized void invalidateAll() {
		if (DBG)
			System.out.println("OcclusionHandles: invalidating all " + getNumDerivables() + " occlusion handles.");
		
		// disposing a handle may modify the map, so copy keyset
		for(IDerivable d : new ArrayList<IDerivable>(derivablesWithOcclusionHandle2occlusionSetKey.keySet())) {
			assert d.hasOcclusionHandle();
			d.disposeOcclusionHandle();
		}
	}

	private synchronized Long getOcclusionSetKey(IDerivable d) {
		final Long occlusionSetKey = derivablesWithOcclusionHandle2occlusionSetKey.get(d);
		assert occlusionSetKey != null;
		return occlusionSetKey;
	}

	/**
	 * For a derivable that has a handle now. A nonzero occlusionHandle means it was already
	 * tracked under the same key, so only that handle is disposed. A 0 means it is new and gets
	 * added and tracked.
	 */
	private void addDerivable(IDerivable d, long occlusionHandle, long occlusionSetKey) {
		assert d.hasOcclusionHandle();
		if ( occlusionHandle != 0 ) {
			assert occlusionSetKey == getOcclusionSetKey(d);
			ThreadSafeDomain.disposeOcclusionHandle(occlusionHandle, occlusionSetKey);
		} else {
			addDerivable(d, occlusionSetKey);
		}
	}

	/**
	 * For a derivable without a handle now. With 0, nothing was tracked and nothing happens.
	 * Otherwise its entry is removed, its key untracked and the handle disposed with that key.
	 */
	public void removeDerivable(IDerivable d, long occlusionHandle) {
		assert !d.hasOcclusionHandle();
		if ( occlusionHandle != 0 ) {
			final long occlusionSetKey = removeDerivable(d);
			ThreadSafeDomain.disposeOcclusionHandle(occlusionHandle, occlusionSetKey);
		}
	}
	
	public void addOrRemoveDerivable(IDerivable d, long occlusionHandle, long occlusionSetKey) {
		if ( !d.hasOcclusionHandle() ) {
			removeDerivable(d, occlusionHandle);
		} else {
			addDerivable(d, occlusionHandle, occlusionSetKey);
		}
	}

	@Override
	public String getMemoryTrackerName() {
		return "OcclusionHandles";
	}

	@Override
	public String getMemoryTrackerInfo() {
		return getNumDerivables() + " entries";
	}
	
	/**
	 * we don't cache locally, so we report size as 0 
	 */
	@Override
	public long getMemoryTrackerSize() {
		return 0;
	}
}
