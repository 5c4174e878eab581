/*
 * Wires rule-based derivation into the current CEModel and bundles the helpers around it. A static
 * initializer installs a CGAUtilControl on CEModel and registers a CGAUtilListener. Model changes
 * reach the control's change unit, which batches changed and deleted derivables; when immediate
 * mode is on, a commit turns them into GenerateJobs via createJobForDerive and runs them on one
 * daemon thread. Results come back through fireDerived, fireDisposed and fireSetReports, which
 * fill shared identity sets under onSWTExec's monitor; onSWTExec swaps the sets out on the SWT
 * thread and passes each batch to the registered listeners. The remaining helpers fill derivation
 * attribute maps, pick start rules and styles, edit style declarations in rule source and search
 * neighbourhoods.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.CGABackendInfo;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.CGANode;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Signature;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;
import com.esri.prt.clients.ce.CEClientException;
import com.esri.prt.clients.ce.CGAListenerRegistry;
import com.esri.prt.clients.ce.DerivationContext;
import com.esri.prt.clients.ce.EncoderOptionsList;
import com.esri.prt.clients.ce.GenerateJob;
import com.esri.prt.clients.ce.IAttributeSourceProvider;
import com.esri.prt.clients.ce.ICGAControl;
import com.esri.prt.clients.ce.ICGAListener;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.prt.clients.ce.IGenerateContext;
import com.esri.prt.clients.ce.IRenderableDerivationContext;
import com.esri.prt.clients.ce.IShapeTree.IShapeTreeNode;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.MarkerLogContext;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.MeshWrapper;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.esri.prt.clients.ce.ShapeTreesTracker;
import com.talmetra.cemodel.AttributeOperations;
import com.talmetra.cemodel.CEAttributeLayer;
import com.talmetra.cemodel.CELayer;
import com.talmetra.cemodel.CELayer.ISublayerWorkbenchAdapter;
import com.talmetra.cemodel.CELayerGroup;
import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEModelTreeAdapter;
import com.talmetra.cemodel.CEModelUtilities;
import com.talmetra.cemodel.CEObjectAttributeMap;
import com.talmetra.cemodel.CESelectionProvider;
import com.talmetra.cemodel.ICEModelProvider;
import com.talmetra.cemodel.ICEModelUI;
import com.talmetra.cemodel.VisibilityUtilities;
import com.talmetra.cemodel.attributes.Array2D;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CELibProjectNature;
import com.talmetra.lang.cga.CEProjectFolders;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.parser.TreeUtilities;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils.Context;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.antlr.runtime.tree.Tree;
import org.corebounce.adapters.ChangeCore;
import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.adapters.IChangeUnit;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.io.XFile;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DObjectSet;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DComponentObject;
import org.corebounce.lib3d2.IC3DIntersectableObject;
import org.corebounce.lib3d2.IC3DMutableObject;
import org.corebounce.lib3d2.IC3DObjectSetProvider;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.AutoExit;
import org.corebounce.rcp.ErrorNotification;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.preferences.GlobalPreferencePage;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.JobUtilities;
import org.corebounce.threads.RunnableContextJob;
import org.corebounce.ui.IEditObjectsChangedListener;
import org.corebounce.ui.ISTObjectsChangedListener;
import org.corebounce.ui.SWTAsyncExecOnce;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * CE-Engine Utilities to retrieve cga relevant info and do typical things with
 * rule files or derivables ...
 * 
 */
public class CGAUtilities {
	/**
	 * Shared logger; the derive worker thread, deriveMultiple, deriveEditModel and getGeometry
	 * report their failures here as warnings.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * Control installed into CEModel by the static initializer below. setModel attaches it to one
	 * model's selection provider and change core. Its change unit then turns committed model
	 * changes into derivation jobs, and its listeners re-derive the edit object and shape-tree
	 * objects when they change.
	 */
	static class CGAUtilControl implements ICGAControl<CEModel> {
		/**
		 * The model attached by the last setModel call; commitChanges reads its workbench adapter
		 * and selection provider through this field.
		 */
		CEModel model;
		/**
		 * Derivable behind the current edit object, or null when the edit object is not a
		 * UIDerivationContext; commitChanges compares changed derivables against it.
		 */
		IDerivable editObject;

		/**
		 * The edit derivable is recorded before the immediate-mode check, so commitChanges still
		 * knows it when immediate mode is off. Re-derivation of the old and new edit objects
		 * happens only in immediate mode.
		 */
		final IEditObjectsChangedListener editObjectChanged = new IEditObjectsChangedListener() {
			@Override
			public void editObjectChanged(Object oldEditObject, Object newEditObject) {
				editObject = newEditObject instanceof UIDerivationContext ? ((UIDerivationContext) newEditObject).getDerivable() : null;
				if (getImmediateMode())
					CGAUtilities.setEditObject(oldEditObject, newEditObject);
			}
		};
		/**
		 * Shape-tree object selection changes trigger setSTObjects only in immediate mode;
		 * otherwise they are ignored and nothing is re-derived.
		 */
		final ISTObjectsChangedListener stObjectChangedListener = new ISTObjectsChangedListener() {
			@Override
			public void stObjectsChanged(Set<Object> oldSTObjects, Set<Object> stObjects) {
				if (getImmediateMode())
					CGAUtilities.setSTObjects(oldSTObjects, stObjects);
			}
		};

		/**
		 * The IDerivables which have changed since the last commit.
		 */
		final Set<IDerivable> changedDerivables = new IdentityHashSet<>();
		/**
		 * The IDerivables which have been deleted since the last commit.
		 */
		final Set<IDerivable> deletedDerivables = new IdentityHashSet<>();

		/**
		 * Needs no arguments; the control does nothing until setModel hands it a model.
		 */
		public CGAUtilControl() {
		}

