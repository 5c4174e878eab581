/*
 * Keeps one shared CERuleFile per compiled rule, found by the CGB location URI and also by each
 * CGA, VCGA, CGB or RPK XFile that maps to it, all in one static map guarded by the class lock. A
 * workspace resource monitor calls invalidate, which clears cached rule info, imports and
 * attribute lists, drops links to removed or moved files and notifies listeners. Rule info is
 * loaded lazily from CEClient and refreshed when the resolve-map generation or the file timestamp
 * moves on. The import annotation is then turned into a prefix tree of ImportedRuleFile entries.
 * Methods that touch these caches take the class lock before the instance lock.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractCodecInfo;
import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.lang.cga.CGAFileResolver;
import com.esri.lang.cga.ast.Annotation;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.esri.prt.clients.ce.WSResolveMap;
import com.talmetra.cityengine.version.CEFolder;
import com.talmetra.lang.cga.CGABuildState;
import com.talmetra.lang.cga.CGAGlobalBuildState;
import com.talmetra.lang.cga.WSCGAFileResolver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.bytecode.Attribute;
import org.corebounce.bytecode.AttributeCode;
import org.corebounce.bytecode.AttributeLineNumberTable;
import org.corebounce.bytecode.ClassInfo;
import org.corebounce.bytecode.LineNumberInfo;
import org.corebounce.bytecode.MethodInfo;
import org.corebounce.bytecode.reflect.JClass;
import org.corebounce.io.IResourceListener;
import org.corebounce.io.ResourceMonitor;
import org.corebounce.io.XFile;
import org.corebounce.rcp.Log;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ListenerList;

/**
 * RuleFile helper class that wraps the CGB with XFile and other utilities.
 */
public class CERuleFile extends RuleFile {
	private static final Log log = Activator.getDefault().log;

	/**
	 * One node of the import tree: entry holds prefix, URL-encoded import path and the paths text,
	 * and the root carries a null entry.
	 */
	static class ImportNode {
		private ImportNode[] children;
		private final String[] entry;

		ImportNode(String[] entry) {
			this.entry = entry;
		}

		void add(ImportNode node) {
			if(children == null)
				children = new ImportNode[]{node};
			else
				children = ArrayUtilities.append(children, node);
		}

		@Override
		public String toString() {
			return entry[0];
		}

		/**
		 * Walks the dotted prefix parts from index i down through matching children and returns
		 * the node to attach the last part to. For ["a","b"] from the root, the child "a" matches
		 * and returns itself at index 1, so "a.b" goes under "a"; without a match the walk stops
		 * at the current node.
		 */
		public ImportNode findNode(String[] parts, int i) {
			if(i == parts.length - 1)
				return this;

			for(ImportNode node: children)
				if(node.entry[0].equals(parts[i]))
					return node.findNode(parts, i + 1);

			return this;
		}
	}

	/**
	 * Keys are mixed: the CGB URI from get and the XFiles held in cga, vcga, cgb and rpk from add,
	 * all pointing at the same instance.
	 */
	private static final Map<Object, CERuleFile> ruleFiles = new HashMap<Object, CERuleFile>();
	private static final ResourceMonitor resMon = new ResourceMonitor("CERuleFile");
	/**
	 * Removal clears caches and unlinks the file, content or other changes only clear caches, an
	 * addition clears without notifying global listeners, and a move only unlinks the old file.
	 */
	private static IResourceListener resListener = new IResourceListener() {
		@Override
		public void resourcesRemoved(Collection<IResource> resources) {
			CERuleFile.invalidate(resources, true, true, false);
		}

		@Override
		public void resourcesContentChanged(Collection<IResource> resources) {
			CERuleFile.invalidate(resources, true, false, false);
		}

		@Override
		public void resourcesChanged(Collection<IResource> resources) {
			CERuleFile.invalidate(resources, true, false, false);
		}

		@Override
		public void resourcesAdded(Collection<IResource> resources) {
			CERuleFile.invalidate(resources, true, false, true);
		}

		@Override
		public void resourceMoved(IResource from, IResource to) {
			CERuleFile.invalidate(Collections.singleton(from), false, true, false);
		}
	};

	public static void stopResmon() {
		resMon.removeResourceListener(resListener);
	}

