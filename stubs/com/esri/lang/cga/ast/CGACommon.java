/* Stand-in for the rule language's shared constants. */
package com.esri.lang.cga.ast;

public class CGACommon {
	/** Separates a style from a rule or attribute name, e.g. "Default$Lot". */
	public static final String STYLE_SEP = "$";
}
