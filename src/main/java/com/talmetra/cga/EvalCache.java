/*
 * Caches attribute values of derivables, keyed through a bounded DCache whose capacity is the
 * platform word size times 64. Each entry is a concurrent map created with a marker key that eval
 * treats as "not yet evaluated"; eval then runs CEClient.evalAttrs, whose target maps come from
 * getMaps, that is the same entries held in the cache. Entries become stale and are dropped when
 * their rule file's last-modified time differs from the one recorded at creation.
 */
package com.talmetra.cga;

import com.esri.prt.clients.ce.AbstractCallbacks;
import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFile;
import com.talmetra.cemodel.CEModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.adapters.IChangeUnit;
import org.corebounce.rcp.ISingleton;
import org.corebounce.util.Version;

public class EvalCache implements ISingleton {
	private static final EvalCache singleton = new EvalCache(Version.getWordSize() * 64);

	static class CacheEntry extends ConcurrentHashMap<String, Object> {
		private static final long serialVersionUID = -8003287556367281267L;
		private final RuleFile ruleFile;
		private final long timeStamp;

		public CacheEntry(RuleFile ruleFile) {
			this.ruleFile = ruleFile;
			// A null rule file records timestamp 0 and is never treated as stale by get.
			this.timeStamp = ruleFile == null ? 0 : ruleFile.getLastModified();
			put("#EVAL_INVALID#", "#EVAL_INVALID#");
		}
	}

	private final DCache<CacheEntry> cache;

	private EvalCache(int maxCount) {
		this.cache = new DCache<>(maxCount);
	}

	private CacheEntry get(IDerivable derivable) {
		final CacheEntry entry = cache.get(derivable);
		if (entry == null)
			return null;
		// A timestamp mismatch evicts the entry, so callers rebuild it against the current rule
		// file.
		if (entry.ruleFile != null && entry.ruleFile.getLastModified() != entry.timeStamp) {
			DCache.remove(derivable); // rule file changed since the entry was created
			return null;
		}
		return entry;
	}

	public static EvalCache getDefault() {
		return singleton;
	}

	public synchronized Object eval(IDerivable derivable, String attr) throws Exception {
		CacheEntry entry = get(derivable);

		// Evaluation runs when there is no entry or the marker is still present; afterwards the
		// requested key is read from the entry.
		if (entry == null || entry.containsKey("#EVAL_INVALID#")) {
			CERuleFile ruleFile = CERuleFile.getRuleFile(derivable);
			// Without a rule file nothing is cached and null is returned.
			if (ruleFile == null)
				return null;
			if (entry == null) {
				entry = new CacheEntry(ruleFile);
				cache.put(derivable, entry);
			}
			IDerivable[] derivables = { derivable };
			CEModelGenerateContext ctx = new CEModelGenerateContext((CEModel) derivable.getDerivableSource().getModel(), derivables);
			CEClient.evalAttrs(ctx, getMaps(derivables));
		}

		return entry.get(attr);
	}

	public IChangeUnit<CEModel> getChangeUnit() {
		return cache;
	}

	public synchronized Map<String, Object>[] getMaps(IDerivable[] derivables) {
		// An empty array or one with more than ten derivables gets no maps; eval always passes
		// exactly one.
		if (derivables.length == 0 || derivables.length > 10)
			return AbstractCallbacks.EMPTY_MapA;
		@SuppressWarnings("unchecked")
		Map<String, Object>[] result = new Map[derivables.length];
		int i = 0;
		for (IDerivable d : derivables) {
			CacheEntry e = get(d);
			// A null derivable leaves a null slot; otherwise a missing or stale entry is recreated
			// and cached.
			if (e == null && d != null) {
				e = new CacheEntry(CERuleFile.getRuleFile(d));
				cache.put(d, e);
			}
			result[i++] = e;
		}
		return result;
	}
}
