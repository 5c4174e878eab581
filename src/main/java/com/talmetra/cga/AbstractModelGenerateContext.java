/*
 * Holds the derivables and attribute map for one generation run, plus flags that choose which
 * attribute sources (user, object, shape, layer) are passed on. Rule file data is loaded lazily by
 * rule base name through getRuleFileData, which caches each RuleFileData under both its rule base
 * string and its RuleFile. The lookups keyed by RuleFile (getStartRule, getRuleFileInfo,
 * getImports, getCGBKey, isCELib) find data only after a call by rule base, such as
 * getRuleFile(IDerivable), has filled the cache. Start rules are resolved per rule file and
 * memoized by fully qualified name inside RuleFileData, and subclasses read the protected maps to
 * fill attributes.
 */
package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IGenerateContext;
import com.esri.prt.clients.ce.IPRTDelegate;
import com.esri.prt.clients.ce.ImportedRuleFile;
import com.esri.prt.clients.ce.MegaMap;
import com.esri.prt.clients.ce.RuleFile;
import com.esri.prt.clients.ce.RuleFileInfo;
import com.esri.prt.clients.ce.WSResolveMap;
import com.talmetra.lang.cga.CELibProjectNature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.lib3d2.IC3DObjectSetProvider;

public abstract class AbstractModelGenerateContext implements IGenerateContext
{
	/**
	 * Replaced as a whole by setDerivables, and getNumDerivables reads its length, so it must not
	 * be null when that is called.
	 */
	private IDerivable[] derivables;
	private final MegaMap mm;
	/**
	 * Source filters that subclasses consult while filling attributes; all start true, so every
	 * non-default source is passed on until a setter turns one off.
	 */
	private boolean user = true;
	private boolean object = true;
	private boolean shape = true;
	private boolean layers = true;
	/**
	 * Stays null until setCacheKey is called.
	 */
	private Long cacheKey;
	/**
	 * Resolves start rules that RuleFileData has not memoized yet; it is read only when
	 * getStartRule misses the cache.
	 */
	private IStartRuleProvider startRuleProvider = CGAUtilities.GET_START_RULE;
	/**
	 * With NONE, getInvalidStartRule returns the derivable's own fully qualified start rule; with
	 * FALLBACK it returns "IDENTITY" instead.
	 */
	private IPRTDelegate.ErrorHandling errorHandling = IPRTDelegate.ErrorHandling.NONE;

	/**
	 * Keyed by rule base string; an entry is stored even when no rule file exists for the name, so
	 * a missing rule file is looked up only once.
	 */
	protected final Map<String, RuleFileData> ruleBase2data = new HashMap<>();
	/**
	 * Second index over the same RuleFileData objects; when a rule base has no rule file, its data
	 * is stored here under a null key.
	 */
	protected final Map<RuleFile, RuleFileData> ruleFile2data = new HashMap<>();

	protected AbstractModelGenerateContext(IDerivable[] derivables, MegaMap mm)
	{
		this.derivables = derivables;
		this.mm = mm;
	}

	public void setErrorHandling(IPRTDelegate.ErrorHandling errorHandling) {
		this.errorHandling = errorHandling;
	}

	@Override
	public String getInvalidStartRule(IDerivable derivable) {
		switch (errorHandling) {
			case FALLBACK:
				return "IDENTITY";
			case NONE:
			default:
				return derivable.getStartRuleFQ();
		}
	}

	public IDerivable[] getDerivables()
	{
		return this.derivables;
	}

	@Override
	public MegaMap getMM()
	{
		return mm;
	}

	public void setDerivables(Collection<IDerivable> derivables)
	{
		// Copies the collection into a fresh array that replaces the one given at construction.
		this.derivables = derivables.toArray(new IDerivable[derivables.size()]);
	}

	public int getNumDerivables()
	{
		return derivables.length;
	}

	public void setUser(boolean user)
	{
		this.user = user;
	}

	public void setObject(boolean object)
	{
		this.object = object;
	}

	public void setShape(boolean shape)
	{
		this.shape = shape;
	}

	public void setLayers(boolean layers)
	{
		this.layers = layers;
	}

	@Override
	public void setCacheKey(Long cacheKey)
	{
		this.cacheKey = cacheKey;
	}

	public boolean user()
	{
		return user;
	}

	public boolean object()
	{
		return object;
	}

	public boolean shape()
	{
		return shape;
	}

	public boolean layers()
	{
		return layers;
	}

	@Override
	public Long getCacheKey()
	{
		return cacheKey;
	}

	public RuleFileInfo getRuleFileInfo(String ruleBase)
	{
		RuleFileData ruleFileData = getRuleFileData(ruleBase);
		// Loads the data on first use; info is null when no rule file exists for the base.
		return ruleFileData.info;
	}

	public Collection<IDerivable> findDerivablesWithRuleInXZNeighborhood(IDerivable me, float distance, Set<IDerivable> props) {
		return CGAUtilities.findDerivablesWithRuleInXZNeighborhood(me, distance, props);
	}

	public Collection<IDerivable> findDerivablesWithRule(IC3DObjectSetProvider me) {
		return CGAUtilities.findDerivablesWithRule(me);
	}

	/**
	 * Takes the larger of the enabled distances, with a disabled one counting as 0; for example,
	 * shadows only yields the occlusion distance, and neither flag yields 0.
	 */
	public float getNeighborhoodDistance(boolean shadows, boolean render) {
		return Math.max(shadows ? CGAUtilities.getOcclusionNeighborhoodDistance() : 0,
						render ? CGAUtilities.getContextNeighborhoodDistance() : 0);
	}

