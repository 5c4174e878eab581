/* Stand-in for the rule language's style declaration node ("style B extends A"): its parse tree, annotations and source region. */
package com.esri.lang.cga.ast;

import java.util.LinkedHashMap;
import java.util.Map;

import org.antlr.runtime.tree.Tree;
import org.corebounce.io.XFile;

public class StyleDecl extends CGANode {
	private final Tree tree;
	private final Map<String, Annotation> annotations = new LinkedHashMap<>();

	/** tree: children are the style name and, if any, the extended style. */
	public StyleDecl(XFile file, int offset, int length, Tree tree) {
		super(file, offset, length);
		this.tree = tree;
	}

	/** Annotations by name; live map, filled by the parser. */
	public Map<String, Annotation> getAnnotations() {
		return annotations;
	}

	public Tree getTreeNode() {
		return tree;
	}
}