	public static void startResmon() {
		resMon.addResourceListener(resListener, EnumSet.of(
				ResourceMonitor.ResourceChange.CONTENT_CHANGED,
				ResourceMonitor.ResourceChange.MOVED,
				ResourceMonitor.ResourceChange.REMOVED,
				ResourceMonitor.ResourceChange.ADDED));
	}

	static {
		// Monitoring starts as soon as the class loads, so the cache is watched before the first
		// get.
		startResmon();
	}

	/**
	 * info, imports and attributeLists are caches that invalidate sets back to null.
	 */
	private RuleFileInfo info;

	private Map<String, ImportedRuleFile> imports;
	private URI cgbURI;

	private CGAAttributeList[] attributeLists;
	private final ListenerList<ICERuleFileChangedListener> listeners = new ListenerList<ICERuleFileChangedListener>();

	/**
	 * -1 marks that no resolve-map generation or file timestamp has been seen yet, so the first
	 * getInfo always loads.
	 */
	private long wsrmGeneration = -1;
	private long infoTS = -1;

	/**
	 * Fixed at construction so the hash stays stable while cgbURI is cleared and recomputed later.
	 */
	private final int hashCode;
	
	private final CGAFileResolver fileResolver;

	protected CERuleFile(XFile file) throws IOException {
		super(file);
		
		fileResolver = new WSCGAFileResolver(file.getProject());
		
		// CGA and VCGA files hash the URI of their build-state CGB path, while CGB and RPK files
		// hash the resolved CGB URI.
		hashCode = !isCGBFile() && !isRPKFile() ? CGABuildState.getCGBPath(file).toURI().hashCode() : getCGBURI().hashCode();
	}

	public static CERuleFile get(IFile iFile) {
		return get(XFile.get(iFile));
	}

	public static CERuleFile get(URI fileURI) {
		return get(XFile.get(new File(fileURI)));
	}

	/**
	 * Looks up by CGB URI, falling back to the build-state CGB path when none resolves. A cached
	 * instance has its file keys removed, is updated from the given file and is added again. A
	 * file that no longer exists removes the URI entry and yields null, as does any exception.
	 */
	public static synchronized CERuleFile get(XFile file) {
		if(file == null)
			return null;

		try {
			URI cgbURI = getCGBURI(file);
			if(cgbURI == null)
				cgbURI = CGABuildState.getCGBPath(file).getLocationURI();

			CERuleFile ruleFile = ruleFiles.get(cgbURI);

			// The file is registered with the monitor on every lookup, whether cached or not.
			resMon.addResource(XFile.getIResource(file), ResourceMonitor.IGNORE_CHILDREN);

			if(ruleFile == null) {
				if(!file.exists())
					return null;

				return add(cgbURI, new CERuleFile(file));
			}

			// remove stale file keys; add() puts the current ones back
			ruleFiles.remove(ruleFile.cga);
			ruleFiles.remove(ruleFile.vcga);
			ruleFiles.remove(ruleFile.cgb);
			ruleFiles.remove(ruleFile.rpk);

			if(file.exists()) {
				ruleFile.update(file);
				return add(cgbURI, ruleFile);
			}

			// The file is gone, so no key for this rule file is left in the map.
			ruleFiles.remove(cgbURI);
			return null;
		}
		catch(Throwable t) {
			log.warning(t);;
			return null;
		}
	}

