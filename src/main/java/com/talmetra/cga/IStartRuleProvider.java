package com.talmetra.cga;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.RuleFileInfo;

/**
 * derivables that have a start rule associated with them
 * (it may be immutable and derived from information like file suffix or derivation mode)
 *
 */
public interface IStartRuleProvider {
	
	/**
	 * @param defaultRuleMustNotBeHidden can be used to get a sensible default rule when reporting on rule file problems
	 */
	public AbstractRuleFileInfo.CGAEntry getStartRule(RuleFileInfo rfi, IDerivable derivable, boolean defaultRuleMustHaveNoArguments, boolean defaultRuleMustNotBeHidden);
}
