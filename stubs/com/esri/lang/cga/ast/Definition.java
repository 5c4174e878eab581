/* Stand-in for the rule language's definition node (attribute, rule, function or constant): name, style, annotations, source lines and region. */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.io.XFile;

public class Definition extends CGANode {
	public static final int ATTR = 1, RULE = 2, FUNCTION = 4;

	/** One of ATTR, RULE, FUNCTION (functions and constants). */
	public final int kind;
	public final Style style;
	private final String name;
	/** An attribute's value expression, a rule's body (set by the parser); parameters as {type or null, name}. */
	public String value;
	public final List<String[]> params;
	/** The source lines: {line number (1-based), start offset, end offset}. */
	public final List<int[]> lines = new ArrayList<>();
	private final Map<String, Annotation> annotations = new LinkedHashMap<>();

	public Definition(XFile file, int kind, Style style, String name, List<String[]> params) {
		super(file, 0, 0);
		this.kind = kind;
		this.style = style;
		this.name = name;
		this.params = params;
	}

	/** Annotations by name; live map, filled by the parser. */
	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	/** From the first line's start to the last line's end. */
	@Override
	public Region getFullRegion() {
		final int s = lines.get(0)[1];
		return new Region(s, lines.get(lines.size() - 1)[2] - s);
	}

	/** Dotted prefix of a nested definition; "" (rule files here declare no nested definitions). */
	public String getScopePrefix() {
		return "";
	}

	public String getName() {
		return name;
	}
}
