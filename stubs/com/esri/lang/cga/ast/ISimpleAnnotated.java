/* Stand-in for the rule language's named, annotatable element (rule, attribute). */
package com.esri.lang.cga.ast;

public interface ISimpleAnnotated {
	String getName();
}
