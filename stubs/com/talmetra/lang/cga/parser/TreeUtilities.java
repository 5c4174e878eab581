/* Stand-in for the rule parser's tree helpers: the source text of a syntax-tree node (its tokens' texts). */
package com.talmetra.lang.cga.parser;

import java.util.StringJoiner;

import org.antlr.runtime.tree.Tree;

public final class TreeUtilities {
	private TreeUtilities() {
	}

	/** A leaf's token text, else its children's texts joined by blanks. */
	public static String stripText(Tree node) {
		if (node.getChildCount() == 0)
			return node.getText();
		final StringJoiner s = new StringJoiner(" ");
		for (int i = 0; i < node.getChildCount(); i++)
			s.add(stripText(node.getChild(i)));
		return s.toString();
	}
}
