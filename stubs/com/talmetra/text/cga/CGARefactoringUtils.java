/* Stand-in for the rule editor's refactoring helpers: how an edit is separated from the text around it. */
package com.talmetra.text.cga;

public class CGARefactoringUtils {
	/** WHITESPACE: a blank unless whitespace is there already; NEWLINE: a line break unless one is there. */
	public enum Context {
		WHITESPACE, NEWLINE
	}
}
