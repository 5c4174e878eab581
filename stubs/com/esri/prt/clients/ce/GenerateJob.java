/* Stand-in for the procedural engine's generation job. No rule is executed: generate() calls back each derivable's
 * ensureDerivationContext() (on the SWT thread) when a delegate takes the models, fills one MegaMap per derivable through
 * the derivable's fillAttributes(IGenerateContext) callback (the job's own map behind the caller's context), checks its
 * rule file and start rule against the rule file's RuleFileInfo, and runs the delegate callbacks in order: generateInit,
 * generateBegin, then per derivable visitDerivable, addModel (new render and intersector handles, the shape's bounding
 * box) and addReadAttributes (the rule file's attributes, when "trackReadAttributes" is set), generateEnd, generateExit.
 * A derivable without rule file yields the bare shape; a generated one is marked for automatic regeneration. A geometry
 * read-back inserts the asset named by Asset_File: an .obj gives its mesh, an .mtl is loaded; files read go to PRTCache.
 * getExceptions(): [i] the failure of derivable i, [n] the first failure of the job or a derivable other than a
 * missing start rule, [n+1] STATUS_NOT_ALL_IS_GENERATED when a start rule was not found. */
package com.esri.prt.clients.ce;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cityengine.version.CEFolder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.threads.EXE;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.RunnableContextJob;
import org.eclipse.core.resources.IFile;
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
	private final Object[] reports;
	private final Set<String>[] readAttributes;
	private final MeshWrapper[][] geometries;

	public GenerateJob(IGenerateContext context, NativeRender nativeRender, EncoderOptionsList options, Map<String, Object> generateOptions,
			boolean noBufferObjs) {
		this(null, nativeRender, context, options, generateOptions, null, null, noBufferObjs);
	}

	public GenerateJob(IGenerateContext context, EncoderOptionsList options, Map<String, Object> generateOptions, Object reserved) {
		this(null, null, context, options, generateOptions, null, null, true);
	}

	@SuppressWarnings("unchecked")
	public GenerateJob(IPRTDelegate delegate, NativeRender nativeRender, IGenerateContext context, EncoderOptionsList options,
			Map<String, Object> generateOptions, Object reserved, Map<String, Object>[] evalMaps, boolean noBufferObjs) {
		this.delegate = delegate;
		this.nativeRender = nativeRender;
		this.context = context;
		this.options = options;
		this.generateOptions = generateOptions;
		this.evalMaps = evalMaps;
		final int n = context.getDerivables().length;
		exceptions = new Throwable[n + 2];
		reports = new Object[n];
		readAttributes = new Set[n];
		geometries = new MeshWrapper[n][];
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
		final int n = ds.length;
		GenerateSlice.active.incrementAndGet();
		try {
			if (delegate != null) {
				new EXE.SYNC(ExecDomain.SWT) {
					public void run() {
						for (IDerivable d : ds)
							if (!d.isDisposed())
								d.ensureDerivationContext();
					}
				};
				delegate.generateInit(this, options);
				delegate.generateBegin(this);
			}
			for (int i = 0; i < n && c == cancels.get() && !monitor.isCanceled(); i++)
				if (!ds[i].isDisposed())
					try {
						generate(i, ds[i]);
					} catch (Throwable t) {
						exceptions[i] = t;
					}
			for (int i = 0; i < n; i++)
				if (exceptions[i] instanceof CEClientException e && e.getStatus() == CEClient.Status.STATUS_NOT_ALL_IS_GENERATED)
					exceptions[n + 1] = new CEClientException(e.getStatus(), "Not all models were generated: " + e.getMessage());
				else if (exceptions[n] == null)
					exceptions[n] = exceptions[i];
			if (delegate != null)
				delegate.generateEnd(this);
		} catch (Throwable t) {
			exceptions[n] = t;
		} finally {
			GenerateSlice.active.decrementAndGet();
			generateExit(this);
		}
	}

	private void generate(int i, IDerivable d) throws Throwable {
		final MegaMap mm = new MegaMap();
		final IGenerateContext gc = (IGenerateContext) Proxy.newProxyInstance(IGenerateContext.class.getClassLoader(),
				new Class<?>[] { IGenerateContext.class }, (p, m, a) -> {
					try {
						return m.getName().equals("getMM") ? mm : m.invoke(context, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
		d.fillAttributes(gc);
		final Map<String, Object> attrs = mm.get(0);
		if (delegate != null)
			delegate.visitDerivable(this, mm, d);
		final RuleFile rf = context.getRuleFile(d);
		final RuleFileInfo info = rf == null ? null : context.getRuleFileInfo(rf);
		if (!d.getRuleBase().isEmpty()) {
			if (info == null)
				throw new CEClientException(CEClient.Status.STATUS_FILE_NOT_FOUND, "Rule file not found or not compiled: " + d.getRuleBase());
			final Object start = attrs.get("/ce/rule/startRule");
			if (info.getRules().stream().noneMatch(r -> r.getParameters().isEmpty() && (r.getFQName().equals(start) || r.getName().equals(start))))
				throw new CEClientException(CEClient.Status.STATUS_NOT_ALL_IS_GENERATED, "Start rule '" + start + "' not found in " + d.getRuleBase());
		}
		if (options.generate.contains(IDerivable.Generate.MESH))
			geometries[i] = readAsset(attrs.get("Asset_File"));
		reports[i] = new HashMap<String, Object>();
		if (info != null && generateOptions != null && Boolean.TRUE.equals(generateOptions.get("trackReadAttributes"))) {
			readAttributes[i] = new LinkedHashSet<>();
			for (CGAEntry a : info.getAttributes())
				readAttributes[i].add(a.getName());
		}
		if (delegate != null) {
			final C3DBoundingBox bb = d.getBoundingBox();
			delegate.addModel(this, i, ThreadSafeDomain.newHandle(ThreadSafeDomain.renderer), ThreadSafeDomain.newHandle(ThreadSafeDomain.intersector),
					bb == null ? null : new C3DBoundingBox(bb));
			if (readAttributes[i] != null)
				delegate.addReadAttributes(this, i, readAttributes[i]);
			if (d.getDerivableSource().getModel() instanceof CEModel m)
				m.getAttributeMap().putNoUpdate(d, "/ce/rule/autoDerive", true);
		}
	}

	/** The meshes of the asset at the (workspace, project or assets-folder relative) path; none for other assets. */
	private static MeshWrapper[] readAsset(Object path) throws Exception {
		final IFile f = path instanceof String s ? CEClient.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), s, true) : null;
		if (f == null)
			return new MeshWrapper[0];
		final File file = f.getLocation().toFile();
		if (f.getName().endsWith(".obj"))
			return new MeshWrapper[] { MeshWrapper.readOBJ(file) };
		if (f.getName().endsWith(".mtl"))
			MeshWrapper.readMTL(file);
		return new MeshWrapper[0];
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

	/** The read-back meshes of a piece; null if it was not generated. */
	public MeshWrapper[] getGeometries(int pieceIndex) {
		return geometries[pieceIndex];
	}

	/** The reports of a generated piece (no rule runs, so none are made). */
	public Object getReports(int pieceIndex) {
		return reports[pieceIndex];
	}

	public Set<String> getReadAttributes(int pieceIndex) {
		return readAttributes[pieceIndex];
	}

	public Throwable[] getExceptions() {
		return exceptions;
	}
}