	/**
	 * Snapshot of one rule file, built once per rule base; rows[i] holds the visible rows of
	 * attrLists[i] followed by its hidden attributes.
	 */
	static final class RuleFileData
	{
		final CERuleFile ruleFile;
		final boolean isCELib;
		final List<CGAAttributeRow>[] rows;
		final CGAAttributeList[] attrLists;
		final RuleFileInfo info;
		final Map<String, AbstractRuleFileInfo.CGAEntry> ruleName2entry = new HashMap<>();
		final Collection<ImportedRuleFile> imports;
		final String cgbKey;

		RuleFileData(CERuleFile ruleFile)
		{
			// Without a rule file, attrLists is empty and rows, info and cgbKey are null, so
			// callers looping over attrLists never index into rows.
			if (ruleFile == null)
			{
				this.ruleFile = null;
				this.isCELib = false;
				this.rows = null;
				this.attrLists = CGAAttributeList.EMPTY_A;
				this.info = null;
				this.cgbKey = null;
				this.imports = Collections.emptySet();
			}
			else
			{
				// The default resolve map stays locked while all values are read and is unlocked
				// in finally, even if a getter throws.
				WSResolveMap rm = WSResolveMap.getDefaultAndLock();
				try
				{
					this.ruleFile = ruleFile;
					this.isCELib = ruleFile.represents(CELibProjectNature.getCELibRuleFile());
					this.attrLists = ruleFile.getAttributeLists();
					this.info = ruleFile.getInfo();
					this.cgbKey = rm.getCGBKey(ruleFile.getCGBURI());
					this.imports = ruleFile.getImports();

					// Generic array created raw, one slot per attribute list with matching
					// indices.
					rows = new ArrayList[attrLists.length];

					int index = 0;

					for (CGAAttributeList list : attrLists)
					{
						rows[index] = new ArrayList<CGAAttributeRow>(list.get());
						CollectionUtilities.addAll(rows[index], list.getHiddenAttributes());

						index++;
					}
				}
				finally
				{
					rm.unlock();
				}
			}
		}

		/**
		 * Asks the provider only on a cache miss and stores its result under the fully qualified
		 * start rule; a null result is stored too, but get then returns null, so it is asked again
		 * next time.
		 */
		public AbstractRuleFileInfo.CGAEntry getStartRule(IStartRuleProvider startRuleProvider, IDerivable derivable, boolean dialog, boolean warning)
		{
			String startRuleFQ = derivable.getStartRuleFQ();
			
			AbstractRuleFileInfo.CGAEntry entry = ruleName2entry.get(startRuleFQ);
			
			if (entry == null) {
				entry = startRuleProvider.getStartRule(this.info, derivable, dialog, warning);
				ruleName2entry.put(startRuleFQ, entry);
			}
			
			return entry;
		}
	}

	protected RuleFileData getRuleFileData(String ruleBase)
	{
		RuleFileData data = ruleBase2data.get(ruleBase);

		if (data == null)
		{
			data = new RuleFileData(CERuleFile.getRuleFile(ruleBase));
			ruleBase2data.put(ruleBase, data);
			ruleFile2data.put(data.ruleFile, data);
		}

		return data;
	}

	protected RuleFile getRuleFile(String ruleBase)
	{
		RuleFileData ruleFileData = getRuleFileData(ruleBase);
		return ruleFileData.ruleFile;
	}

	public boolean isCELib(RuleFile ruleFile)
	{
		RuleFileData data = ruleFile2data.get(ruleFile);
		return (data != null) ? data.isCELib : false;
	}

	public void setStartRuleProvider(IStartRuleProvider startRuleProvider)
	{
		this.startRuleProvider = startRuleProvider;
	}

	@Override
	public RuleFile getRuleFile(IDerivable derivable)
	{
		return getRuleFile(derivable.getRuleBase());
	}

	public String getRuleBase(IDerivable derivable) {
		return derivable.getRuleBase();
	}
	
	@Override
	public String getStartRule(RuleFile ruleFile, IDerivable derivable)
	{
		// CE lib rule files use the derivable's start rule as given; other rule files go through
		// the provider with dialog and warning off and yield the entry's fully qualified name, or
		// null if the rule file is not cached or no entry is found.
		String startRule = null;

		if (isCELib(ruleFile)) {
			startRule = derivable.getStartRule();
		} else {
			AbstractRuleFileInfo.CGAEntry cgaEntry = null;
	
			RuleFileData data = ruleFile2data.get(ruleFile);
			
			if (data != null) {
				cgaEntry = data.getStartRule(startRuleProvider, derivable, false, false);
			}
	
			if (cgaEntry != null) {
				startRule = cgaEntry.getFQName();
			}
		}
		
		return startRule;
	}

	@Override
	public RuleFileInfo getRuleFileInfo(RuleFile ruleFile)
	{
		RuleFileData data = ruleFile2data.get(ruleFile);
		return (data != null) ? data.info : null;
	}
	
	@Override
	public Collection<ImportedRuleFile> getImports(RuleFile ruleFile)
	{
		RuleFileData data = ruleFile2data.get(ruleFile);
		// Unknown rule files give an empty set rather than null.
		return (data != null) ? data.imports : Collections.emptySet();
	}
	
	@Override
	public String getCGBKey(RuleFile ruleFile)
	{
		RuleFileData data = ruleFile2data.get(ruleFile);
		return (data != null) ? data.cgbKey : null;
	}
}