		/**
		 * Change unit inserted into the model's change core by setModel. addChange only collects
		 * derivables; all derivation work happens in commitChanges.
		 */
		private final IChangeUnit<CEModel> changeUnit = new IChangeUnit<CEModel>() {
			// Jobs waiting for the worker thread. commitChanges drains whatever the worker has not
			// yet taken and merges those derivables into the next batch, so a derivable is not
			// derived once per pending job.
			final LinkedBlockingQueue<GenerateJob> deriveQ = new LinkedBlockingQueue<>();
			// Single consumer of deriveQ, created by the first commit that has work; its loop
			// never ends, so it is never recreated.
			Thread thread;

			// Only IDerivables among the properties are recorded: a PRE_DELETE change puts them in
			// deletedDerivables, any other change in changedDerivables. The result is true while
			// either set is non-empty, counting entries from earlier calls, so a change without
			// derivables still returns true until commitChanges clears the sets.
			@Override
			public boolean addChange(Change change, CEModel sender, Object affected, Collection<?> properties) {
				for (Object o : properties)
					if (o instanceof IDerivable)
						(change != Change.PRE_DELETE ? changedDerivables : deletedDerivables).add((IDerivable) o);
				if (!changedDerivables.isEmpty() || !deletedDerivables.isEmpty())
					return true;
				return false;
			}

			// Processes all changes collected since the last commit and then queues new derivation
			// jobs.
			public void commitChanges() {
				// Outside immediate mode pending changes are dropped, not deferred; they are not
				// derived later when immediate mode is switched back on.
				if (!getImmediateMode()) {
					changedDerivables.clear();
					deletedDerivables.clear();
					return;
				}
				// Identity set, so a derivable that both changed and appears in a pending job is
				// derived once.
				final Set<IDerivable> toDerive = new IdentityHashSet<>();
				// The model's workbench adapter is cast to CEModelTreeAdapter to ask which objects
				// are locked.
				final CEModelTreeAdapter ad = (CEModelTreeAdapter) Platform.getAdapterManager().getAdapter(model,
						IWorkbenchAdapter.class);
				for (IDerivable d : changedDerivables) {
					boolean locked = false;
					// For a Derivable the lock state is read from its derivable source rather than
					// from the derivable.
					if (d instanceof Derivable)
						locked = ad.isLockedObject(((Derivable) d).getDerivableSource());
					else
						locked = ad.isLockedObject(d);
					// Locked derivables are left untouched: not derived, not disposed, and not
					// checked against the edit object.
					if (locked) {
						continue;
					}
					// The occlusion handle is released before deciding whether to derive.
					d.disposeOcclusionHandle();
					// Only live derivables with automatic derivation enabled are re-derived; every
					// other changed derivable loses its derivation context.
					if (!d.isDisposed() && d.getDeriveAutomatically())
						toDerive.add(d);
					else
						d.disposeDerivationContext();
					// When the changed derivable is the edit object itself, only old unused shape
					// trees are flushed. A different instance with the same UUID and sub-object id
					// instead gets its shape tree cleared, and the edit object and mode are reset.
					if (d == editObject) {
						if (d.getDerivationContext() != null)
							d.getDerivationContext().getOrCreateShapeTreesTracker().flushOldUnusedShapeTrees();
					} else {
						if (editObject != null && d.getUUID().equals(editObject.getUUID())
								&& d.getSubObjId() == editObject.getSubObjId()) {
							if (d.getDerivationContext() != null) {
								d.getDerivationContext().getOrCreateShapeTreesTracker().clearShapeTree();
							}
							model.getSelectionProvider().resetEditObjectAndMode();
						}
					}
				}
				// Deleted derivables that are not locked only have their derivation context
				// disposed; none of them is derived.
				for (IDerivable d : deletedDerivables) {
					boolean locked = false;
					if (d instanceof Derivable)
						locked = ad.isLockedObject(((Derivable) d).getDerivableSource());
					else
						locked = ad.isLockedObject(d);
					if (locked) {
						continue;
					}
					d.disposeDerivationContext();
				}
				// The sets are cleared before the jobs are built, so changes arriving from here on
				// belong to the next commit.
				changedDerivables.clear();
				deletedDerivables.clear();
				// Jobs the worker has not started are taken off the queue. Their non-disposed
				// derivables join toDerive, and generateExit is called on each because it will not
				// run.
				final List<GenerateJob> jobList = new ArrayList<>();
				deriveQ.drainTo(jobList);

				for (GenerateJob job : jobList) {
					for (IDerivable d : job.getDerivables())
						if (!d.isDisposed())
							toDerive.add(d);
					job.generateExit(job);
				}

				// Nothing to derive: return before any job is built or the worker thread is
				// started.
				if (toDerive.isEmpty())
					return;
				try {
					// createJobForDerive may derive the edit object synchronously on this thread
					// and split the rest into a shape-tree job and a standard job; no latch is
					// passed.
					final GenerateJob jobs[] = createJobForDerive(null,
							toDerive.toArray(new IDerivable[toDerive.size()]));
					for (GenerateJob job : jobs)
						deriveQ.offer(job);
					// The worker takes jobs forever. Any Throwable from a job is logged and the
					// loop resumes, so one failing job does not stop later ones. Being a daemon,
					// it does not keep the JVM alive.
					if (thread == null) {
						thread = new Thread("CGAUtilities deriveQ") {
							@Override
							public void run() {
								do {
									try {
										while (true)
											deriveQ.take().run(new NullProgressMonitor());
									} catch (Throwable t) {
										log.warning(t);
									}
								} while (true);
							}
						};
						thread.setDaemon(true);
						thread.start();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};

		/**
		 * Detaches listeners and both change units from the previous model, then attaches them to
		 * the new one with ANY_CHANGE so every change reaches addChange. Passing null only
		 * detaches. Open occlusion handles are asserted absent (checked only with assertions
		 * enabled) and then all are invalidated.
		 */
		@Override
		public void setModel(CEModel model) {
			if (this.model != null) {
				this.model.getSelectionProvider().removeEditObjectChangedListener(editObjectChanged);
				this.model.getSelectionProvider().removeSTObjectChangedListener(stObjectChangedListener);
				this.model.getChangeCore().remove(EvalCache.getDefault().getChangeUnit());
				this.model.getChangeCore().remove(changeUnit);
			}
			if (model != null) {
				model.getSelectionProvider().addEditObjectChangedListener(editObjectChanged);
				model.getSelectionProvider().addSTObjectChangedListener(stObjectChangedListener);
				model.getChangeCore().insert(changeUnit, ChangeCore.ANY_CHANGE);
				model.getChangeCore().insert(EvalCache.getDefault().getChangeUnit(), ChangeCore.ANY_CHANGE);
			}
			this.model = model;
			assert OcclusionHandles.getInstance().isEmpty() : "Found open occlusion handles.";
			OcclusionHandles.getInstance().invalidateAll();
		}

		/**
		 * Delegates to the static GenerateJob.cancel, so it does not depend on the attached model.
		 */
		public void cancelDerivation() {
			GenerateJob.cancel();
		}
	}

	/**
	 * Listener registered by initUtilListener. It receives batches from onSWTExec on the SWT
	 * thread and only acts on derived contexts.
	 */
	private static final class CGAUtilListener implements ICGAListener {
		CGAUtilListener() {
		}

		@Override
		public void disposed(Collection<DerivationContext> dcs) {
		}

		@Override
		public void derivedOnSWTThread(Set<DerivationContext> dcs) {
			final CEModel model = CEModelProvider.getDefault().getCurrentModel();
			if (model == null)
				return;

			final Set<IRenderableDerivationContext> r = new IdentityHashSet<>();
			for (DerivationContext dc : dcs)
				if (dc instanceof UIDerivationContext)
					if (((UIDerivationContext) dc).getRHandle() != 0)
						r.add((IRenderableDerivationContext) dc);
			if (r.isEmpty())
				return;

			final ICEModelUI ui = model.getUI();
			update(model, ui, r);
		}

		/**
		 * Every context is removed from the model's object set and added again, so contexts
		 * already present are re-inserted. Without a UI this is all. With a UI, each render host
		 * updates only the contexts already in its visible objects, the native renderer receives
		 * all of them, and derivables that are already selected are added to the selection again.
		 */
		private void update(final CEModel model, final ICEModelUI ui, final Set<IRenderableDerivationContext> r) {
			model.getC3DObjectSet().removeAll(r);
			model.getC3DObjectSet().addAll(r);

			if (ui == null)
				return;

			for (IC3DRenderHost rh : ui.getScene().getAttachedRenderHosts()) {
				final List<Object> toUpdate = new ArrayList<>();
				for (IRenderableDerivationContext dcr : r)
					if (rh.getC3DContext().getVisibleObjects().containsNoViewflags(dcr))
						toUpdate.add(dcr);
				rh.getC3DContext().updateObjects(toUpdate);
			}
			ui.getNativeRender().addAllDCs(r);

			Collection<IDerivable> select = new ArrayList<>();
			for (IRenderableDerivationContext dcr : r) {
				IDerivable d = dcr.getDerivable();
				if (model.getSelectionProvider().isSelected(d))
					select.add(d);
			}
			model.getSelectionProvider().addToSelection(select);
		}

		@Override
		public void setReports(Set<DerivationContext> dcs) {
			return;
		}
	}

	// ----------------------------------------------------------------------------------------------
	// / Constants
	// ----------------------------------------------------------------------------------------------

	private static final Map<String, Object> GO_CACHE_SHAPE_TREE = new HashMap<>();
	private static final Map<String, Object> GO_TRACK_ATTRIBUTES = new HashMap<>();
	private static final Map<String, Object> GO_TRACK_ATTRIBUTES_CACHE_SHAPE_TREE = new HashMap<>();
	static {
		// Generate-option maps filled once at class init: one asks for shape-tree caching, one for
		// tracking read attributes, one for both. These instances go straight to GenerateJob, so
		// callers that need extra keys copy them first, as deriveEditModel does.
		GO_CACHE_SHAPE_TREE.put("cacheShapeTree", true);
		GO_TRACK_ATTRIBUTES.put("trackReadAttributes", true);
		GO_TRACK_ATTRIBUTES_CACHE_SHAPE_TREE.put("cacheShapeTree", true);
		GO_TRACK_ATTRIBUTES_CACHE_SHAPE_TREE.put("trackReadAttributes", true);
	}

	// ----------------------------------------------------------------------------------------------
	// / Static data
	// ----------------------------------------------------------------------------------------------

	private static final SWTAsyncExecOnce onSWTExec = new SWTAsyncExecOnce() {
		// Runs on the SWT thread. The sets are swapped while holding this object's monitor, the
		// same one the fire methods lock, so producers keep filling fresh sets while listeners
		// iterate the old ones outside the lock.
		public void runOnSWTThread() {
			final Set<DerivationContext> derivedDCs;
			final Set<DerivationContext> disposedDCs;
			final Set<DerivationContext> reportDCs;

			// swap in fresh sets instead of clearing in place
			synchronized (this) {
				derivedDCs = CGAUtilities.derivedDCs;
				disposedDCs = CGAUtilities.disposedDCs;
				reportDCs = CGAUtilities.reportDCs;
				CGAUtilities.derivedDCs = new IdentityHashSet<DerivationContext>();
				CGAUtilities.disposedDCs = new IdentityHashSet<DerivationContext>();
				CGAUtilities.reportDCs = new IdentityHashSet<DerivationContext>();
			}

			// Null entries and contexts whose derivable is gone are removed from the derived batch
			// only; disposed and report batches are passed on unfiltered.
			for (Iterator<DerivationContext> iter = derivedDCs.iterator(); iter.hasNext();) {
				DerivationContext dc = iter.next();
				if (dc == null || dc.getDerivable() == null) {
					iter.remove();
				}
			}

			// Listeners hear about disposals first, then derivations, then reports; an empty batch
			// produces no call.
			if (!disposedDCs.isEmpty())
				CGAListenerRegistry.getCGAListeners().forEach(l -> l.disposed(disposedDCs));
			if (!derivedDCs.isEmpty())
				CGAListenerRegistry.getCGAListeners().forEach(l -> l.derivedOnSWTThread(derivedDCs));
			if (!reportDCs.isEmpty())
				CGAListenerRegistry.getCGAListeners().forEach(l -> l.setReports(reportDCs));
		}
	};
	/**
	 * The one registered CGAUtilListener, kept so initUtilListener can unregister it before adding
	 * a new one.
	 */
	private static CGAUtilListener cgaUtilListener;

	/**
	 * Calling this repeatedly still leaves exactly one CGAUtilListener registered.
	 */
	public static void initUtilListener() {
		if (cgaUtilListener != null)
			CGAListenerRegistry.removeCGAListener(cgaUtilListener);
		CGAListenerRegistry.addCGAListener(cgaUtilListener = new CGAUtilListener());
	}

	static {
		// Runs once, when the class is first used (init() exists to force this): installs a fresh
		// control into CEModel and registers the listener.
		CEModel.setCGAControl(new CGAUtilControl());
		initUtilListener();
	}

	/*
	 * dummy method to initialize the static variables.
	 */
	public static void init() {
	}

	/**
	 * Same as the four-argument form with no root attribute override.
	 */
	public static void fillDerivationAttributes(IDerivable derivable, IGenerateContext box) {
		fillDerivationAttributes(box, derivable, null, null);
	}

	/**
	 * returns a string identifying a unique instance of an IDerivable
	 */
	public static String getOIDString(IDerivable derivable) {
		return ShapeTreesTracker.getOIDString(derivable);
	}

	/**
	 * Cached path of the library CGB file; while it is still zero-length, each getCELibCGB call
	 * tries the lookup again.
	 */
	private static String CE_LIB_CGB = "";

	/**
	 * Resolves the library rule file and its CGB file and caches the path text. Any failure is
	 * swallowed, and the method then returns the uncached value.
	 */
	static public String getCELibCGB() {
		if (CE_LIB_CGB.length() == 0)
			try {
				CERuleFile ruleFile = CERuleFile.get(CELibProjectNature.getCELibRuleFile());
				if (ruleFile != null) {
					XFile cgb = ruleFile.getCGBFile();
					if (cgb != null)
						CE_LIB_CGB = TextUtilities.toString(cgb.getFullPath());
				}
			} catch (Throwable t) {
			}
		return CE_LIB_CGB;
	}

	/**
	 * Fills the generate context's MegaMap for one derivable. Without a rule file or rule info, it
	 * copies every attribute the model stores for the derivable and returns early. Otherwise the
	 * context adds the rule attributes, then the cache key, style keys and import styles are
	 * added. The finally block always writes the four /ce/rule entries and closes the map, even
	 * after an exception.
	 */
	public static void fillDerivationAttributes(IGenerateContext box, IDerivable derivable, String rootAttr,
			String rootValue) {
		String rfName = null;
		String startRule = null;
		int seed = 0;
		String label = null;
		MegaMap megaMap = box.getMM();
		RuleFileInfo rfInfo = null;
		try {
			RuleFile ruleFile = box.getRuleFile(derivable);
			if (ruleFile != null)
				rfInfo = box.getRuleFileInfo(ruleFile);
			if (ruleFile == null || rfInfo == null) {
				CEObjectAttributeMap am = ((CEModel) derivable.getDerivableSource().getModel()).getAttributeMap();
				Set<String> names = new HashSet<>();
				am.getNames(derivable.getUUID(), derivable.getSubObjId(), names);
				for (String n : names)
					megaMap.add(n, am.get(derivable, n));
				label = derivable.getLabel(null);
				return;
			}
			box.fillDerivationAttributes(ruleFile, megaMap, derivable);
			rfName = box.getCGBKey(ruleFile);
			startRule = box.getStartRule(ruleFile, derivable);
			seed = derivable.getSeed();
			label = derivable.getLabel(null);
			// A cache key on the context becomes a "/cache/key" entry derived from the derivable
			// and the key; it is asserted non-negative.
			if (box.getCacheKey() != null) {
				assert (box.getCacheKey() >= 0);
				megaMap.add("/cache/key",
						ShapeTreesTracker.getShapeTreeCacheKey(derivable, box.getCacheKey().longValue()));
			}
			// The root override is written first. When the override key is the base style key
			// "/ce/style/.", the rule file's own style key is not added in addition; in every
			// other case it is.
			if (rootAttr != null && rootValue != null) {
				megaMap.add(rootAttr, rootValue);
				if (!rootAttr.equals("/ce/style/."))
					addStyle(megaMap, derivable, CEObjectAttributeMap.getStyleKey(rfInfo));
			} else
				addStyle(megaMap, derivable, CEObjectAttributeMap.getStyleKey(rfInfo));
			// Each imported rule file contributes its own style key, except one equal to the
			// override key, which is already set.
			final Collection<ImportedRuleFile> imports = box.getImports(ruleFile);
			for (ImportedRuleFile i : imports) {
				final String styleKey = CEObjectAttributeMap.getStyleKey(i);
				if (styleKey.equals(rootAttr))
					continue;
				addStyle(megaMap, derivable, styleKey);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			// No start rule was found, whether because of an early return or an exception, so the
			// context's invalid start rule is used; if that is IDENTITY, the rule file becomes the
			// library CGB. For example, without a rule file the map gets an empty ruleFile (unless
			// IDENTITY applies), seed 0 and the derivable's label as name.
			if (startRule == null) {
				startRule = box.getInvalidStartRule(derivable);
				if (startRule.equals("IDENTITY"))
					rfName = getCELibCGB();
			}
			megaMap.add("/ce/rule/ruleFile", rfName == null ? "" : rfName);
			megaMap.add("/ce/rule/startRule", startRule);
			megaMap.add("/ce/rule/randomSeed", seed);
			megaMap.add("/ce/rule/name", label == null ? CEModelUtilities.toString(derivable) : label);
			megaMap.close();
		}
	}

	/**
	 * Writes the derivable's value for the style key, falling back to "Default".
	 */
	private static void addStyle(MegaMap megaMap, IDerivable derivable, String s) {
		megaMap.add(s, getStyle(derivable, s));
	}

	// ----------------------------------------------------------------------------------------------
	// / Derivables
	// ----------------------------------------------------------------------------------------------

	public static IDerivable[] findDerivables(Object[] objects) {
		// Group members are not expanded.
		return findDerivables(objects, false);
	}

	/**
	 * Layer visibility is not considered.
	 */
	public static IDerivable[] findDerivables(Object[] objects, boolean recursiveForGroups) {
		return findDerivables(objects, recursiveForGroups, false);
	}

	/**
	 * Helper method that transforms CGA-relevant Objects into an Array of
	 * IDerivables. Accepts IDerivables, CE-Layers, IWorkbenchAdpatables, etc...
	 * 
	 * @param recursiveForGroups
	 *            recursive for whole subtree of a LayerGroup
	 */
	public static IDerivable[] findDerivables(Object[] objects, boolean recursiveForGroups, boolean visibleLayersOnly) {
		// Collects derivables into an identity set, so duplicates collapse and the order of the
		// result is not defined. Shape-tree nodes map to their context's derivable; disposed
		// contexts are skipped; sources that return null derivables are ignored. Layers and
		// sublayer adapters expand to their objects' derivables. Groups expand only when
		// recursiveForGroups is set, and the nested call uses the two-argument overload, so
		// visibleLayersOnly is false inside groups. Other objects are ignored.
		final IdentityHashSet<IDerivable> idDerivables = new IdentityHashSet<IDerivable>();
		for (Object o : objects) {
			if (o instanceof IShapeTreeNode) {
				IShapeTreeNode n = (IShapeTreeNode) o;
				idDerivables.add(n.getShapeTree().getDerivationContext().getDerivable());
			} else if (o instanceof IDerivable) {
				idDerivables.add((IDerivable) o);
			} else if (o instanceof DerivationContext) {
				DerivationContext dc = (DerivationContext) o;
				if (!dc.isDisposed())
					idDerivables.add(dc.getDerivable());
			} else if (o instanceof IDerivableSource && ((IDerivableSource) o).getDerivables(false) != null) {
				CollectionUtilities.addAll(idDerivables, ((IDerivableSource) o).getDerivables(false));
			} else if (o instanceof CELayer) {
				CELayer cl = (CELayer) o;
				for (Object lo : cl.getLayerObjects(visibleLayersOnly))
					if (lo instanceof IDerivableSource)
						for (IDerivable derivable : ((IDerivableSource) lo).getDerivables(false))
							idDerivables.add(derivable);
			} else if (o instanceof ISublayerWorkbenchAdapter) {
				for (Object wo : ((ISublayerWorkbenchAdapter) o).getChildren(o))
					if (wo instanceof IDerivableSource)
						for (IDerivable derivable : ((IDerivableSource) wo).getDerivables(false))
							idDerivables.add(derivable);
			} else if (recursiveForGroups && o instanceof CELayerGroup) {
				Collections
						.addAll(idDerivables, findDerivables(((CELayerGroup) o).getChildren(o), recursiveForGroups));
			}
		}
		return idDerivables.toArray(new IDerivable[idDerivables.size()]);
	}

	// ----------------------------------------------------------------------------------------------
	// / DerivationContexts
	// ----------------------------------------------------------------------------------------------

	public static DerivationContext[] findDerivationContexts(Object[] objects) {
		// Same walk as findDerivables but collecting contexts: non-disposed contexts are kept,
		// shape-tree nodes give their context without a disposed check, and layers give the live
		// contexts of all their objects' derivables with no visibility filter. Other object types,
		// including plain derivables and groups, are ignored.
		final IdentityHashSet<DerivationContext> dcs = new IdentityHashSet<DerivationContext>();
		for (Object o : objects) {
			if (o instanceof IShapeTreeNode) {
				IShapeTreeNode n = (IShapeTreeNode) o;
				dcs.add(n.getShapeTree().getDerivationContext());
			} else if (o instanceof DerivationContext) {
				DerivationContext dc = (DerivationContext) o;
				if (!dc.isDisposed())
					dcs.add(dc);
			} else if (o instanceof CELayer) {
				CELayer cl = (CELayer) o;
				for (Object lo : cl.getLayerObjects())
					if (lo instanceof IDerivableSource)
						for (IDerivable derivable : ((IDerivableSource) lo).getDerivables(false)) {
							DerivationContext dc = derivable.getDerivationContext();
							if (dc != null && !dc.isDisposed())
								dcs.add(dc);
						}
			}
		}
		return dcs.toArray(new DerivationContext[dcs.size()]);
	}

	// ----------------------------------------------------------------------------------------------
	// / Decorations
	// ----------------------------------------------------------------------------------------------
	public static void setShapeDecorations(IDerivable derivable, long cacheKey, IntList shapeIDs, int materialMask) {
		// Runs a FOR_SHAPE_RENDER job synchronously on the calling thread, passing the shape ids,
		// material mask and model origin as encoder options and the given cache key on the
		// context. The id list is trimmed first so the array from _getArray holds exactly its
		// elements. Failures are printed, not thrown.
		Throwable t = null;
		try {
			shapeIDs.trimToSize();
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			C3DOrigin origin = model.getOrigin();
			EncoderOptionsList decorationParams = new EncoderOptionsList(IDerivable.Generate.FOR_SHAPE_RENDER,
					new Object[] { "shapeIDs", shapeIDs._getArray(), "matBitMask", materialMask, "origin",
							origin.getOffset(new double[3]) });
			CEModelGenerateContext box = new CEModelGenerateContext(model, new IDerivable[] { derivable });
			assert (cacheKey >= 0);
			box.setCacheKey(cacheKey);
			GenerateJob job = new GenerateJob(box, model.getUI().getNativeRender(), decorationParams,
					GO_CACHE_SHAPE_TREE, true);
			job.generate(new NullProgressMonitor());
		} catch (Throwable any) {
			t = any;
		}
		if (t != null)
			t.printStackTrace();
	}

	// ----------------------------------------------------------------------------------------------
	// / Attribute Related
	// ----------------------------------------------------------------------------------------------

	public static CEAttributeLayer<?>[] findTerrainLayers(Object[] objects) {
		// Keeps only attribute layers flagged as terrain, removing duplicates by identity.
		final IdentityHashSet<CEAttributeLayer<?>> idTerrainLayers = new IdentityHashSet<CEAttributeLayer<?>>();
		for (Object o : objects)
			if (o instanceof CEAttributeLayer<?>) {
				CEAttributeLayer<?> al = (CEAttributeLayer<?>) o;
				if (al.isTerrainLayer())
					idTerrainLayers.add(al);
			}
		return idTerrainLayers.toArray(new CEAttributeLayer<?>[idTerrainLayers.size()]);
	}

	/**
	 * Default supplier for style lookups, so a provider without a stored style reads "Default".
	 */
	static final ConstDefaultValueProvider STYLE_DEFAULT = new ConstDefaultValueProvider("Default");

	/**
	 * The attribute name is the key with the "/ce/style/" prefix removed, so "/ce/style/." gives
	 * ".". The provider must also be an ICEModelProvider, because the cast is unconditional.
	 */
	public static String getStyle(IAttributeSourceProvider provider, String styleKey) {
		final String n = styleKey.substring("/ce/style/".length());
		final CEModel m = ((ICEModelProvider) provider).getModel();
		final Object v = AbstractAttributeSourceRow.getValue(provider, m, n, styleKey, CGABackendInfo.Type.STR,
				STYLE_DEFAULT);
		return v.toString();
	}

	public static String getBaseStyle(IDerivable derivable) {
		return getStyle(derivable, "/ce/style/.");
	}

	/**
	 * Marks the base style as user-set and writes the value, both without update notifications;
	 * providers that are not ICEModelProviders are ignored.
	 */
	public static void setBaseStyleNoUpdate(IAttributeSourceProvider derivable, String style) {
		if (derivable instanceof ICEModelProvider) {
			CEModelUtilities.setAttributeSourceNoUpdate(derivable, "/ce/style/.", CEObjectAttributeMap.USER_UUID,
					((ICEModelProvider) derivable).getModel().getAttributeMap());
			AbstractAttributeSourceRow.setValueNoUpdate(derivable, ((ICEModelProvider) derivable).getModel(),
					"/ce/style/.".substring("/ce/style/".length()), "/ce/style/.", CGABackendInfo.Type.STR, style);
		}
	}

	/**
	 * Does nothing if the rule base is unchanged or the derivable is not model-backed. Otherwise
	 * it stores the new rule file and, if that file resolves, drops any style that the file or one
	 * of its imports does not declare.
	 */
	public static void setRuleBase(IDerivable d, String ruleBase) {
		if (!(d instanceof ICEModelProvider) || d.getRuleBase().equals(ruleBase))
			return;
		final CEObjectAttributeMap am = ((ICEModelProvider) d).getModel().getAttributeMap();
		am.put(d, "/ce/rule/ruleFile", ruleBase);

		final CERuleFile rf = CERuleFile.getRuleFile(ruleBase);
		if (rf == null)
			return;

		final RuleFileInfo i = rf.getInfo();
		checkStyle(d, i);

		for (ImportedRuleFile file : rf.getImports()) {
			checkStyle(d, file);
		}
	}

	/**
	 * If the provider's current style for this rule info is not declared there, its source is
	 * cleared and the value removed without notification, so later reads fall back to the default.
	 * A null info is ignored.
	 */
	private static void checkStyle(IAttributeSourceProvider d, AbstractRuleFileInfo i) {
		if (i == null)
			return;
		String style = CGAAttributeList.getStyle(d, i);
		if (!i.getDeclaredStyles().contains(style)) {
			final String styleKey = CEObjectAttributeMap.getStyleKey(i);
			final CEObjectAttributeMap am = ((ICEModelProvider) d).getModel().getAttributeMap();
			CEModelUtilities.setAttributeSourceNoUpdate(d, styleKey, null, am);
			am.removeNoUpdate(d, styleKey);
		}
	}

	/**
	 * Returns true, if the start rule of the given IDerivable (ceobject) can be
	 * found in the rule file, either in its own style or in one of the parent
	 * styles.
	 * 
	 * @see #GET_START_RULE
	 */
	public static boolean hasValidStartRule(CERuleFile ruleFile, IDerivable derivable) {
		// A null rule file is resolved from the derivable. The lookup runs without dialog or log
		// warning, and any exception counts as invalid.
		if (ruleFile == null)
			ruleFile = CERuleFile.getRuleFile(derivable);
		try {
			if (ruleFile == null)
				return false;
			if (GET_START_RULE.getStartRule(ruleFile.getInfo(), derivable, false, false) == null)
				return false;
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Extracts potential start rules from a rule file: all local, parameterless,
	 * non-hidden root rules of the Default style and those with the annotation
	 * <code>@StartRule()</code>. If none could be found, the first rule is
	 * used as fallback.
	 * 
	 * @return the sorted list of start rules
	 */
	public static List<CGAEntry> getStartRules(CERuleFile ruleFile, List<CGAEntry> result) {
		// Appends to the caller's list without clearing it, so the fallback to the first rule
		// applies only when the list is still empty afterwards. Exceptions are swallowed, and the
		// whole list, including entries that were already there, is sorted with ANNOT_CMP.
		try {
			RuleFileInfo info = ruleFile.getInfo();
			if (info == null)
				return result;
			List<CGAEntry> allRules = info.getRules();
			for (CGAEntry rule : allRules) {
				if (rule.isLocal() && rule.getParameters().isEmpty()
						&& !Annotation.has(rule, Annotation.Enum.HIDDEN.label)
						&& ((rule.getStyle().equals("Default") && rule.isRootRule()) || Annotation
								.has(rule, Annotation.Enum.START_RULE.label)))
					result.add(rule);
			}

			// if no start rule was found, fall back to the first rule
			if (result.isEmpty()) {
				if (!allRules.isEmpty()) {
					result.add(allRules.get(0));
				}
			}
		} catch (Throwable t) {
		}

		Collections.sort(result, ANNOT_CMP);
		return result;
	}

	// ----------------------------------------------------------------------------------------------
	// / Utils
	// ----------------------------------------------------------------------------------------------

	/**
	 * returns a CEEnvironemnt from a CEEditor and an IDerivable, by locating the
	 * associated IFile and address the associated local buildstate.
	 * 
	 * @return CEEnvironment or null
	 */
	public static CGAEnvironment getCGAEnvironment(IEditorPart editor, IDerivable derivable) {
		// Null when the rule file cannot be resolved or the build state lookup throws.
		RuleFile ruleFile = getRuleFile(editor, derivable);
		if (ruleFile == null)
			return null;
		try {
			return CGAGlobalBuildState.getDefault().getCGAEnvironment(ruleFile.getCGAFile());
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Resolves the derivable's rule base against the rules folder for the editor's project.
	 */
	public static CERuleFile getRuleFile(IEditorPart editor, IDerivable derivable) {
		return CERuleFile
				.get(CEProjectFolders.resolveFile(CEFolder.RULES, editor, derivable.getRuleBase(), true));
	}

	public static boolean isRootStartRule(CGAEntry r) {
		if (Annotation.has(r, Annotation.Enum.START_RULE.label))
			return false;
		else
			return r.isRootRule() ? true : false;
	}

	public static List<ISimpleAnnotated> getAnnotatedStartRules(CERuleFile ruleFile) {
		RuleFileInfo info = ruleFile.getInfo();
		List<ISimpleAnnotated> result = new ArrayList<>();
		for (ISimpleAnnotated annotated : info.getRules())
			if (Annotation.has(annotated, Annotation.Enum.START_RULE.label))
				result.add(annotated);
		return result;
	}

	public static ISimpleAnnotated getUniqueStartRule(CERuleFile ruleFile) {
		ISimpleAnnotated singleRule = null;

		List<CGAEntry> startRules = new ArrayList<>();
		getStartRules(ruleFile, startRules);
		if (startRules.size() == 1)
			return startRules.iterator().next();

		for (ISimpleAnnotated annotated : startRules) {
			if (Annotation.has(annotated, Annotation.Enum.START_RULE.label)) {
				if (singleRule == null)
					singleRule = annotated;
				else
					return null;
			}
		}

		if (singleRule != null)
			return singleRule;

		// no @startrule found, try to guess start rule
		for (CGAEntry annotated : startRules) {
			if (isRootStartRule(annotated)) {
				if (singleRule == null)
					singleRule = annotated;
				else
					return null;
			}
		}

		return singleRule;
	}

	// ----------------------------------------------------------------------------------------------
	// / Comparators
	// ----------------------------------------------------------------------------------------------
	private static final Comparator<ISimpleAnnotated> ANNOT_CMP = new Comparator<ISimpleAnnotated>() {
		// CGANodes use their natural order, CGAEntries their sort key, and any other pair,
		// including mixed types, is compared by name.
		@Override
		public int compare(ISimpleAnnotated a1, ISimpleAnnotated a2) {
			if (a1 instanceof CGANode && a2 instanceof CGANode)
				return ((CGANode) a1).compareTo((CGANode) a2);
			if (a1 instanceof CGAEntry && a2 instanceof CGAEntry)
				return Double.compare(((CGAEntry) a1).getSortKey(), ((CGAEntry) a2).getSortKey());
			return a1.getName().compareTo(a2.getName());
		}
	};

	/**
	 * Splits the derivable's qualified start rule at the style separator and searches
	 * parameterless rules for style plus separator plus name. On a miss it moves to the parent
	 * style until none is left. Example: rule Lot in style Sub, whose parent is Default, is tried
	 * as Sub, then Default, then reported. A name without separator returns null silently.
	 */
	public static final IStartRuleProvider GET_START_RULE = new IStartRuleProvider() {
		@Override
		public CGAEntry getStartRule(RuleFileInfo info, IDerivable derivable, boolean dialog, boolean warning) {
			if (info == null)
				return null;
			String startRuleFQ = derivable.getStartRuleFQ();
			int p = startRuleFQ.indexOf(CGACommon.STYLE_SEP);
			if (p < 0)
				return null;

			final String ruleName = startRuleFQ.substring(p + 1);
			String style = startRuleFQ.substring(0, p);

			for (;;) {
				String ruleFQ = style + CGACommon.STYLE_SEP + ruleName;
				for (CGAEntry rule : info.getRules()) {
					if (!rule.getParameters().isEmpty())
						continue;
					if (rule.getFQName().equals(ruleFQ))
						return rule;
				}
				style = info.getParentStyle(style);
				if (style != null)
					continue;
				String message = I18N.NO_START_RULE_derivable_getStartRuleFQ_info_IN_RULE_FILE_info_getURI_getPath.value(
						derivable.getStartRuleFQ(), info.getURI().getPath());
				if (dialog)
					ErrorNotification.showWarningDialog(message);
				if (warning)
					log.warning(message);
				return null;
			}
		}
	};

	// ----------------------------------------------------------------------------------------------
	// / Builder
	// ----------------------------------------------------------------------------------------------

	public static Signature getSignature(String name, CGAType ret, ITypedNode... params) {
		// Without parameters, a SHAPE return gives a rule signature and any other type a function.
		// A null parameter becomes UNKNOWN in the type list.
		if (params.length == 0)
			return ret == CGAType.SHAPE ? Signature.rule(name) : Signature.function(ret, name);
		CGAType[] types = new CGAType[params.length];
		for (int i = 0; i < types.length; i++)
			types[i] = params[i] == null ? CGAType.UNKNOWN : params[i].getSignature().getReturnType();
		return ret == CGAType.SHAPE ? Signature.rule(name, types) : Signature.function(ret, name, types);
	}

	// ----------------------------------------------------------------------------------------------

	/**
	 * @return an RGB value as a String in Web notation, e.g., #040404
	 */
	public static String toRGBString(RGB rgb) {
		// Packs the channels into the low 24 bits, e.g. red 4, green 4, blue 4 gives 0x040404. The
		// first two characters of the hex text are dropped before '#' is added.
		int color = ((rgb.red & 0xFF) << 16) | ((rgb.green & 0xFF) << 8) | (rgb.blue & 0xFF);
		return '#' + TextUtilities.intToHex(color).substring(2);
	}

	// ----------------------------------------------------------------------------------------------
	// / Derivation
	// ----------------------------------------------------------------------------------------------

	/**
	 * Schedules a derivation of all specified <code>IDerivable</code>s.
	 */
	public static void deriveMultiple(final Exec exec, final IDerivable... derivables) {
		// No latch and no monitor; the created jobs are discarded.
		deriveMultiple(exec, null, null, derivables);
	}

	/**
	 * same as above, but derives asynchronously and returns the created
	 * generate jobs. The CountDownLatch is handed to the jobs.
	 */
	public static GenerateJob[] deriveMultiple(CountDownLatch cdl, IDerivable... derivables) {
		// Runs asynchronously and hands the latch to every created job.
		return deriveMultiple(Exec.ASYNC, cdl, null, derivables);
	}

	/**
	 * Builds the jobs for one derive request and overwrites entries of the caller's array with
	 * null as it assigns them. An edit object in the array is derived at once through
	 * deriveEditModel; if it was the only entry, the latch counts down and no job is made.
	 * Derivables covered by shape-tree objects get a shape-tree job and the rest a standard job,
	 * so at most two jobs result. Without a current model nothing is created.
	 */
	static GenerateJob[] createJobForDerive(CountDownLatch cdl, IDerivable... derivables) throws CEClientException,
			Exception {
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		IDerivable editObject = null;
		boolean hasSTDerivables = false;
		boolean needsStdJob = false;
		final List<GenerateJob> result = new ArrayList<>(2);

		if (model != null) {
			final CESelectionProvider edp = model.getSelectionProvider();
			final Object o = edp.getEditObject();
			if (o instanceof UIDerivationContext)
				editObject = ((UIDerivationContext) o).getDerivable();

			if (editObject != null) {
				// The edit object's slot is cleared so neither later job derives it again.
				int i = ArrayUtilities.firstIndexOf(derivables, editObject);
				if (i >= 0) {
					derivables[i] = null;
					deriveEditModel(editObject);
					if (derivables.length == 1) {
						if (cdl != null)
							cdl.countDown();
						return result.toArray(new GenerateJob[result.size()]);
					}
				}
			}

			// Shape-tree objects select which remaining derivables need shape-tree derive flags; a
			// context contributes its derivable and a source all of its derivables.
			if (!edp.getSTObjects().isEmpty()) {
				final IdentityHashSet<IDerivable> stDerivables = new IdentityHashSet<IDerivable>();
				// collect all derivables for which STObjects will produce
				// shapetree
				for (Object object : edp.getSTObjects()) {
					if (object instanceof UIDerivationContext)
						stDerivables.add(((UIDerivationContext) object).getDerivable());
					else if (object instanceof IDerivableSource)
						stDerivables.addAll(((IDerivableSource) object).getDerivables(false));
				}
				List<IDerivable> stDerivableList = new ArrayList<>();
				hasSTDerivables = false;
				needsStdJob = false;
				// needsStdJob becomes true as soon as one remaining derivable is not covered by a
				// shape-tree object; those derivables get the standard job.
				for (int i = 0; i < derivables.length; ++i) {
					if (derivables[i] == null)
						continue;
					if (!stDerivables.contains(derivables[i])) {
						needsStdJob = true;
					} else {
						stDerivableList.add(derivables[i]);
						hasSTDerivables = true;
						derivables[i] = null;
					}
				}
				// The shape-tree job still passes false for createShapeTree; only its derive flags
				// differ from the standard job.
				if (hasSTDerivables) {
					result.add(createJobForDerivables(cdl,
							stDerivableList.toArray(new IDerivable[stDerivableList.size()]),
							IDerivable.Generate.STD_DERIVE_SHAPETREE, IDerivable.Generate.STD_DERIVE_SHAPETREE_EVAL,
							false));
				}
			} else
				needsStdJob = true;
		}

		if (needsStdJob) {
			result.add(createJobForDerivables(cdl, derivables, IDerivable.Generate.STD_DERIVE,
					IDerivable.Generate.STD_DERIVE_AND_EVAL, false));
		}
		return result.toArray(new GenerateJob[result.size()]);
	}

	/**
	 * creates a generateJob for the given derivables; returns null if there is
	 * nothing to derive.
	 */
	private static GenerateJob createJobForDerivables(final CountDownLatch countDownLatch,
			final IDerivable[] derivables, final EnumSet<IDerivable.Generate> derive,
			final EnumSet<IDerivable.Generate> deriveEval, boolean createShapeTree) throws CEClientException, Exception {
		// Clears the model file's markers, strips null entries, and returns null after counting
		// down the latch when nothing is left. Flags with eval are used only when EvalCache has
		// maps for the derivables. Attribute tracking follows the ATTR_USAGE flag, and
		// createShapeTree adds a fresh shape-tree id as cache key plus caching options.
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();

		final IFile file = CEModelProvider.getDefault().getFile(model);
		if (file != null)
			MarkerLogContext.clearMarkers(file);

		final IDerivable[] dv = ArrayUtilities.remove(derivables, null);
		if (dv.length == 0) {
			if (countDownLatch != null)
				countDownLatch.countDown();
			return null;
		}

		C3DOrigin origin = model.getOrigin();
		Map<String, Object>[] evalMap = EvalCache.getDefault().getMaps(dv);
		Map<String, Object> stMap = null;
		final IGenerateContext box = new CEModelGenerateContext(model, dv);
		EnumSet<IDerivable.Generate> deriveFlags = evalMap.length == 0 ? derive : deriveEval;
		boolean withAttributes = deriveFlags.contains(IDerivable.Generate.ATTR_USAGE);
		if (createShapeTree) {
			box.setCacheKey(ShapeTreesTracker.getNextSTId());
			if (withAttributes)
				stMap = GO_TRACK_ATTRIBUTES_CACHE_SHAPE_TREE;
			else
				stMap = GO_CACHE_SHAPE_TREE;
		} else if (withAttributes)
			stMap = GO_TRACK_ATTRIBUTES;
			// True without a UI or scene, or when the scene has no dynamic buffer objects.
			boolean noBufferObjs = model.getUI() == null
					|| model.getUI().getScene() == null
					? true : !model.getUI().getScene().hasDynamicBufferObjects();
		return new GenerateJob(
				new PRTGenerateDelegate(origin, countDownLatch),
				model.getUI().getNativeRender(),
				box,
				new EncoderOptionsList(deriveFlags, new Object[] { "origin", origin.getOffset(new double[3]),
						"editModels", ClassUtilities.EMPTY_intA }), stMap, null, evalMap, noBufferObjs);
	}

	/**
	 * Schedules a derivation of all specified <code>IDerivable</code>s.
	 */
	public static GenerateJob[] deriveMultiple(final Exec exec, final CountDownLatch countDownLatch,
			final IProgressMonitor m, final IDerivable... derivables) {
		// An empty request counts the latch down and returns null. SYNC runs each job on the
		// calling thread, wrapped in EXE.SYNC with the BUSY domain when that thread is the SWT
		// thread and more than one derivable was passed (counting an edit object already derived).
		// ASYNC schedules each job as a long-priority RunnableContextJob in the CGA group.
		// Exceptions are logged and give null.
		if (derivables.length == 0) {
			if (countDownLatch != null)
				countDownLatch.countDown();
			return null;
		}
		try {
			final GenerateJob[] jobs = createJobForDerive(countDownLatch, derivables);
			if (jobs.length == 0)
				return null;
			for (final GenerateJob job : jobs) {
				switch (exec) {
				case SYNC:
					if (EXE.isSWTThread() && derivables.length > 1)
						new EXE.SYNC(ExecDomain.BUSY) {
							public void run() {
								job.generate(m == null ? new NullProgressMonitor() : m);
							}
						};
					else
						job.generate(m == null ? new NullProgressMonitor() : m);
					break;
				case ASYNC:
					job.generate(new RunnableContextJob(job.toString(), JobUtilities.Priority.LONG,
							GenerateJob.CGA_GROUP));
					break;
				}
			}
			return jobs;
		} catch (Throwable t) {
			log.warning(t);
		}
		return null;
	}

	/**
	 * When set, getActiveCEEditor returns this editor instead of searching the workbench.
	 */
	private static IEditorPart tmpEditor;

	public static void setTmpCEEditor(IEditorPart tmpEditor) {
		CGAUtilities.tmpEditor = tmpEditor;
	}

	/**
	 * Only answers on the SWT thread. It checks the temporary editor, then the active page, then
	 * every page of every window, and the first reference with the model editor id wins; restore
	 * is passed to getEditor. Null and illegal-state exceptions during the window walk are
	 * ignored.
	 */
	public static IEditorPart getActiveCEEditor(boolean restore) {
		if (!EXE.isSWTThread())
			return null;

		if (tmpEditor != null)
			return tmpEditor;

		if (PlatformUI.isWorkbenchRunning()) {
			IWorkbenchPage page = WorkbenchUtilities.getActivePage();
			if (page != null) {
				for (IEditorReference e : page.getEditorReferences())
					if (e.getId().equals("com.talmetra.cityengine.editors.editor.cEModel"))
						return e.getEditor(restore);
			}
			try {
				for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows())
					for (IWorkbenchPage p : w.getPages())
						for (IEditorReference e : p.getEditorReferences())
							if (e.getId().equals("com.talmetra.cityengine.editors.editor.cEModel"))
								return e.getEditor(restore);
			} catch (NullPointerException npe) {
			} catch (IllegalStateException ise) {
			}
		}
		return null;
	}

	/**
	 * Pending batches, written by the fire methods and swapped out by onSWTExec, always under
	 * onSWTExec's monitor.
	 */
	static Set<DerivationContext> derivedDCs = new IdentityHashSet(), disposedDCs = new IdentityHashSet(),
			reportDCs = new IdentityHashSet();

	/**
	 * Contexts added before onSWTExec runs are delivered together, because the batch is only taken
	 * when it runs.
	 */
	public static void fireDerived(Collection<? extends DerivationContext> dc) {
		// Same monitor as the swap in onSWTExec.runOnSWTThread, so an addAll never interleaves with the set
		// replacement.
		synchronized (onSWTExec) {
			derivedDCs.addAll(dc);
		}
		onSWTExec.asyncExec();
	}

	/**
	 * Queues one disposed context and schedules delivery on the SWT thread.
	 */
	public static void fireDisposed(DerivationContext dc) {
		synchronized (onSWTExec) {
			disposedDCs.add(dc);
		}
		onSWTExec.asyncExec();
	}

	/**
	 * Queues report contexts and schedules delivery on the SWT thread.
	 */
	public static void fireSetReports(Set<DerivationContext> rs) {
		synchronized (onSWTExec) {
			CollectionUtilities.addAll(reportDCs, rs);
		}
		onSWTExec.asyncExec();
	}

	static CountDownLatch shutdownLatch = new CountDownLatch(2);

	/**
	 * Volatile because listener callbacks and commitChanges read it on other threads. The field
	 * starts false until a setter or updateImmediateModeCachedValue runs, even though the
	 * preference default is true.
	 */
	static volatile boolean immediateMode;
	public static final boolean IMMEDIATE_MODE_DEFAULT = true;

	/**
	 * Updates the cached flag and persists it, setting the store default to true each time.
	 */
	public static void setImmediateMode(boolean enable) {
		immediateMode = enable;
		final IPreferenceStore store = AutoExit.getPreferenceStore();
		store.setDefault("immediateMode", IMMEDIATE_MODE_DEFAULT);
		store.setValue("immediateMode", enable);
	}

	/**
	 * Restores the cached flag and the stored preference to the default of true.
	 */
	public static void resetImmediateMode() {
		immediateMode = IMMEDIATE_MODE_DEFAULT;
		final IPreferenceStore store = AutoExit.getPreferenceStore();
		store.setDefault("immediateMode", IMMEDIATE_MODE_DEFAULT);
		store.setToDefault("immediateMode");
	}

	public static boolean getImmediateMode() {
		return immediateMode;
	}

	/**
	 * Reloads the cached flag from the preference store, using true as default.
	 */
	public static void updateImmediateModeCachedValue() {
		final IPreferenceStore store = AutoExit.getPreferenceStore();
		store.setDefault("immediateMode", IMMEDIATE_MODE_DEFAULT);
		immediateMode = store.getBoolean("immediateMode");
	}

	/**
	 * The previous edit object flushes its unused shape trees and is re-derived asynchronously.
	 * The new one is derived synchronously; if the selection provider already reports it as edit
	 * object, createJobForDerive routes it to deriveEditModel.
	 */
	static void setEditObject(Object oldEditObject, Object editObject) {
		if (oldEditObject instanceof UIDerivationContext) {
			((UIDerivationContext) oldEditObject).getOrCreateShapeTreesTracker().flushAllUnusedShapeTrees();
			deriveMultiple(Exec.ASYNC, ((UIDerivationContext) oldEditObject).getDerivable());
		}
		if (editObject instanceof UIDerivationContext) {
			IDerivable derivable = ((UIDerivationContext) editObject).getDerivable();
			deriveMultiple(Exec.SYNC, derivable);
		}
	}

	/**
	 * Derives the one edit object synchronously. It copies the attribute-tracking options and adds
	 * shape-tree caching, plus access locations in LOCALEDITS mode, and uses a new shape-tree id
	 * as cache key. editModels is ArrayUtilities.countUp(1), one entry for the one derivable,
	 * where createJobForDerivables passes an empty array. Failures are logged.
	 */
	static void deriveEditModel(IDerivable editObject) {
		IDerivable[] dv = { editObject };
		final IFile file = CEModelProvider.getDefault().getFile(CEModelProvider.getDefault().getCurrentModel());
		if (file != null)
			MarkerLogContext.clearMarkers(file);
		final CEModel model = CEModelProvider.getDefault().getCurrentModel();
		try {
			C3DOrigin origin = model.getOrigin();
			Map<String, Object>[] evalMap = EvalCache.getDefault().getMaps(dv);
			Map<String, Object> stMap = new HashMap<String, Object>(GO_TRACK_ATTRIBUTES);
			stMap.put("cacheShapeTree", true);
			if (model.getSelectionProvider().getEditObjectMode()
					== IEditObjectsChangedListener.EditObjectMode.LOCALEDITS)
				stMap.put("trackAttributeAccessLocations", true);
			IGenerateContext box = new CEModelGenerateContext(model, dv);
			box.setCacheKey(ShapeTreesTracker.getNextSTId());
			GenerateJob job = new GenerateJob(
					new PRTGenerateDelegate(origin, null),
					model.getUI().getNativeRender(),
					box,
					new EncoderOptionsList(IDerivable.Generate.STD_DERIVE_SHAPETREE, new Object[] { "origin",
							origin.getOffset(new double[3]), "editModels", ArrayUtilities.countUp(1) }), stMap, null,
					evalMap, true);
			job.generate(new NullProgressMonitor());
		} catch (Throwable t) {
			log.warning(t);
		}
	}

	/**
	 * Objects that left the shape-tree set are re-derived, unless disposed, and then their cached
	 * tree is cleared. Every current object is derived again synchronously, one job per object,
	 * which rebuilds its tree.
	 */
	static void setSTObjects(Set<Object> oldSTObjects, Set<Object> stObjects) {
		// clean up cached shapetrees
		for (Object o : oldSTObjects) {
			if (!(o instanceof UIDerivationContext))
				continue;
			if (!stObjects.contains(o)) {
				UIDerivationContext dc = (UIDerivationContext) o;
				final IDerivable derivable = dc.getDerivable();
				if (!dc.isDisposed())
					deriveMultiple(Exec.SYNC, derivable);
				dc.getOrCreateShapeTreesTracker().clearShapeTree();
			}
		}
		for (Object o : stObjects) {
			if (!(o instanceof UIDerivationContext))
				continue;
			final IDerivable derivable = ((UIDerivationContext) o).getDerivable();
			// derive recreates the shapetree
			deriveMultiple(Exec.SYNC, derivable);
		}
	}

	/**
	 * Adds the context to the visibility sets of the current model.
	 */
	public static void addToVisibilitySets(IRenderableDerivationContext dc) {
		VisibilityUtilities.add(CEModelProvider.getDefault().getCurrentModel(), Collections.singleton(dc));
	}

	/**
	 * Removes the context from each render host whose visible objects contain it; without a scene
	 * nothing happens.
	 */
	public static void removeFromVisibilitySets(IRenderableDerivationContext dc) {
		C3DScene scene = getScene();
		if (scene == null)
			return;
		for (IC3DRenderHost rh : scene.getAttachedRenderHosts()) {
			C3DContext context = rh.getC3DContext();
			if (context.getVisibleObjects().containsNoViewflags(dc))
				context.removeObjects(Collections.singleton(dc));
		}
	}

	/**
	 * may return null when no workbench or CEModel available
	 */
	private static C3DScene getScene() {
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		if (model == null)
			return null;
		ICEModelUI ui = model.getUI();
		if (ui == null)
			return null;
		return ui.getScene();
	}

	/**
	 * Without a UI the context gets no native renderer.
	 */
	public static UIDerivationContext createDerivationContextForUI(IDerivable derivable, CEModel model) {
		ICEModelUI ui = model.getUI();
		return new UIDerivationContext(
				model,
				derivable,
				ui == null ? null : ui.getNativeRender(),
				model.getSelectionProvider(),
				model.getC3DObjectSet());
	}

	/**
	 * @return generated MeshWrapper
	 */
	public static MeshWrapper[] getGeometry(IDerivable derivable) {
		// The model is null when the derivable's model is not a CEModel, and the origin is then
		// ZERO. Relocation is blocked during the readback and allowed again in finally. The result
		// is geometry set 0 of the job, or null after a logged failure.
		MeshWrapper[] result = null;
		final CEModel model = derivable.getDerivableSource().getModel() instanceof CEModel ? (CEModel) derivable
				.getDerivableSource().getModel() : null;
		if (model != null)
			model.preventRelocate();
		C3DOrigin origin = model == null ? C3DOrigin.ZERO : model.getOrigin();
		try {
			GenerateJob job = new GenerateJob(
					new CEModelGenerateContext(model, derivable),
					new EncoderOptionsList(IDerivable.Generate.GEOMETRY_READBACK, new Object[] { "origin",
							origin.getOffset(new double[3]), }), null, null);
			job.generate(new NullProgressMonitor());
			result = job.getGeometries(0);
		} catch (Throwable t) {
			log.warning(t);
		} finally {
			if (model != null)
				model.allowRelocate(false);
		}
		return result;
	}

	/**
	 * Reads back the geometry of the given asset file by deriving it in a
	 * temporary model.
	 */
	public static MeshWrapper[] getGeometry(IFile file) {
		// Wraps the asset in a unit-cube static model inside a transient throwaway model; both are
		// disposed after the readback.
		final CEModel newModel = CEModelProvider.newCEModel(file.getName());
		newModel.setTransient();
		CEStaticModel derivable = new CEStaticModel(newModel, CEStaticModel.unitCube(), file);
		MeshWrapper[] r = getGeometry(derivable);
		derivable.dispose();
		newModel.dispose();
		return r;
	}

	/**
	 * Loads the material of the given asset file by deriving a dummy shape with
	 * the material loader rule in a temporary model.
	 */
	public static void loadMaterial(IFile file) {
		// Derives a dummy unit cube with the library material loader rule. The asset path is
		// stored as the object's Asset_File value with an object-level source; the geometry is
		// discarded.
		final CEModel newModel = CEModelProvider.newCEModel(file.getName());
		newModel.setTransient();
		CESingleDerivableSource derivable = new CESingleDerivableSource(newModel, "DummyShapeForLoadMaterial",
				CEStaticModel.unitCube());
		derivable.setRuleBase("/ce.lib/" + CEFolder.RULES + '/' + "_material_loader_.cga");
		derivable.setStartRule("LoadMaterial");
		CEObjectAttributeMap am = newModel.getAttributeMap();
		am.putNoUpdate(derivable, "Asset_File", file.getFullPath().toString());
		CEModelUtilities.setAttributeSourceNoUpdate(derivable, "/ce/rule/Asset_File",
				CEObjectAttributeMap.OBJECT_UUID, am);
		getGeometry(derivable);
		derivable.dispose();
		newModel.dispose();
	}

	/**
	 * the occlusion neighborhood distance used for the current derivation.
	 */
	public static float getOcclusionNeighborhoodDistance() {
		// Defaults to 1. A negative or unparsable preference also gives 1, e.g. "2.5" gives 2.5
		// and "-3" gives 1.
		float distance = 1f;
		final String distanceStr = GlobalPreferencePage.getPrefsStore().getString("neighborhoodDistance");
		try {
			if (distanceStr != null) {
				distance = Float.parseFloat(distanceStr);
				if (distance < 0)
					distance = 1f;
			}
		} catch (Throwable t) {
			// ignore, since default value is set
		}
		return distance;
	}

	/**
	 * the context neighborhood distance used for the current derivation; 0
	 * means unlimited.
	 */
	public static float getContextNeighborhoodDistance() {
		// A negative or unparsable value becomes 0, and 0 becomes Float.MAX_VALUE, meaning
		// unlimited; e.g. "50" gives 50 and "0" gives MAX_VALUE.
		float distance = 0f;
		final String distanceStr = GlobalPreferencePage.getPrefsStore().getString("neighborhoodDistanceContext");
		try {
			if (distanceStr != null) {
				distance = Float.parseFloat(distanceStr);
				if (distance < 0)
					distance = 0f;
			}
		} catch (Throwable t) {
			// ignore, since default value is set
		}
		if (distance == 0)
			distance = Float.MAX_VALUE;
		return distance;
	}

	/**
	 * @param c3dObjectSetProvider
	 *            an object which references an IC3DObjectSet by c3dObjectSet
	 * @return a list of all elements in the given object set which belong to
	 *         the CEModel domain
	 */
	static public List<IDerivable> findDerivablesWithRule(final IC3DObjectSetProvider c3dObjectSetProvider) {
		// Keeps derivables with a non-empty rule base; the duplicate assertion only runs with
		// assertions enabled.
		final IC3DIntersectableObject[] objects = c3dObjectSetProvider.getC3DObjectSet().getAll();
		final List<IDerivable> r = new ArrayList<>(objects.length);
		for (IC3DIntersectableObject o : objects)
			if (o instanceof IDerivable) {
				IDerivable derivable = (IDerivable) o;
				if (!derivable.getRuleBase().isEmpty()) {
					assert (!r.contains(derivable));
					r.add(derivable);
				}
			}
		return r;
	}

	/**
	 * @param d
	 *            a derivable
	 * @param xzNeighborhoodDistance
	 *            the search distance in x and z
	 * @param exclude
	 *            a set of elements to be excluded from the result
	 * @return a list of all IDerivable objects in the neighborhood of the
	 *         derivable d. the bounding box of d is used as reference
	 *         rectangle.
	 */
	public static List<IDerivable> findDerivablesWithRuleInXZNeighborhood(final IDerivable d,
			final float xzNeighborhoodDistance, final Set<IDerivable> exclude) {
		// The search box is the derivable's box grown by the distance in x and z only, while y
		// spans the whole object set, so height never limits the search. Example: x from 10 to 20
		// with distance 5 becomes 5 to 25. Excluded objects are removed from the returned
		// candidate collection in place, and d itself is skipped.
		final C3DObjectSet objectSet = ((CEModel) d.getDerivableSource().getModel()).getC3DObjectSet();

		final C3DBoundingBox bb = new C3DBoundingBox(d.getBoundingBox());
		final C3DBoundingBox objectSetBB = objectSet.getBoundingBox();
		final float xzDistance = xzNeighborhoodDistance;
		bb.add(bb.getMinX() - xzDistance, objectSetBB.getMinY(), bb.getMinZ() - xzDistance);
		bb.add(bb.getMaxX() + xzDistance, objectSetBB.getMaxY(), bb.getMaxZ() + xzDistance);

		final Collection<? extends IC3DIntersectableObject> objects = objectSet.getPotentialIntersection(bb);
		if (exclude != null)
			objects.removeAll(exclude);
		final List<IDerivable> r = new ArrayList<>(objects.size());
		for (IC3DIntersectableObject o : objects) {
			if (!(o instanceof IDerivable))
				continue;
			IDerivable candidate = (IDerivable) o;
			if (candidate == d)
				continue;
			if (!candidate.getRuleBase().isEmpty()) {
				assert (!r.contains(candidate));
				r.add(candidate);
			}
		}
		assert (!r.contains(d));
		return r;
	}

	/**
	 * @param bb
	 *            the boundingbox, enlarged in place
	 * @param neighborhoodDistance
	 *            the search distance in x, y and z
	 * @return a set of all IDerivable objects in the bounding box bb
	 */
	public static Set<IDerivable> findDerivablesInBoundingbox(C3DBoundingBox bb, CEModel model,
			final float neighborhoodDistance) {
		// Grows the caller's box in place on all three axes and keeps every derivable the object
		// set reports as potentially intersecting, with or without a rule.
		final Set<IDerivable> result = new IdentityHashSet<>();
		bb.add(bb.getMinX() - neighborhoodDistance, bb.getMinY() - neighborhoodDistance,
				bb.getMinZ() - neighborhoodDistance);
		bb.add(bb.getMaxX() + neighborhoodDistance, bb.getMaxY() + neighborhoodDistance,
				bb.getMaxZ() + neighborhoodDistance);
		for (IC3DIntersectableObject o : model.getC3DObjectSet().getPotentialIntersection(bb)) {
			if (o instanceof IDerivable)
				result.add((IDerivable) o);
		}
		return result;
	}

	/**
	 * A missing row or attribute, or a matching style, is compliant. Otherwise, starting at the
	 * trial style and walking up the parents, the first style declaring an attribute of that name
	 * decides: compliant only if it is the attribute's own style. Example: attribute from Default,
	 * trial Sub extends Default without redeclaring it: Sub misses, Default matches, true.
	 */
	public static boolean isCGAStyleCompliant(CGAAttributeRow sourceRow, String trialStyle, String importedRuleFile) {
		if (sourceRow == null)
			return true;
		if (sourceRow.getAttribute() == null)
			return true;
		if (trialStyle.equals(sourceRow.getAttribute().getStyle()))
			return true;
		final CERuleFile rf = (CERuleFile) sourceRow.getRuleFile();
		final AbstractRuleFileInfo info = importedRuleFile != null && importedRuleFile.length() > 0 ? rf
				.getImport(importedRuleFile) : rf.getInfo();
		if (info == null)
			return false;
		for (String styleName = trialStyle;; styleName = info.getParentStyle(styleName)) {
			if (styleName == null)
				break;
			for (CGAEntry attribute : info.getAttributes(styleName))
				if (attribute.getName().equals(sourceRow.getName()))
					return sourceRow.getAttribute().getStyle().equals(styleName);
		}
		return false;
	}

	public static void deleteStyle(CGAChangeCollection changes, CERuleFile ruleFile, final String styleName)
			throws IOException {
		// Only records edits in changes; the caller applies them. Style declarations and their
		// annotations are deleted, then definitions declared in the style, together with
		// annotations belonging to this style. Definitions whose region starts at offset 0 are
		// kept. Child styles have their extends clause commented out.
		CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(ruleFile.getCGAFile());
		Style style = env.getStyle(styleName);
		for (StyleDecl decl : style.getDeclarations()) {
			for (Annotation a : decl.getAnnotations().values())
				changes.deleteFull(a);
			changes.deleteFull(decl);
		}
		for (Definition def : style.getDeclaredDefinitions(0, 0)) {
			for (Annotation a : def.getAnnotations().values())
				if (a.getStyle() == style)
					changes.deleteFull(a);
			if (def.getFullRegion().getStart() > 0)
				changes.deleteFull(def);
		}
		for (Style child : env.getStyles()) {
			if (child.getParentStyle() != style)
				continue;
			for (StyleDecl declare : child.getDeclarations()) {
				if (declare.getTreeNode().getChildCount() <= 1)
					continue;
				// comment out the extends clause of derived styles
				Tree treeNode = declare.getTreeNode();
				// Rewrites the declaration as "style Child //extends Parent", keeping the child's
				// name and the text of its parent node.
				changes.replaceFull(declare, Context.WHITESPACE, "style " + TreeUtilities.stripText(treeNode.getChild(0))
						+ " //extends " + TreeUtilities.stripText(treeNode.getChild(1)), Context.WHITESPACE);
			}
		}
	}

	/**
	 * Collects the deletion under a labelled change collection and applies it at once.
	 */
	public static void deleteStyle(CERuleFile ruleFile, final String styleName) throws IOException {
		final CGAChangeCollection changes = new CGAChangeCollection(I18N.DELETE_STYLE_style.value(styleName), true);
		deleteStyle(changes, ruleFile, styleName);
		changes.apply(null, true);
	}

	/**
	 * Default alone when the style is missing or is Default. Default plus the style when neither
	 * the style nor its non-Default ancestors declare rules; otherwise just the style.
	 */
	public static String[] getBaseStyles(CERuleFile rf, String newStyle) throws IOException {
		CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(rf.getCGAFile());
		Style s = env.getStyle(newStyle);
		// no other styles, or only Default will exist
		if (s == null || "Default".equals(s.getName()))
			return new String[] { "Default" };
		// keep Default only if the newStyle and its (non-Default) ancestors
		// declare no rules
		if (countNonDefaultStyleRules(s) == 0)
			return new String[] { "Default", s.getName() };
		return new String[] { s.getName() };
	}

	/**
	 * Sums declared rules up the parent chain; the chain must reach Default, where the recursion
	 * stops.
	 */
	private static int countNonDefaultStyleRules(Style style) {
		if ("Default".equals(style.getName()))
			return 0;
		return style.getDeclaredRules().size() + countNonDefaultStyleRules(style.getParentStyle());
	}

	/**
	 * Writes a new style into the rule source from the derivable's attribute values. Stops if the
	 * attribute list has no rule info. One change collection deletes any same-named style and
	 * appends the new declaration, then it is applied. Afterwards the providers switch to the
	 * style with undo, change cores are flushed, and the rows refresh.
	 */
	public static void createStyle(IAttributeSourceProvider[] derivables, final CGAAttributeList cgaAttributes,
			IDerivable derivable, final String description, final String newStyleName, final String baseStyle,
			final CEModel model) throws IOException {
		if (cgaAttributes.getInfo() == null)
			return;
		CGAEnvironment env = CGAGlobalBuildState.getDefault().getCGAEnvironment(
				XFile.get(cgaAttributes.getInfo().getLocationURI()));
		final String cgaStyleName = Style.makeCGAname(newStyleName, false);
		CGAChangeCollection changes = new CGAChangeCollection(I18N.CREATE_STYLE_newStyleName.value(cgaStyleName), true);

		// A same-named existing style is deleted in the same collection, so the replacement is
		// applied in one step.
		for (String styleName : cgaAttributes.getInfo().getDeclaredStyles()) {
			// remove an existing style with the same name
			if (styleName.equals(cgaStyleName))
				deleteStyle(changes, cgaAttributes.getRuleFile(), styleName);
		}

		// Falls back to Default when the base style is missing or has the new style's name.
		Style base = env.getStyle(baseStyle);
		if (base == null || base.getName().equals(cgaStyleName))
			base = env.getStyle("Default");
		// Text starts with two newlines, then an optional description annotation, then the style
		// header, with an extends clause unless the base is Default.
		StringBuilder builder = new StringBuilder("\n\n");
		if (description.length() > 0)
			builder.append(Annotation.Enum.DESCRIPTION.label).append("(\"").append(description).append("\")\n");

		builder.append("style ").append(cgaStyleName);
		if (!"Default".equals(base.getName()))
			builder.append(" extends ").append(base.getName());
		builder.append('\n');

		// When the requested base is Default, rows overridden in the base also count, via
		// isOverwritten.
		boolean resetSelectRows = "Default".equals(baseStyle);
		final IDerivable[] derivableA = { derivable };
		final List<CGAAttributeRow> attributes = cgaAttributes.get();
		// Group rows, rows hidden for this derivable and rows without a value or default are
		// skipped. Each row written to the style is reset on every provider, so the style's value
		// takes effect.
		for (CGAAttributeRow row : attributes) {
			if (row instanceof CGAAttributeGroup)
				continue;
			if (!cgaAttributes.isVisible(derivableA, row))
				continue;
			Object value = row.getValue(derivable);
			if (value == null)
				value = row.getDefaultValue(derivable);
			// skip attributes without a value
			if (value == null)
				continue;

			// A row is written when its source for this derivable is user-set.
			boolean selectRow = CEObjectAttributeMap.isUser(CEModelUtilities.getAttributeSource(derivable,
					row.getNameWithPrefix(), model.getAttributeMap()));
			if (!selectRow && resetSelectRows)
				selectRow = isOverwritten(base, row);
			if (!selectRow)
				continue;

			builder.append("attr ").append(row.getNameWithoutPrefix()).append(" = ");
			valueToCGAString(row, value, builder);
			builder.append('\n');
			resetAttribute(derivables, row, model);
		}

		// append the new style declaration at the end of the file
		changes.add(env, env.getDocument().getLength(), Context.NEWLINE, builder.toString(), Context.NEWLINE);
		// The source edit is applied before the style is assigned to the providers.
		changes.apply(null, true);

		applyNewStyleWithUndo(derivables, cgaStyleName, cgaAttributes, model);
		ChangeCore.flushAllCores();
		cgaAttributes.updateRows();
	}

	/**
	 * Array2D values become rows separated by ';' with columns joined by ','; e.g. a 2 by 2 table
	 * of 1,2,3,4 gives [1,2;3,4]. Empty arrays are written as the row type's text minus its last
	 * two characters followed by "Array()". Other arrays become a bracketed comma list, and
	 * scalars are written directly.
	 */
	public static void valueToCGAString(CGAAttributeRow row, Object value, StringBuilder builder) {
		if (value instanceof Array2D) {
			final Array2D a = (Array2D) value;
			builder.append('[');
			for (int i = 0; i < a.getNumRows(); i++) {
				if (i > 0)
					builder.append(';');
				builder.append(commaSeparatedValues(a.getValues(), i * a.getNumColumns(), a.getNumColumns()));
			}
			builder.append(']');
		} else if (value.getClass().isArray()) {
			final int length = Array.getLength(value);
			if (length == 0) {
				String arrayType = row.getType().toString();
				builder.append(arrayType.substring(0, arrayType.length() - 2)).append("Array()");
			} else
				builder.append('[').append(commaSeparatedValues(value, 0, length)).append(']');
		} else
			scalarValueToCGAString(value, builder);
	}

	/**
	 * Reads length consecutive elements from start, so one Array2D row is the slice from row times
	 * column count.
	 */
	private static String commaSeparatedValues(Object arrayOrList, int start, int length) {
		final StringBuilder s = new StringBuilder();
		for (int nvIndex = 0; nvIndex < length; nvIndex++) {
			if (nvIndex > 0)
				s.append(',');
			Object value = ArrayUtilities.get(arrayOrList, start + nvIndex);
			scalarValueToCGAString(value, s);
		}
		return s.toString();
	}

	/**
	 * Strings are quoted and escaped as source text; everything else uses toString.
	 */
	private static void scalarValueToCGAString(Object value, StringBuilder s) {
		if (value instanceof String)
			s.append('"').append(TextUtilities.escapeAsSourceString(value.toString())).append('"');
		else
			s.append(value.toString());
	}

	/**
	 * Clears the attribute's source on every provider and fires one PROPERTY_CHANGED per provider.
	 */
	static void resetAttribute(IAttributeSourceProvider[] derivables, CGAAttributeRow cgaAttribute, CEModel model) {
		for (IAttributeSourceProvider derivable : derivables) {
			CEModelUtilities.setAttributeSource(derivable, cgaAttribute.getNameWithPrefix(), null, model);
			model.getChangeCore().change(Change.PROPERTY_CHANGED, derivable.getContainer(), derivable);
		}
	}

	/**
	 * Walks from the style up to Default. A declared attribute matches when its scope-prefixed
	 * name equals the row name or ends it after a dot; e.g. declared height matches row
	 * facade.height.
	 */
	private static boolean isOverwritten(final Style style, final CGAAttributeRow row) {
		if ("Default".equals(style.getName()))
			return false;
		String attrName = row.getName();
		for (Definition attribute : style.getDeclaredAttributes()) {
			StringBuilder localAttrName = new StringBuilder(attribute.getScopePrefix());
			if (localAttrName.length() > 0)
				localAttrName.append('.');
			localAttrName.append(attribute.getName());

			if (attrName.equals(localAttrName.toString()))
				return true;
			localAttrName.insert(0, '.');
			if (attrName.endsWith(localAttrName.toString()))
				return true; // nested attributes
		}
		return isOverwritten(style.getParentStyle(), row);
	}

	/**
	 * Sets the style attribute of the given providers to the given style as an
	 * undoable operation and resets their user attributes.
	 */
	public static void applyNewStyleWithUndo(IAttributeSourceProvider[] afp, String externalizedStyle,
			CGAAttributeList cgaAttributes, CEModel model) {
		// Old styles are captured per provider so the committed operation can undo them;
		// afterwards only user-set attributes are reset.
		final String[] oldStyle = new String[afp.length];
		for (int i = 0; i < afp.length; i++)
			oldStyle[i] = CGAAttributeList.getStyle(afp[i], cgaAttributes.getInfo());
		String attributeName = CEObjectAttributeMap.getStyleKey(cgaAttributes.getInfo());
		AttributeOperations.changeStyle(OperationManager.OP.COMMIT, model, afp, attributeName, oldStyle, externalizedStyle,
				CEObjectAttributeMap.USER_UUID);
		resetAttributes(afp, cgaAttributes, model, true);
	}

	/**
	 * With onlyUserAttributes, only sources identical to USER_UUID are cleared; otherwise every
	 * source except RULE_UUID is. A single PROPERTY_CHANGED per provider is fired after all rows.
	 */
	public static void resetAttributes(IAttributeSourceProvider[] afp, final CGAAttributeList cgaAttributes,
			final CEModel model, boolean onlyUserAttributes) {
		CEObjectAttributeMap am = model.getAttributeMap();
		for (CGAAttributeRow row : cgaAttributes.get()) {
			String key = row.getNameWithPrefix();
			if (onlyUserAttributes) {
				for (IAttributeSourceProvider obj : afp) {
					if (CEModelUtilities.getAttributeSource(obj, key, am) == CEObjectAttributeMap.USER_UUID)
						CEModelUtilities.setAttributeSource(obj, key, null, model);
				}
			} else {
				for (IAttributeSourceProvider obj : afp) {
					if (CEModelUtilities.getAttributeSource(obj, key, am) != CEObjectAttributeMap.RULE_UUID)
						CEModelUtilities.setAttributeSource(obj, key, null, model);
				}
			}
		}
		// notify listeners
		for (IAttributeSourceProvider obj : afp) {
			model.getChangeCore().change(Change.PROPERTY_CHANGED, obj.getContainer(), obj);
		}
	}

	/**
	 * An unqualified start rule gets the base style and separator prepended when fq is set; a
	 * missing value gives an empty string.
	 */
	public static String getStartRuleFQ(CEModel model, IDerivable derivable, boolean fq) {
		String startRule = model.getAttributeMap().getString(derivable, "/ce/rule/startRule");
		if (startRule != null && fq && startRule.indexOf(CGACommon.STYLE_SEP) < 0)
			startRule = getBaseStyle(derivable) + CGACommon.STYLE_SEP + startRule;
		return startRule == null ? "" : startRule;
	}

	/**
	 * Helper method which unwraps a CESingleDerivableSource from an passed in
	 * Object
	 */
	public static CESingleDerivableSource getDerivableFromObject(Object object) {
		// Accepts the source itself or a component whose super object is one; anything else gives
		// null.
		CESingleDerivableSource d = null;
		if (object instanceof CESingleDerivableSource)
			d = (CESingleDerivableSource) object;
		else if (object instanceof IC3DComponentObject) {
			IC3DMutableObject obj = ((IC3DComponentObject) object).getSuperObject();
			if (obj instanceof CESingleDerivableSource)
				d = (CESingleDerivableSource) obj;
		}
		return d;
	}
}
