/* Stand-in for the rule language's definition node (attribute, rule or function): name, scope, annotations and source region. */
package com.esri.lang.cga.ast;

import java.util.LinkedHashMap;
import java.util.Map;

public class Definition extends CGANode {
	public static final int ATTR = 1, RULE = 2, FUNCTION = 4;

	/** One of ATTR, RULE, FUNCTION. */
	public final int kind;
	private final String scopePrefix, name;
	private final Map<String, Annotation> annotations = new LinkedHashMap<>();

	public Definition(int offset, int length, int kind, String scopePrefix, String name) {
		super(offset, length);
		this.kind = kind;
		this.scopePrefix = scopePrefix;
		this.name = name;
	}

	/** Annotations by name; live map, filled by the parser. */
	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	/** Dotted prefix of a nested definition, "" at top level. */
	public String getScopePrefix() {
		return scopePrefix;
	}

	public String getName() {
		return name;
	}
}