	/**
	 * A CGB is its own URI, and CGA or VCGA files ask the global build state for their CGB. An RPK
	 * is looked up in the resolve map, and null results when nothing is found.
	 */
	private synchronized static URI getCGBURI(XFile file) throws URISyntaxException {
		if(isCGBFile(file))
			return file.getLocationURI();

		if(isCGAFile(file) || isVCGAFile(file)) {
			XFile cgb = CGAGlobalBuildState.getDefault().getCGB(file);
			if(cgb == null)
				return null;

			URI cgbURI = cgb.getLocationURI();
			CERuleFile ruleFile = ruleFiles.get(cgbURI);
			// Keeps a cached instance pointing at the CGB the build state currently reports.
			if(ruleFile != null)
				ruleFile.cgb = cgb;

			return cgbURI;
		}

		if(isRPKFile(file)) {			
			final IResource resource = XFile.getIResource(file);

			final WSResolveMap rm1 = WSResolveMap.getDefaultAndLock();
			try {
				rm1.getState(resource);
			}
			finally {
				rm1.unlock();
			}

			final WSResolveMap rm2 = WSResolveMap.getDefaultAndLock();
			try {				
				String cgbURI = null;

				// The state list is read in pairs of file path then URI. The first CGB whose file
				// name has no '$' wins, otherwise the last CGB seen is used: for "rules/x$1.cgb"
				// then "rules/x.cgb" the second is taken.
				for(Iterator<String> it = rm2.getState(resource).iterator(); it.hasNext(); ) {
					String filePath = it.next();
					String fileURI = it.next();

					if(TextUtilities.hasFileExtension(filePath, "cgb")) {
						cgbURI = fileURI;
						if(filePath.substring(filePath.lastIndexOf('/') + 1).indexOf('$') < 0)
							break;
					}
				}

				if(cgbURI != null)
					return new URI(cgbURI);
			}
			finally {
				rm2.unlock();
			}
		}

		return null;
	}

	/**
	 * Resolved once and cached; the first non-null of cga, vcga, cgb, rpk decides, and a failure
	 * is logged and leaves null.
	 */
	public URI getCGBURI() {
		// The class lock first, as in getInfo: the static getCGBURI takes it.
		synchronized(CERuleFile.class) {
			synchronized(this) {
				try {
					if(cgbURI == null) {
						if(cga != null)
							cgbURI = getCGBURI(cga);
						else if(vcga != null)
							cgbURI = getCGBURI(vcga);
						else if(cgb != null)
							cgbURI = getCGBURI(cgb);
						else if(rpk != null)
							cgbURI = getCGBURI(rpk);
					}
				}
				catch(Throwable t) {
					log.warning(t);;
				}
				return cgbURI;
			}
		}
	}

	/**
	 * Resolving the URI first can refresh cgb through the static lookup.
	 */
	public XFile getCGBFile() {
		getCGBURI();
		return cgb;
	}
	
	public XFile getRPKFile() {
		return rpk;
	}

	public RuleFileInfo getInfo() {
		synchronized(CERuleFile.class) {
			synchronized(this) {
				return getInfoInternal(true);
			}
		}
	}
		
	/**
	 * Reloads only when there is no info, no resolve map or a new map generation, and then only if
	 * the file is newer than the last load or info is still missing. A missing CGB file, except
	 * for RPKs, sets info to null.
	 */
	private RuleFileInfo getInfoInternal(boolean getImports) {
		final WSResolveMap rm = WSResolveMap.getDefault();

		if(info == null || rm == null || wsrmGeneration != rm.getGeneration()) {
			if(rm != null)
				wsrmGeneration = rm.getGeneration();

			long ts = getLastModified();
			if(info == null || ts > infoTS) {
				infoTS = ts;

				URI cgbURI = getCGBURI();
				if(cgbURI == null || (!isRPKFile() && !new File(cgbURI).exists()))
					info = null;
				else {
					// The codec cache entry is flushed so CEClient reads the current CGB rather
					// than a cached result.
					CEClient.flushCacheEntry(AbstractCodecInfo.ContentType.CT_CGB, cgbURI);

					info = CEClient.getRuleFileInfo(cgbURI);
					// The imports cached for the previous info are built again for this one.
					imports = null;

					if((isCGAFile() || isVCGAFile()) && info != null)
						info.setCGAorVCGAURI(getLocationURI());

					if(isCGBFile())
						resMon.addResource(XFile.getIResource(cgb), ResourceMonitor.IGNORE_CHILDREN);
					if(isRPKFile())
						resMon.addResource(XFile.getIResource(rpk), ResourceMonitor.IGNORE_CHILDREN);

					// getImportsInternal calls back with false, which stops the two methods from
					// recursing into each other.
					if(getImports)
						getImportsInternal();
				}
			}
		}
		return info;
	}

	/**
	 * Returned when there is no info; imports stays null, so the next call tries again.
	 */
	private static final Map<String, ImportedRuleFile> EMPTY_Map = new LinkedHashMap<String, ImportedRuleFile>();

