/* Stand-in for the host's generation input: the derivables of one run and their rule files, start rules and attributes. */
package com.esri.prt.clients.ce;

import java.util.Collection;

public interface IGenerateContext {
	IDerivable[] getDerivables();

	MegaMap getMM();

	RuleFile getRuleFile(IDerivable d);

	RuleFileInfo getRuleFileInfo(RuleFile ruleFile);

	void fillDerivationAttributes(RuleFile ruleFile, MegaMap mm, IDerivable d);

	String getCGBKey(RuleFile ruleFile);

	String getStartRule(RuleFile ruleFile, IDerivable d);

	Long getCacheKey();

	void setCacheKey(Long cacheKey);

	Collection<ImportedRuleFile> getImports(RuleFile ruleFile);

	String getInvalidStartRule(IDerivable d);
}
