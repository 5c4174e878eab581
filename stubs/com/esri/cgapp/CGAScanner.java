/* Stand-in for the host's street scanner: names the standard street-width attribute it provides. */
package com.esri.cgapp;

import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

public class CGAScanner {
	public static final CGAEntry STREET_WIDTH = new CGAEntry("Default", "streetWidth", CGAType.FLOATA, true, false, 0);
}
