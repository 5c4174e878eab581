/*
 * Describes a rule package as a portal item and builds, packages and uploads it. createProps reads
 * the rule file's annotations as item metadata. It also finds referenced assets by scanning string
 * constants in the compiled cgb files and collapses them to whole folders where possible. verify
 * and the dialog checkboxes check and extend those properties. packageItem either copies an
 * existing rpk or copies the cgb files, optional source and assets into a temporary folder, writes
 * the resolve map and stores an uncompressed 7-Zip archive. uploadItem packages to a temporary
 * file and sends it to the portal. createProps sets the isCGASrc/isVCGASrc fields, which
 * addContent and packageItem read later, so it must run first.
 */
package com.talmetra.cga;

import com.esri.agol.common.AGOLUtilities;
import com.esri.agol.common.IItemType;
import com.esri.agol.common.IPackageDialog;
import com.esri.agol.common.IPackageDialogPage;
import com.esri.agol.common.IPortalData;
import com.esri.agol.common.ProgressDialog;
import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.Application;
import com.esri.cgac.CGAC;
import com.esri.core.portal.PortalItemType;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.Import;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.GenerateSlice;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.PRTCache;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.esri.prt.clients.ce.ThreadSafeDomain;
import com.esri.prt.clients.ce.WSResolveMap;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CGAEnvironment;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.text.cga.CGAChangeCollection;
import com.talmetra.text.cga.CGARefactoringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.bytecode.CPEString;
import org.corebounce.bytecode.ClassInfo;
import org.corebounce.bytecode.reflect.JClass;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.io.IOUtilities;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.threads.EXE;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.RegionUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.URIUtils;
import org.corebounce.zip7.ArchiveDatabase;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ItemTypeRPK implements IItemType, SelectionListener
{
	/**
	 * Used by updateProperty to log annotations that could not be written back.
	 */
	static final Log log = Activator.getDefault().log;

	/**
	 * Set by createProps to false for an rpk source and to the file type otherwise; decides
	 * whether addContent shows checkboxes and whether packageItem may add source code and rewrite
	 * annotations.
	 */
	private boolean isCGASrc;
	private boolean isVCGASrc;
	
	/**
	 * For the compatibility check in verify, the single start rule must carry at least one of
	 * these annotations.
	 */
	private static final String[] PRO_SUPPORTED_ANNOTATION_STRINGS = new String[] 
	{
		Annotation.Enum.INMESH.label,
		Annotation.Enum.INPOLYGON.label,
		Annotation.Enum.INLINE.label,
		Annotation.Enum.INPOINT.label,
	};

	/**
	 * Returns the projects of all imported rule files; collectAssets searches these for assets.
	 * The set is mutable so the caller can add the cgb's own project.
	 */
	private static Set<IProject> getAllImportedProjects(CERuleFile _ruleFile)
	{
		Set<IProject> r = new HashSet<>();
		for (ImportedRuleFile i : _ruleFile.getImports())
			r.add(XFile.get(i.getURI()).getProject());
		return r;
	}

	/**
	 * Keeps only names with an asset extension, dropping wildcard or folder matches that listFiles
	 * may return.
	 */
	private static Set<String> removeNonAssetFiles(Set<String> _assets)
	{
		HashSet<String> r = new HashSet<>();
		for (String a : _assets)
			if (TextUtilities.hasFileExtension(a, CEClient.ASSET_EXTS))
				r.add(a);
		return r;
	}
	
	/**
	 * Runs the analysis synchronously on the SWT poll domain while a non-blocking progress dialog
	 * is shown. Keys starting with "__" are internal data for verify and packageItem; the others
	 * are portal item properties.
	 */
	@SuppressWarnings("resource")
	@Override
	public Map<String, Object> createProps(IFile _srcFile)
	{
		// Carries a throwable out of the inner run so it can be rethrown after the dialog is
		// closed.
		final AtomicReference<Throwable> error = new AtomicReference<>();
		final ProgressDialog d = new ProgressDialog(null, I18N.PROCESSING__srcFile_getName.value(_srcFile.getName()));
		// Without this, open would block and the analysis below would never start.
		d.setBlockOnOpen(false);
		d.setTXReporting(false);
		d.open();
		
		final Map<String, Object> result = new HashMap<>();
		result.put("__srcFile", _srcFile);
		result.put("__srcPrj", _srcFile.getProject());
		
		// For "Building.cga" the title is "Building" and the name is the sanitized title plus
		// ".rpk".
		String title = TextUtilities.stripFileExtension(_srcFile.getName());
		result.put("title", title);
		result.put("name", AGOLUtilities.sanitizeFileName(title)+".rpk");

		new EXE.SYNC(ExecDomain.THREAD_SWT_POLL)
		{
			public void run()
			{
				// Problems are collected as text under "__problems" for verify, not thrown.
				StringBuilder problems = new StringBuilder();
				
				try
				{
					StringBuilder assets = new StringBuilder(); 
	
					CERuleFile src = CERuleFile.get(_srcFile);
					RuleFileInfo info = src.getInfo();
					// A null info means the file could not be analyzed; no metadata or
					// "__addFiles" is stored then.
					if (info==null) 		problems.append(I18N.RULE_FILE_CONTAINS_ERRORS.value(src.getName()));
					else
					{
						// Only compiled sources are scanned: the cgb and each dependent cgb,
						// searched in the imported projects plus the cgb's own project.
						if (!src.isRPKFile())
						{
							isCGASrc = RuleFile.isCGAFile(XFile.get(_srcFile));
							isVCGASrc = RuleFile.isVCGAFile(XFile.get(_srcFile));
							XFile cgb = src.getCGBFile();
							Set<IProject> projects = getAllImportedProjects(src);
							projects.add(cgb.getProject());
							collectAssets(d, cgb, JClass.create(XFile.getFile(cgb), 0).getInfo(), projects, assets);
							for (XFile x : CGAC.listDependentCGBs(cgb))
								collectAssets(d, x, JClass.create(XFile.getFile(x), 0).getInfo(), projects, assets);
						}
						else 
						{
							isCGASrc = false;
							isVCGASrc = false;
						}
									
						// Each annotation is copied only when present. Credits are joined with
						// commas; updateCGAFile splits them on commas again.
						if (Annotation.getSummary(info)!=null) 			result.put("snippet", Annotation.getSummary(info));
						if (Annotation.getTags(info)!=null) 			result.put("tags", Annotation.getTags(info));
						if (Annotation.getUsage(info)!=null) 			result.put("description", Annotation.getUsage(info));
						if (Annotation.getConstraints(info)!=null) 		result.put("licenseInfo", Annotation.getConstraints(info));
						if (Annotation.getCredits(info)!=null) 			result.put("accessInformation", TextUtilities.toString("", ",", "", Annotation.getCredits(info), 0));
						
						// listFiles results arrive ';'-separated in one buffer. Empty pieces from
						// leading, trailing or doubled separators are removed before filtering and
						// collapsing.
						Set<String> assetFilesNames = new HashSet<>();
						CollectionUtilities.addAll(assetFilesNames, TextUtilities.split(assets.toString(), ';'));
						assetFilesNames.remove("");
						Set<String> assetsToAdd = collapseFullyContainedFolders(removeNonAssetFiles(assetFilesNames));
						result.put("__addFiles", assetsToAdd.toArray(new String[assetsToAdd.size()]));
					}
				}
				catch (Throwable e)
				{
					// The error is also recorded in "error", so after the dialog closes
					// createProps throws instead of returning.
					problems.append('\n').append(e.getClass().getName()+":"+e.getMessage());
					error.set(e);
				}
				
				// Always written, so "__problems" is an empty string on success; verify treats
				// blank text as no problems.
				result.put("__problems", problems.toString());
			}
		};
		
		result.put("thumbnail", IImageKeys.RPK_64x64 + "@"+Activator.getDefault().getBundle().getSymbolicName());
		d.close();
		// Rethrown only after close, so a failure does not leave the dialog open.
		if (error.get()!=null) throw new RuntimeException(error.get());
		return result;
	}
	
	/**
	 * Returns -1 on CoreException, which never equals a set size, so that folder is never
	 * collapsed.
	 */
	private static int countEntriesInWSFolder(String _path)
	{
		try
		{
			return WorkspaceResources.members(WorkspaceResources.toIContainer(_path, false)).length;
		}
		catch (CoreException e) { return -1; }
	}
	
	/**
	 * Groups asset paths by parent path; entries without a parent are grouped under "/".
	 */
	private static Map<String, Set<String>> detectParentFolders(Set<String> _assets)
	{
		Map<String, Set<String>> m = new HashMap<>();
		for (String n : _assets)
		{
			String parent = TextUtilities.getParentPath(n);
			if (parent.length()>0)
				m.computeIfAbsent(parent, x->new HashSet<>()).add(n);
			else
				m.computeIfAbsent("/", x->new HashSet<>()).add(n);
		}
		return m;
	}
	
	/**
	 * Repeatedly replaces a folder's listed entries with the folder itself when their count equals
	 * the folder's member count. Example: {/P/a/x.obj, /P/a/y.obj}, where /P/a has 2 members,
	 * becomes {/P: {/P/a}}. /P is then checked the same way. Only counts are compared, not names.
	 * The loop ends after a round in which no folder with a non-empty parent path was collapsed.
	 */
	private static Set<String> collapseFullyContainedFolders(Set<String> _assets)
	{
		Map<String, Set<String>> parent2entries = detectParentFolders(_assets);
		for (;;)
		{
			boolean hit = false;
			Map<String, Set<String>> nextParent2entries = new HashMap<>();
			for (String parent : parent2entries.keySet())
			{
				if (parent2entries.get(parent).size()==countEntriesInWSFolder(parent))
				{
					String root = TextUtilities.getParentPath(parent);
					// A top-level folder has no parent to collapse into; its entries are kept and
					// hit stays false, so the loop can end.
					if (root.length()>0)
					{
						hit = true;
						// add the shortened root
						nextParent2entries.computeIfAbsent(root, x->new HashSet<>()).add(parent);
					}
					else
					{
						// everything is on the root level
						nextParent2entries.computeIfAbsent(parent, x->new HashSet<>()).addAll(parent2entries.get(parent));
					}
				}
				else
					nextParent2entries.computeIfAbsent(parent, x->new HashSet<>()).addAll(parent2entries.get(parent));
			}
			
			// return collected files
			if (!hit)
			{
				// TreeSet gives "__addFiles" a sorted order.
				Set<String> r = new TreeSet<>();
				for (String k : parent2entries.keySet())
					r.addAll(parent2entries.get(k));
				return r;
			}
			parent2entries = nextParent2entries;
		}
	}
	
	@Override
	public PortalItemType getType()
	{
		return PortalItemType.RULE_PACKAGE;
	}

	@Override
	public boolean canPublish()
	{
		return false;
	}

	/**
	 * Writes edited item properties back into the CGA source as annotations, via one change
	 * collection applied on the SWT thread. A missing annotation is inserted after the version
	 * region; an existing one is replaced whole.
	 */
	private static void updateCGAFile(final XFile _cgaFile, final CGAEnvironment _env, final Map<String, Object> _itemProps)
	{
		new EXE.SYNC(ExecDomain.SWT)
		{
			public void run()
			{
				CGAChangeCollection changes = new CGAChangeCollection(I18N.UPDATE_PROPERTIES.value(), true);

				updateProperty(changes, Annotation.Enum.SUMMARY.label, _itemProps.get("snippet"));
				updateProperty(changes, Annotation.Enum.TAGS.label, _itemProps.get("tags"));
				updateProperty(changes, Annotation.Enum.USAGE.label, _itemProps.get("description"));
				updateProperty(changes, Annotation.Enum.CONSTRAINTS.label, _itemProps.get("licenseInfo"));
				// Splitting on ',' reverses the comma join done in createProps and packageItem.
				updateProperty(changes, Annotation.Enum.CREDITS.label, _itemProps.get("accessInformation")==null ? null : TextUtilities.split(_itemProps.get("accessInformation").toString(), ','));

				// All properties are gathered first, then applied together in one apply call.
				changes.apply(null, true);
			}

			private void updateProperty(CGAChangeCollection _changeCollection, String _annotationName, Object _objProp)
			{
				try
				{
					// Null or blank values return early, so an existing annotation is left
					// untouched rather than removed.
					if (_objProp==null) return;
					String quotedCSVStr;
					{
						if (_objProp instanceof String[])
						{
							StringBuilder sb = new StringBuilder();
							int entries=0;
							for (String p : ((String[])_objProp))
							{
								p = p.trim();
								if (p.length()>0)
								{
									sb.append('"').append(TextUtilities.escapeAsSourceString(p)).append("\",");
									entries++;
								}
							}
							if (entries==0) return;
							sb.setLength(sb.length()-1); // trim to last quotation mark
							quotedCSVStr = sb.toString();
						}
						else
						{
							String p = _objProp.toString().trim();
							if (p.length()==0) return;
							quotedCSVStr = '"'+TextUtilities.escapeAsSourceString(p)+'"';
						}
					}
					// Looked up by label in the compiled environment to choose between inserting
					// and replacing.
					Annotation existingAnno = _env.getAnnotation(_annotationName);
					if (existingAnno==null)
					{
						_changeCollection.add(
							_cgaFile, 
							RegionUtilities.end(_env.getVersionRegion()), 
							CGARefactoringUtils.Context.NEWLINE, 
							_annotationName+'('+quotedCSVStr+')', 
							CGARefactoringUtils.Context.NEWLINE);
					}
					else
						_changeCollection.replaceFull(
							_cgaFile, 
							existingAnno, 
							CGARefactoringUtils.Context.NEWLINE, 
							_annotationName+'('+quotedCSVStr+')', 
							CGARefactoringUtils.Context.NEWLINE);
				}
				catch (Throwable t)
				{
					// A failure affects only this property; the others are still added to the
					// collection.
					log.warning("Could not update "+_annotationName, t);
				}
			}
		};
	}

	/**
	 * Copies an rpk source unchanged. Otherwise it collects the cgb files, the optional source
	 * with its static imports, and the assets, then builds the package with createRPK. Early
	 * cancellation returns skip the refresh, but the finally block still deletes the temporary
	 * folder.
	 */
	@SuppressWarnings("resource")
	@Override
	public void packageItem(final ProgressDialog _mon, final IFile _srcFile, IPackageDialog _pd, Map<String, Object> _itemProps) throws Exception
	{
		// nothing to do if source and package are the same file
		final XFile srcRPK = XFile.get(_srcFile);
		final File dstRPK = _pd.getPackageFile();
		if (XFile.getFile(srcRPK).equals(dstRPK))
			return;

		// An existing rpk is copied byte for byte, with no re-packaging.
		if (RuleFile.isRPKFile(srcRPK))
		{
			try (InputStream in = srcRPK.getInputStream())
			{
				IOUtilities.copy(in, _pd.getPackageFile());
			}
			return;
		}

		// wait until the progress dialog is open
		while (!_mon.isOpen())
			ThreadUtilities.sleep(100);

		final File tmpPkgFolder = IOUtilities.createTempDir("rulepkg", "ce");
		// Filled file by file in createRPK and written into the package.
		RPKResolveMap rpkResolveMap = new RPKResolveMap(srcRPK);
		Set<IResource> resources = new HashSet<IResource>();
		File pkgFile = null;
		try
		{
			CERuleFile srcRuleFile = CERuleFile.get(srcRPK);
			XFile srcCGB = srcRuleFile.getCGBFile();
			resources.add(XFile.getIResource(srcCGB));
			for (XFile dep : CGAC.listDependentCGBs(srcCGB))
				resources.add(XFile.getIResource(dep));
			
			if (_mon.isCanceled()) return;

			if (isCGASrc || isVCGASrc)
			{
				// Set by the checkbox in addContent; Boolean.TRUE.equals treats a missing key as
				// false.
				boolean addSource = Boolean.TRUE.equals(_itemProps.get("__incSrc"));
				boolean updateCGA = false;

				// write changed item properties back into the cga file
				if (_pd.isUpdateFile())
				{
					RuleFileInfo info = srcRuleFile.getInfo();
					updateCGA |= needsUpdate(_itemProps, "snippet", Annotation.getSummary(info));
					updateCGA |= needsUpdate(_itemProps, "tags", Annotation.getTags(info));
					updateCGA |= needsUpdate(_itemProps, "description", Annotation.getUsage(info));
					updateCGA |= needsUpdate(_itemProps, "licenseInfo", Annotation.getConstraints(info));
					// Joined exactly as in createProps, so unchanged credits compare equal.
					updateCGA |= needsUpdate(_itemProps, "accessInformation", Annotation.getCredits(info)==null ? null : TextUtilities.toString("", ",", "", Annotation.getCredits(info), 0));
				}

				CGAEnvironment env = null;
				
				// The environment is fetched only when needed, since this compiles the file; a
				// null result skips both the update and adding the source.
				if (updateCGA || addSource)
				{
					_mon.setMessage(I18N.COMPILING_cgaFile_getName.value(srcRPK.getName()));
					env = CGAGlobalBuildState.getDefault().getCGAEnvironment(srcRPK);
				}
				
				if (updateCGA && env!=null) updateCGAFile(srcRPK, env, _itemProps);
				if (addSource && env!=null)
				{
					resources.add(_srcFile);
					// Static imports are packaged too, so the included source keeps its
					// dependencies.
					for (Import i : env.getStaticImports())
						CollectionUtilities.addAll(resources, (IFile)XFile.getIResource(i.getFile()));
				}

				if (_mon.isCanceled()) return;
			}

			// Expands the dialog's additional files into assets plus the files their loading
			// captures.
			findAndAddAssets(_mon, _pd.getAdditionalFiles(), resources);
			
			// suspend TX reporting while packaging
			boolean txr = _mon.setTXReporting(false);
			try
			{
				if (_mon.isCanceled()) return;

				pkgFile = _pd.getPackageFile();
				createRPK(_mon, pkgFile, tmpPkgFolder, rpkResolveMap, resources);
			}
			finally
			{
				_mon.setTXReporting(txr);
			}
		}
		finally
		{
			// After a package is written, workspace files at that location are refreshed so the
			// workspace sees it; refresh errors are ignored.
			IOUtilities.delete(tmpPkgFolder);
			if (pkgFile!=null)
			{
				try
				{
					for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(_pd.getPackageFile().toURI()))
						file.refreshLocal(IResource.DEPTH_ZERO, new NullProgressMonitor());
				}
				catch (CoreException e) { }
			}
		}
	}

	/**
	 * Expands resources into existing files, recursing into containers except .svn, .git and
	 * .prvw; the set removes duplicates.
	 */
	private static Set<IFile> getFiles(Collection<IResource> _resources) throws CoreException
	{
		HashSet<IFile> r = new HashSet<>();
		for (IResource res : _resources)
			getFiles(res, r);
		return r;
	}
	
	private static void getFiles(IResource _res, Set<IFile> _r) throws CoreException
	{
		if (_res instanceof IFile)			
		{ if (_res.exists()) _r.add((IFile)_res); }
		else if (_res instanceof IContainer && includeContainer((IContainer)_res))
			for (IResource r : ((IContainer)_res).members())
				getFiles(r, _r);
	}
	
	private static boolean includeContainer(IContainer _folder)
	{
		return !_folder.getName().equals(".svn") && !_folder.getName().equals(".git") && !_folder.getName().equals(".prvw"); 
	}
	
	/**
	 * Copies each file into the temp folder at its path inside the package, writes the resolve map
	 * there and archives the folder uncompressed. A null _mon uses a NullProgressMonitor; the
	 * wrapper does not forward done() to the dialog.
	 */
	static void createRPK(final ProgressDialog _mon, final File _dstRPK, final File _tmpPkgFolder, RPKResolveMap _rpkResolveMap, Set<IResource> _resources) throws IOException, CoreException, URISyntaxException, FileNotFoundException
	{
		// copy files to data
		for (IFile f : getFiles(_resources))
		{
			// map original source location to folder relation in rpk
			_rpkResolveMap.put(f);
			
			// use path from RPK
			File dst = new File(_tmpPkgFolder, _rpkResolveMap.getPathInRpk(f.getParent()));
			dst.mkdirs();
			IOUtilitiesWorkspace.copy(f, new File(dst, f.getName()));
		}

		// store the resolve map
		Application.writeResolveMap(XFile.get(_tmpPkgFolder), _rpkResolveMap);

		if (_mon!=null)
			_mon.setMessage(I18N.COMPRESSING_PACKAGE.value());

		IOUtilitiesWorkspace.save7ZipFile(
			_mon==null ? new NullProgressMonitor() : new ProgressMonitorWrapper(_mon) { @Override public void done() { }}, 
			_dstRPK, _tmpPkgFolder, ArchiveDatabase.Compress.UNCOMPRESSED, new File[] { _tmpPkgFolder });
	
	}
	
	/**
	 * Returns whether the dialog value differs from the annotation value. When the file has no
	 * value, any present key counts, even one mapped to null. Arrays are compared element by
	 * element: {"a","b"} against {"a","b"} gives false, and a non-array or different length gives
	 * true.
	 */
	private static boolean needsUpdate(Map<String, Object> _itemProp, String _key, Object _obj)
	{
		if (_obj==null)
			return _itemProp.containsKey(_key);

		if (_obj.getClass().isArray())
		{
			Object dialogValue = _itemProp.get(_key);
			if (dialogValue==null || !dialogValue.getClass().isArray() || Array.getLength(dialogValue)!=Array.getLength(_obj))
				return true;
			for (int i=Array.getLength(_obj); --i>=0; )
				if (!Objects.equals(ArrayUtilities.get(_obj, i), ArrayUtilities.get(dialogValue, i)))
					return true;
			return false;
		}
		else
			return !_obj.equals(_itemProp.get(_key));
	}
	
	/**
	 * Adds a file, or recursively a container's members, to _r. _accumulatedSize is a one-element
	 * counter shared across the recursion and is null when there is no dialog. File work runs
	 * synchronously on the SWT thread.
	 */
	private static void addFiles(final ProgressDialog _mon, final IResource _res, final Set<IResource> _r, final long[] _accumulatedSize)
	{
		if (_res instanceof IFile)
		{
			ExecDomain.SWT.schedule(new Runnable() 
			{
				public void run()
				{
					// Kept so the message is refreshed only when the total actually grew.
					long sizeBefore = _accumulatedSize!=null ? _accumulatedSize[0] : 0;

					if (_r.add(_res)) 
					{
						if (_accumulatedSize!=null) _accumulatedSize[0] += IOUtilitiesWorkspace.length(_res);
					}
					
					// Geometry and material assets are loaded while the cache capture runs, and
					// captured non-rule files become dependencies. The capture is ended in
					// finally.
					Set<String> imports = PRTCache.getDefault().startCapture();
					try
					{
						for (String g : CEClient.ASSET_GEOMETRY)
							if (_res.getName().endsWith('.'+g))
							{
								CGAUtilities.getGeometry((IFile)_res); // load once so its dependencies get captured
		
								// Each captured URI loses its fragment and query and is mapped to
								// workspace files; the first existing match is added, and
								// unresolvable entries are ignored.
								for (String file : imports)
									if (!file.endsWith(".cga") && !file.endsWith(".cgb"))
									{
										try	
										{
											file = URIUtils.trimFragmentAndQuery(file);
											IFile[] ifiles = WorkspaceResources.toIFile(new File(new URI(file)));
											if (ifiles.length>0 && ifiles[0].exists() && _r.add(ifiles[0])) 
											{ if (_accumulatedSize!=null) _accumulatedSize[0] += IOUtilitiesWorkspace.length(ifiles[0]); }
										}
										catch (Throwable t) { /* file could not be found */ }
									}
								// Only the first matching geometry extension is processed.
								break;
							}
			
						for (String m : CEClient.ASSET_MATERIAL)
							if (_res.getName().endsWith('.'+m))
							{
								CGAUtilities.loadMaterial((IFile)_res); // load once so its dependencies get captured
		
								for (String file : imports)
									if (!file.endsWith(".cga") && !file.endsWith(".cgb"))
									{
										try
										{
											file = URIUtils.trimFragmentAndQuery(file);
											IFile[] ifiles = WorkspaceResources.toIFile(new File(new URI(file)));
											if (ifiles.length>0 && ifiles[0].exists() && _r.add(ifiles[0])) 
											{ if (_accumulatedSize!=null) _accumulatedSize[0] += IOUtilitiesWorkspace.length(ifiles[0]); }
										}
										catch (Throwable t) { /* file could not be found */ }
									}
								break;
							}
						
						for (String m : CEClient.ASSET_PIXMAP)
							if (_res.getName().endsWith('.'+m))
							{
								if (_r.add(_res)) 
								{
									if (_accumulatedSize!=null) _accumulatedSize[0] += IOUtilitiesWorkspace.length(_res);
								}
								break;
							}
					}
					finally
					{
						PRTCache.getDefault().endCapture(imports);
					}
					
					if (_accumulatedSize!=null && _accumulatedSize[0]!=sizeBefore && _mon!=null) 
						_mon.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_len_0.value(AGOLUtilities.formatSize(_accumulatedSize[0])));				
				}
			}, Exec.SYNC);
		}
		else if (_res instanceof IContainer)
		{
			// Cancellation is checked for each member; an exception is printed and ends the scan
			// of this container.
			try
			{		
				for (IResource r : ((IContainer)_res).members())
				{
					if (_mon!=null && _mon.isCanceled())
						return;
	
					if (!(r instanceof IContainer) || includeContainer((IContainer)r))
						addFiles(_mon, r, _r, _accumulatedSize);
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Sums the size of the resources already collected, waits (polling every 500 ms) until no
	 * generation is active, then adds each additional resource. All cache entries are flushed
	 * before and after the scan.
	 */
	public static void findAndAddAssets(final ProgressDialog _mon, IResource _addFiles[], Set<IResource> _r)
	{
		// the size is only tracked when a progress dialog is shown
		final long[] accumulatedSize = _mon!=null ? new long[1] : null;
		if (accumulatedSize!=null)
		{
			for (IResource r : _r)
				accumulatedSize[0] += IOUtilitiesWorkspace.length(r);
				
			_mon.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_len_0.value(AGOLUtilities.formatSize(accumulatedSize[0])));
		}

		while (GenerateSlice.getActiveGenerates()>0)
			ThreadUtilities.sleep(500);
		
		CEClient.flushAllCacheEntries();

		for (IResource res : _addFiles)
		{
			if (_mon!=null && _mon.isCanceled())
				break;
			addFiles(_mon, res, _r, accumulatedSize);
		}
		
		CEClient.flushAllCacheEntries();
	}

	/**
	 * Filters constant-pool strings to plausible asset references. Examples: "x" (too short),
	 * "*.obj", "/ce/style/a" and ".obj" (dot at index 0) are rejected. "tree.obj" (asset
	 * extension) and "roof*" (wildcard) are accepted. "hello" is rejected (no extension, wildcard
	 * or slash).
	 */
	private static boolean isValidAssetString(String _s)
	{
		if (_s.length()<=1) return false;
		if (_s.startsWith("/ce/style/")) return false;
		if (_s.startsWith("*.")) return false;
		if (_s.startsWith("/*")) return false;
		if (_s.equals(".*")) return false;
		if (TextUtilities.hasFileExtension(_s, CEClient.ASSET_EXTS))
		{
			if (_s.lastIndexOf('.')==0) return false;
			return true;
		}
		if (_s.indexOf('*')>=0 || _s.indexOf('?')>=0 || _s.indexOf('/')>=0) return true;
		return false;
	}
	
	/**
	 * Scans the cgb's string constants, filters them, then resolves each through listFiles against
	 * the locked workspace resolve map, appending results to _assets. Cancellation throws
	 * OperationCanceledException, and the map is unlocked in finally.
	 */
	private static void collectAssets(final ProgressDialog _mon, XFile _cgb, ClassInfo _cgbClassInfo, Set<IProject> _projects, StringBuilder _assets) throws IOException
	{
		// 1. collect all in string literals
		Set<String> strings = new HashSet<>();
		for (int i = 0; i<_cgbClassInfo.constantPoolCount; i++)
			if (_cgbClassInfo.pool[i] instanceof CPEString)
			{
				String strVal = _cgbClassInfo.pool[i].stringValue();
				// "'tree.obj'" becomes "tree.obj".
				if (strVal.length()>=2 && strVal.startsWith("'") && strVal.endsWith("'"))
					strVal = strVal.substring(1, strVal.length()-1);
				if (isValidAssetString(strVal))
					strings.add(strVal);
			}

		if (_mon!=null) 
		{
			if (_mon.isCanceled()) throw new OperationCanceledException();
			// One unit of work per candidate string.
			_mon.beginTask(I18N.RESOLVING_ASSET_REFERENCES.value(), strings.size());
		}
				
		// 2. resolve against the workspace resolve map
		WSResolveMap rm = WSResolveMap.getDefaultAndLock();
		try
		{
			for (String as : strings)
			{
				// A leading '$' switches to the ".*" wildcard with a "$" prefix, and the '$' is
				// stripped from the string itself.
				boolean useSmartStyleResolution = as.startsWith("$");

				// a leading '$' requests smart style resolution
				String wildcard[], dynPfxSfx[], subFolder;
				if (useSmartStyleResolution)
				{
					wildcard = new String[] { ".*", "" };
					dynPfxSfx = new String[] { "$" };
					as = as.substring(1);
				}
				else
				{
					wildcard = new String[] { "*" };
					dynPfxSfx = new String[] { "" };
				}
				// Strings without '/' are searched in each project's assets folder; those with '/'
				// are searched relative to the project root.
				subFolder = as.indexOf('/')>=0 ? "" : CEFolder.ASSETS.toString()+'/';
				if (as.startsWith("/"))
				{
					// Results of length 1 or less count as nothing found.
					String fN = ThreadSafeDomain.listFiles(_cgb.getProject(), rm, '"'+dynPfxSfx[0]+as+wildcard[0]+'"');
					if (fN.length()>1) _assets.append(fN);
				}
				for (IProject p : _projects)
				{
					String l = ThreadSafeDomain.listFiles(_cgb.getProject(), rm, '"'+dynPfxSfx[0]+'/'+p.getName()+'/'+subFolder+wildcard[0]+as+wildcard[0]+'"');
					if (l.length()>1) _assets.append(l);
					else if (!useSmartStyleResolution)
					{
						// nothing found: retry with smart style resolution
						l = ThreadSafeDomain.listFiles(_cgb.getProject(), rm, "\"$/"+p.getName()+'/'+subFolder+".*"+as+".*\"");
						if (l.length()>1) _assets.append(l);
					}
				}
				
				if (_mon!=null) 
				{
					if (_mon.isCanceled()) throw new OperationCanceledException();
					_mon.worked(1);
				}
			}
		}
		finally
		{
			rm.unlock();
		}
	}
	
	/**
	 * Packages to "rule.rpk" in the temp directory and uploads that file with addOrUpdateItem.
	 * Cancellation or a closed dialog returns without uploading, and the temp file is deleted in
	 * finally.
	 */
	@Override
	public void uploadItem(final ProgressDialog _mon, final IFile _srcFile, IPackageDialog _pd, Map<String, Object> _itemProp, boolean flush) throws Exception
	{
		IPortalData portalData = _pd.getPortal();
		File tmpPkgFile = new File(IOUtilities.getTempDir(), "rule.rpk");
		_pd.setPackageFile(tmpPkgFile);
		try
		{
			packageItem(_mon, _srcFile, _pd, _itemProp);
			if (_mon.isCanceled())
				return;

			_mon.setMessage(I18N.PREPARING_DATA_FOLDER_SIZE_AGOLUtilities_formatSize_rulePkg_length.value(AGOLUtilities.formatSize(tmpPkgFile.length())));

			if (!_mon.isCanceled())
				if (!_mon.isOpen()) return;
				else portalData.getPortal().addOrUpdateItem(_pd.getExistingItem(), _itemProp, portalData.getUser(), _mon, tmpPkgFile);
		}
		finally
		{
			IOUtilities.delete(tmpPkgFile);
		}
	}

	@Override
	public String[] getSourceExts()
	{
		return RuleFile.CGA_VCGA_CGB_RPK_EXT;
	}

	@Override
	public String toString()
	{
		return getType().toString();
	}

	/**
	 * Problems from createProps are reported alone. Otherwise exactly one annotated start rule is
	 * required, the compatibility check adds a warning, and misspelled annotations become
	 * problems. The misspelling scan runs even when the start rule count is wrong.
	 */
	@Override
	public void verify(Map<String, Object> _props, StringBuilder _problems, StringBuilder _warnings)
	{
		String err = (String)_props.get("__problems");
		if (err!=null && err.trim().length()>0)
			_problems.append(err+'\n');
		else
		{
			IFile src = (IFile)_props.get("__srcFile");
			if (src!=null)
			{
				CERuleFile file = CERuleFile.get(src);
				List<ISimpleAnnotated> startRules = CGAUtilities.getAnnotatedStartRules(file);
				
				if (startRules.size()!=1)
					_problems.append(
						I18N.startRules_isEmpty_I18N_NO_START_RULE_value_I18N_MULTIPLE_START_RULES_value_FOUND_ANNOTATE_A_SINGLE_RULE_WITH_Annotation_START_RULE_IN_src_getName.value(
							startRules.isEmpty() 
								? I18N.NO_START_RULE.value() 
								: I18N.MULTIPLE_START_RULES.value(),
							Annotation.Enum.START_RULE.label, src.getName())
						 + '\n');
				else if(Boolean.TRUE.equals(_props.get("__checkProComp")))
				{
					// compatibility test with PRO
					boolean hasOneProAnno = 
						Arrays.stream(PRO_SUPPORTED_ANNOTATION_STRINGS)
							.anyMatch(s-> Annotation.has(startRules.iterator().next(), s)
					);
				
					if (!hasOneProAnno)
						_warnings.append(I18N.PRO_REQUIRED_ANNOTATION.value(
								String.join(", ", PRO_SUPPORTED_ANNOTATION_STRINGS), 
								Annotation.Enum.INPOLYGON.label));
				}
				
				// warn that the annotation is misspelled
				for (AbstractRuleFileInfo.CGAAnnot f : file.getInfo().getAnnotations())
				{
					String correctedName = Annotation.getCorrectNameIfMisspelled(f.name());
					if (correctedName!=null)
						_problems.append(I18N.ANNOTATION_MISSPELLED.value(f.name(), correctedName)+'\n');
				}
			}
		}
	}

	@Override
	public boolean hasAdditionalFilesPage()
	{
		return true;
	}

	/**
	 * Checkboxes appear only for CGA/VCGA sources. Each stores its page in its data, and this
	 * object handles the selection.
	 */
	@Override
	public void addContent(Composite _container, IPackageDialogPage _page)
	{
		if (isCGASrc || isVCGASrc)
		{
			Button b1 = new Button(_container, SWT.CHECK);
			b1.setData(_page);
			b1.setText(isCGASrc ? I18N.INCLUDE_CGA_SOURCE_CODE.value() : I18N.INCLUDE_VCGA_SOURCE_CODE.value());
			b1.addSelectionListener(this);
			b1.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
	
			Button b2 = new Button(_container, SWT.CHECK);
			b2.setData(_page);
			b2.setText(I18N.CHECK_PRO_COMPATIBILITY.value());
			b2.addSelectionListener(this);
			b2.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		// Buttons are told apart by their text, so these labels must match the ones set in
		// addContent. Values go to the page under the keys that packageItem and verify read.
		Button button = (Button)e.getSource();
		if ( button.getText().equals(I18N.INCLUDE_CGA_SOURCE_CODE.value()) || 
			 button.getText().equals(I18N.INCLUDE_VCGA_SOURCE_CODE.value()) ) 
			((IPackageDialogPage)button.getData()).putData("__incSrc", button.getSelection());
		else if (button.getText().equals(I18N.CHECK_PRO_COMPATIBILITY.value()))
			((IPackageDialogPage)button.getData()).putData("__checkProComp", button.getSelection());
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		widgetSelected(e);
	}

	@Override
	public boolean canUpdateFile()
	{
		return false;
	}
}