	/**
	 * Builds the import map once per info, ordered so that every parent prefix is inserted before
	 * its children.
	 */
	private Map<String, ImportedRuleFile> getImportsInternal() {
		if(imports == null) {
			RuleFileInfo info = getInfoInternal(false);
			if(info == null)
				return EMPTY_Map;

			imports = new LinkedHashMap<String, ImportedRuleFile>();

			Annotation imprt = info.getAnnotation("_$IMPORTS");

			if(imprt != null) {
				// Parameters come in triples of prefix, import path and paths. A parse failure is
				// logged and leaves that slot null, which is then skipped.
				String[][] lines = new String[imprt.getParamCount() / 3][];

				for(int i = 0; i < imprt.getParamCount(); i += 3) {
					try {
						lines[i / 3] = new String[]{
								imprt.getParam(i).evalStr(),
								URLEncoder.encode(imprt.getParam(i + 1).evalStr(), "UTF-8"),
								imprt.getParam(i + 2).evalStr()
						};
					}
					catch(Throwable t) {
						log.warning(t);;
					}
				}

				ImportNode root = new ImportNode(null);

				List<String[]> list = new ArrayList<String[]>(Arrays.asList(lines));
				list.removeAll(Collections.singleton(null));

				// Entries are placed by dot count, level 0 first, so a parent node exists before
				// its child looks for it: "a" is placed before "a.b", and "a.b" before "a.b.c".
				for(int level = 0; !list.isEmpty(); ++level) {
					Iterator<String[]> it = list.iterator();
					while(it.hasNext()) {
						String[] entry = it.next();

						if(TextUtilities.count(entry[0], '.') != level)
							continue;

						root.findNode(TextUtilities.split(entry[0], '.'), 0).add(new ImportNode(entry));
						it.remove();
					}
				}

				collectImports(root);
			}

			info.setImports(imports.values());
		}
		return imports;
	}

	/**
	 * Pre-order walk: a node is put into imports before its children, so a child finds its parent
	 * entry by prefix.
	 */
	private void collectImports(ImportNode node) {
		try {
			if(node.entry != null) {
				String fullPrefix = node.entry[0];
				// The import path was URL-encoded when parsed and is decoded back here before it
				// is resolved against this file.
				XFile file = fileResolver.resolveImportPath(getXFile(), URLDecoder.decode(node.entry[1], "UTF-8"));
				String[] paths = TextUtilities.split(node.entry[2], ';');

				int index = fullPrefix.lastIndexOf('.');
				// A prefix without a dot has the main info as parent, and "a.b" has the entry
				// already stored under "a".
				imports.put(fullPrefix, new ImportedRuleFile(
						info,
						index < 0 ? info : imports.get(fullPrefix.substring(0, index)),
								file == null ? null : file.getLocationURI(), fullPrefix, paths));
			}
		}
		catch(Throwable t) {
			log.warning(t);
		}

		if(node.children != null)
			for(ImportNode child: node.children)
				collectImports(child);
	}

	public Collection<ImportedRuleFile> getImports() {
		synchronized(CERuleFile.class) {
			synchronized(this) {
				return getImportsInternal().values();
			}
		}
	}

	public ImportedRuleFile getImport(String importPrefix) {
		synchronized(CERuleFile.class) {
			synchronized(this) {
				return getImportsInternal().get(importPrefix);
			}
		}
	}

	/**
	 * The parent of "a.b.c" is the import "a.b"; a prefix without a dot has this file's info.
	 */
	public AbstractRuleFileInfo getParentRuleFile(ImportedRuleFile importedRule) {
		synchronized(CERuleFile.class) {
			synchronized(this) {
				String fullPrefix = importedRule.getFullPrefix();
				int lastDot = fullPrefix.lastIndexOf('.');
				return lastDot < 0 ? getInfo() : getImport(fullPrefix.substring(0, lastDot));
			}
		}
	}

	/**
	 * Returns the rule file of the derivable's rule base.
	 */
	public static CERuleFile getRuleFile(IDerivable derivable) {
		return getRuleFile(derivable.getRuleBase());
	}

	public static CERuleFile getRuleFile(String ruleFile) {
		return get(resolveRuleFile(ruleFile));
	}

	public static IFile resolveRuleFile(String ruleFile) {
		return CEClient.resolveFile(CEFolder.RULES, CEFolder.getCurrentProject(), ruleFile, true);
	}

