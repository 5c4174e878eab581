/* Stand-in for the rule language's rule/function signature: name, return type and parameter types. */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.ast.ITypedNode.CGAType;

public class Signature {
	public final String name;
	public final CGAType[] params;
	private final CGAType ret;

	private Signature(CGAType ret, String name, CGAType[] params) {
		this.ret = ret;
		this.name = name;
		this.params = params;
	}

	public static Signature rule(String name, CGAType... params) {
		return new Signature(CGAType.SHAPE, name, params);
	}

	public static Signature function(CGAType ret, String name, CGAType... params) {
		return new Signature(ret, name, params);
	}

	public CGAType getReturnType() {
		return ret;
	}
}
