/* Stand-in for the procedural engine's generation job. In this phase it runs the delegate callbacks in order and gives each
 * live derivable a new (empty) render and intersector handle with a copy of its bounding box; no geometry, reports or
 * read attributes are produced yet. Failures go to getExceptions()[derivables]. */
package com.esri.prt.clients.ce;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.threads.RunnableContextJob;
import org.eclipse.core.runtime.IProgressMonitor;

public class GenerateJob {
	public static final Object CGA_GROUP = new Object();
	private static final AtomicInteger cancels = new AtomicInteger();

	private final IPRTDelegate delegate;
	final NativeRender nativeRender;
	final IGenerateContext context;
	final EncoderOptionsList options;
	final Map<String, Object> generateOptions;
	final Map<String, Object>[] evalMaps;
	private final Throwable[] exceptions;

	public GenerateJob(IGenerateContext context, NativeRender nativeRender, EncoderOptionsList options, Map<String, Object> generateOptions,
			boolean noBufferObjs) {
		this(null, nativeRender, context, options, generateOptions, null, null, noBufferObjs);
	}

	public GenerateJob(IGenerateContext context, EncoderOptionsList options, Map<String, Object> generateOptions, Object reserved) {
		this(null, null, context, options, generateOptions, null, null, true);
	}

	public GenerateJob(IPRTDelegate delegate, NativeRender nativeRender, IGenerateContext context, EncoderOptionsList options,
			Map<String, Object> generateOptions, Object reserved, Map<String, Object>[] evalMaps, boolean noBufferObjs) {
		this.delegate = delegate;
		this.nativeRender = nativeRender;
		this.context = context;
		this.options = options;
		this.generateOptions = generateOptions;
		this.evalMaps = evalMaps;
		exceptions = new Throwable[context.getDerivables().length + 2];
	}

	/** Stops the generations running now at their next derivable. */
	public static void cancel() {
		cancels.incrementAndGet();
	}

	public IDerivable[] getDerivables() {
		return context.getDerivables();
	}

	public void generate(IProgressMonitor monitor) {
		final int c = cancels.get();
		final IDerivable[] ds = getDerivables();
		GenerateSlice.active.incrementAndGet();
		try {
			if (delegate != null) {
				delegate.generateInit(this, options);
				delegate.generateBegin(this);
				for (int i = 0; i < ds.length && c == cancels.get() && !monitor.isCanceled(); i++)
					if (!ds[i].isDisposed()) {
						final C3DBoundingBox bb = ds[i].getBoundingBox();
						delegate.addModel(this, i, ThreadSafeDomain.newHandle(ThreadSafeDomain.renderer),
								ThreadSafeDomain.newHandle(ThreadSafeDomain.intersector), bb == null ? null : new C3DBoundingBox(bb));
					}
				delegate.generateEnd(this);
			}
		} catch (Throwable t) {
			exceptions[ds.length] = t;
		} finally {
			GenerateSlice.active.decrementAndGet();
			generateExit(this);
		}
	}

	/** Runs generate(IProgressMonitor) in the given background job. */
	public void generate(RunnableContextJob job) {
		job.run(m -> generate(m), null);
	}

	public void run(IProgressMonitor monitor) {
		generate(monitor);
	}

	public void generateExit(GenerateJob job) {
		if (delegate != null)
			delegate.generateExit(job);
	}

	public MeshWrapper[] getGeometries(int pieceIndex) {
		return null;
	}

	public Object getReports(int pieceIndex) {
		return null;
	}

	public Set<String> getReadAttributes(int pieceIndex) {
		return null;
	}

	public Throwable[] getExceptions() {
		return exceptions;
	}
}