	public int hashCode() { 
		return hashCode;
	}

	/**
	 * Two rule files are equal when their CGB URIs are equal or both are null, matching the hash
	 * taken from the CGB path.
	 */
	public boolean equals(Object obj) { 
		if(!(obj instanceof CERuleFile))
			return false;

		URI cgbURI = ((CERuleFile) obj).getCGBURI();
		URI thisCGBURI = getCGBURI();

		if(thisCGBURI == null || cgbURI == null)
			if(thisCGBURI == cgbURI)
				return true;
			else
				return false;
		else
			if(obj instanceof CERuleFile && cgbURI.equals(thisCGBURI))
				return true;
			else
				return false;			
	}

	/**
	 * Registers under the URI and every non-null file field. An instance it displaces loses its
	 * file keys first, so they do not keep pointing at it.
	 */
	public static synchronized CERuleFile add(URI cgbURI, CERuleFile ruleFile) {
		CERuleFile replaced = ruleFiles.put(cgbURI, ruleFile);
		if(replaced != null) {
			ruleFiles.remove(replaced.cga);
			ruleFiles.remove(replaced.vcga);
			ruleFiles.remove(replaced.cgb);
			ruleFiles.remove(replaced.rpk);
		}

		if(ruleFile.cga != null)
			ruleFiles.put(ruleFile.cga, ruleFile);
		if(ruleFile.vcga != null)
			ruleFiles.put(ruleFile.vcga, ruleFile);
		if(ruleFile.cgb != null)
			ruleFiles.put(ruleFile.cgb, ruleFile);
		if(ruleFile.rpk != null)
			ruleFiles.put(ruleFile.rpk, ruleFile);

		return ruleFile;
	}

	/**
	 * clearCache drops the cached info, imports and attribute lists, changeFileLinks unlinks the
	 * matching file field, and added suppresses global listeners. Files without a rule extension
	 * and files with no cached instance are skipped.
	 */
	static synchronized void invalidate(Collection<IResource> resources, boolean clearCache, boolean changeFileLinks, boolean added) {
		for(IResource resource: resources) {
			if(!(resource instanceof IFile iFile && TextUtilities.hasFileExtension(iFile, CGA_VCGA_CGB_RPK_EXT)))
				continue;

			final XFile xFile = XFile.get(iFile);

			CERuleFile ruleFile = ruleFiles.get(xFile);
			// A CGB may be stored only under its URI key, so that is tried as well.
			if(ruleFile == null && TextUtilities.hasFileExtension(iFile, "cgb"))
				ruleFile = ruleFiles.get(xFile.getLocationURI());

			if(ruleFile == null)
				continue;

			if(clearCache) {
				ruleFile.attributeLists = null;
				ruleFile.imports = null;
				ruleFile.info = null;
			}

			// Unlinking a CGB or RPK also clears cgbURI, so the next getCGBURI resolves it again.
			if(changeFileLinks) {
				if(xFile.equals(ruleFile.cga))
					ruleFile.cga = null;
				else if(xFile.equals(ruleFile.vcga))
					ruleFile.vcga = null;
				else if(xFile.equals(ruleFile.cgb)) {
					ruleFile.cgb = null;
					ruleFile.cgbURI = null;
				}
				else if(xFile.equals(ruleFile.rpk)) {
					ruleFile.rpk = null;
					ruleFile.cgbURI = null;
				}
			}

			// Listeners hear about CGB and RPK changes only, and only when caches were cleared.
			if(clearCache && !TextUtilities.hasFileExtension(iFile, CGA_VCGA_EXT)) {
				final CERuleFile changed = ruleFile;
				ruleFile.listeners.forEach(l -> l.changed(changed));
				if(added == false)
					gListeners.forEach(l -> l.changed(changed));
			}
		}
	}

