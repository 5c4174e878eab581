/*
 * Receives callbacks from a PRT generate job and attaches each produced model to its derivable's
 * UI derivation context, discarding every encoded stream. addModel queues contexts and fires
 * Derived events in throttled batches, recording which pieces got a model. generateEnd flushes
 * that queue, then in the SWT domain copies each live piece's reports and read attributes onto its
 * context, fires one setReports event, and disposes the contexts of pieces that got no model.
 * Relocation of origin is blocked from generateInit until generateExit, which also counts down the
 * optional latch.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.NullSeekableOutputStream;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.ThreadSafeDomain;
import com.talmetra.cemodel.CEModelProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.eclipse.core.resources.IFile;

public class PRTGenerateDelegate<T extends DerivationContext> implements IPRTDelegate {
	/**
	 * Contexts that received a model since the last Derived event; guarded by synchronizing on the
	 * list itself.
	 */
	protected final List<T> dcs = new ArrayList<T>();
	protected final C3DOrigin<?> origin;
	/**
	 * Time in ms of the last incremental fire; starting at 0 makes the first addModel fire at
	 * once.
	 */
	private long lastFireDerived;
	private final IFile refFile;
	private final CountDownLatch completionLatch;
	
	/**
	 * Bit i set means piece i of the job received a model; pieces left clear have their contexts
	 * disposed in deleteOldModels.
	 */
	protected final BitSet models = new BitSet();
	
	public PRTGenerateDelegate(C3DOrigin<?> origin, CountDownLatch completionLatch) {
		// Fixed to the file of the model current at construction, not looked up again per job.
		refFile = CEModelProvider.getDefault().getFile(CEModelProvider.getDefault().getCurrentModel());
		this.origin = origin;
		this.completionLatch = completionLatch;
	}
	
	@Override
	public OutputStream createStream(String mimeType, AbstractCodecInfo.ContentType contentType,
			String name, IPRTDelegate.OpenMode mode) throws IOException {
		// Encoded output is discarded; models reach this delegate only through addModel.
		return new NullSeekableOutputStream();
	}

	@Override
	public boolean streamsAlwaysSeekable() {
		return true;
	}
	
	@Override
	public void closeStream(OutputStream stream, int[] mediaSpecificInfo)
			throws IOException {
		stream.close();
	}

	@Override
	public void generateInit(GenerateJob job, EncoderOptionsList opts) {
		origin.preventRelocate();
	}
	
	@Override
	public void generateBegin(GenerateJob job) {
	}

	protected void deleteOldModels(GenerateJob job) {
		// dispose the derivation contexts of pieces that received no model:
		final IDerivable[] derivables = job.getDerivables();
		// nextClearBit never returns -1, so the length bound ends the loop; e.g. with 4 derivables
		// and bits {0, 2} set, contexts 1 and 3 are disposed.
		for(int m = models.nextClearBit(0); m >= 0 && m < derivables.length; m = models.nextClearBit(m + 1)) {
			derivables[m].disposeDerivationContext();
		}
	}
	
	@Override
	public void generateEnd(GenerateJob job) {
		// Flushes contexts still queued since the last throttled fire.
		synchronized(dcs) {
			if (!dcs.isEmpty()) {
				CGAUtilities.fireDerived(dcs);
				dcs.clear();
			}
		}
		
		new EXE.SYNC(ExecDomain.SWT) {
			@Override
			public void run() {
				final IDerivable[] derivables = job.getDerivables();
				
				// set reports:
				Set<DerivationContext> toFire = null;
				// A disposed derivable's bit is cleared, so deleteOldModels disposes its context
				// too.
				for(int i = 0; i < derivables.length; ++i) {
					if (derivables[i].isDisposed())
						models.clear(i);
	
					final DerivationContext dc = derivables[i].getDerivationContext();
					// Reports and read attributes are fetched by piece index i, matching the order
					// of getDerivables.
					if (dc != null && !derivables[i].isDisposed()) {
						dc.setReports(job.getReports(i), false);
						dc.setReadAttributes(job.getReadAttributes(i));
	
						if (toFire == null)
							toFire = new IdentityHashSet<DerivationContext>();
						toFire.add(dc);
					}
				}

				// One fireSetReports call covers all contexts; the identity set adds a context
				// reached from several pieces only once.
				if (toFire != null) {
					CGAUtilities.fireSetReports(toFire); 
				}
				
				deleteOldModels(job);
			}
		};
	}

	@Override
	public void generateExit(GenerateJob job) {
		// A null latch means no caller waits for completion.
		if (completionLatch != null)
			completionLatch.countDown();

		origin.allowRelocate();
	}

	@Override
	public void visitDerivable(GenerateJob job, MegaMap mm, IDerivable d) {
	}
	
	@Override
	public void addModel(GenerateJob job, int pieceIndex,
			long modelHandle, long occlusionSetKey, C3DBoundingBox bbox) {
		final IDerivable d = job.getDerivables()[pieceIndex];
		// Models for disposed pieces or non-UI contexts are not kept, so their intersector and
		// renderer handles are released right away.
		if (d.isDisposed() || !(d.getDerivationContext() instanceof UIDerivationContext)) {
			ThreadSafeDomain.disposeFromIntersector(occlusionSetKey);
			ThreadSafeDomain.disposeFromRenderer(modelHandle);
		} else {
			// The cast to T is unchecked; the UIDerivationContext test above is what allows
			// setModel here.
			T dc = (T) d.getDerivationContext();
			
			((UIDerivationContext)dc).setModel(modelHandle, occlusionSetKey, bbox); 
			
			synchronized(dcs) {
				models.set(pieceIndex);
				dcs.add(dc);
				long now = System.currentTimeMillis();
				// Throttles Derived events to one batch per 500 ms. E.g. models arriving at 1000,
				// 1200 and 1600 ms fire at 1000 and 1600, and the 1200 one rides in the second
				// batch.
				if (now > lastFireDerived + 500) {
					// fire "Derived" events incrementally
					CGAUtilities.fireDerived(dcs);
					dcs.clear();
					lastFireDerived = now;
				}
			}
		}
	}

	@Override
	public void addReadAttributes(GenerateJob job, int pieceIndex,
			Set<String> attrs) {
		// nothing
	}
	
	@Override
	public IFile getSceneOrRuleFile() {
		return refFile;
	}

	@Override
	public boolean useIntersector() {
		return true;
	}
	
	@Override
	public Map<String, Object> cgaErrorAttributes(int l, int c, int start, int end, String msg) {
		// Only a rule file can map the start and end offsets to a one-based line; a scene file or
		// a non-positive line yields null.
		if ( RuleFile.isRuleFile(XFile.get(getSceneOrRuleFile())) ) {
			int line = CERuleFile.get(getSceneOrRuleFile()).getLineNumberOneBased(start, end);
			if ( line > 0 ) {
				Map<String, Object> r = new HashMap<String, Object>();
				r.put("lineNumber", line);
				return r;
			}
		}
		return null;
	}
	
	@Override
	public double getLayerCoord(int layerIndex, AbstractCallbacks.CoordSelector coord, double currentX, double currentY, double currentZ) {
		// Layer coordinates pass through unchanged; any other selector gives 0.0.
		switch(coord) {
			case LAYER_X: return currentX;
			case LAYER_Y: return currentY;
			case LAYER_Z: return currentZ;
		}
		return 0.0;
	}

	/**
	 * Report and stats callbacks are accepted and ignored, always returning STATUS_OK.
	 */
	@Override
	public CEClient.Status cgaReportBool(int line, int column, String key, boolean value) {
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaReportFloat(int line, int column, String key, double value) {
		return CEClient.Status.STATUS_OK;
	}

	@Override
	public CEClient.Status cgaReportString(int line, int column, String key, String value) {
		return CEClient.Status.STATUS_OK;
	}
	
	@Override
	public CEClient.Status logStats(String name, int[] mediaSpecificInfo, AbstractCodecInfo.ContentType type,
			Map<String, Object> stats) {
		return CEClient.Status.STATUS_OK;
	}
}