	/**
	 * The result is cached, including the empty array returned for a missing file or any failure,
	 * until invalidate clears it. Slot 0 is the main file with an empty prefix, followed by the
	 * imports in map order. It is built and read under the same locks as getInfo, so invalidate
	 * never clears it half built.
	 */
	public CGAAttributeList[] getAttributeLists() {
		synchronized(CERuleFile.class) {
			synchronized(this) {
				if(exists()) {
					if(attributeLists != null)
						return attributeLists;

					try {
						List<ImportedRuleFile> imprts = new ArrayList<ImportedRuleFile>(getImports());

						attributeLists = new CGAAttributeList[imprts.size() + 1];
						int index = 0;

						// Slot 0 is built from getInfo; imported lists take slot 0 as their
						// parent.
						attributeLists[index++] = new CGAAttributeList(this, makeLabel("", getInfo()), "");

						for(ImportedRuleFile rule: imprts)
							attributeLists[index++] = new CGAAttributeList(attributeLists[0], rule,
									makeLabel(rule.getFullPrefix(), rule), rule.getFullPrefix());

						return attributeLists;
					}
					catch(Throwable t) {
						log.warning(t);
					}
				}
				return attributeLists = CGAAttributeList.EMPTY_A;
			}
		}
	}

	/**
	 * "a.b" gives "b". An empty prefix gives the info name without its extension, or an empty
	 * string when info is null.
	 */
	private static String makeLabel(String fullPrefix, AbstractRuleFileInfo info) {
		if(info == null || fullPrefix.length() != 0)
			return fullPrefix.substring(fullPrefix.lastIndexOf('.') + 1);
		else
			return TextUtilities.stripFileExtension(info.getName());
	}

	private final static ListenerList<ICERuleFileChangedListener> gListeners = new ListenerList<ICERuleFileChangedListener>();

	public static void addGlobalChangeListener(ICERuleFileChangedListener listener) {
		gListeners.add(listener);
	}

	public static void removeGlobalChangeListener(ICERuleFileChangedListener listener) {
		gListeners.remove(listener);
	}

	/**
	 * The build states of the linked CGA and VCGA are marked as having a listener.
	 */
	public void addChangeListener(ICERuleFileChangedListener listener) {
		listeners.add(listener);

		if(cga != null)
			CGAGlobalBuildState.getDefault().getBuildState(cga).setHasCERuleFileListener(true); 
		if(vcga != null)
			CGAGlobalBuildState.getDefault().getBuildState(vcga).setHasCERuleFileListener(true); 
	}

	/**
	 * The flag is cleared only once no listener is left.
	 */
	public void removeChangeListener(ICERuleFileChangedListener listener) {
		listeners.remove(listener);

		if(cga != null)
			CGAGlobalBuildState.getDefault().getBuildState(cga).setHasCERuleFileListener(!listeners.isEmpty());
		if(vcga != null)
			CGAGlobalBuildState.getDefault().getBuildState(vcga).setHasCERuleFileListener(!listeners.isEmpty());
	}

	/**
	 * Loads the CGB as a class and takes the method at functionIndex. The result is the line of
	 * the last table entry starting before instructionPosition, or -1 when there is no such entry,
	 * the index is out of range or loading fails.
	 */
	public int getLineNumberOneBased(int functionIndex, int instructionPosition) {
		try {
			ClassInfo ci = JClass.create(getCGBURI(), 0).getInfo();

			LineNumberInfo lastLineNumber = null;

			if(functionIndex >= 0 && functionIndex < ci.methodsa.size()) {
				MethodInfo mi = ci.methodsa.get(functionIndex);

				for(Attribute a: mi.attributes) {
					if(a instanceof AttributeCode) {
						for(Attribute aa: ((AttributeCode) a).attributes) {
							if(aa instanceof AttributeLineNumberTable) {
								AttributeLineNumberTable lnt = (AttributeLineNumberTable) aa;
								
								for(LineNumberInfo lni: lnt.lineNumberTable) {
									if(lni.startPc < instructionPosition)
										lastLineNumber = lni;
									else
										break;
								}
							}
						}
					}
				}
			}
			
			return lastLineNumber == null ? -1 : lastLineNumber.lineNumber;
		}
		catch(Throwable t) {
			return -1;
		}
	}

	/**
	 * getCGBFile resolves the URI first, so a CGB not yet linked can still match.
	 */
	public boolean represents(XFile file) {
		if(file.equals(getCGAFile()) || file.equals(getVCGAFile()) || file.equals(getCGBFile()) || file.equals(getRPKFile()))
			return true;
		return false;
	}
}
