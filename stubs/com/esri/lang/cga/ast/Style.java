/* Stand-in for the rule language's style: its name, parent style, declarations and the definitions declared in it. */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.io.XFile;

public class Style extends CGANode {
	private final String name;
	/** null for the Default style; set by the parser. */
	public Style parent;
	private final List<StyleDecl> declarations = new ArrayList<>();
	private final List<Definition> definitions = new ArrayList<>();

	public Style(XFile file, String name) {
		super(file, 0, 0);
		this.name = name;
	}

	/** Turns a display name into an identifier: characters other than ASCII letters and digits become '_', a leading digit gets a '_' before it. */
	public static String makeCGAname(String name, boolean allowDots) {
		StringBuilder r = new StringBuilder();
		for (char c : name.trim().toCharArray())
			r.append(c < 128 && Character.isLetterOrDigit(c) || c == '_' || (allowDots && c == '.') ? c : '_');
		if (r.length() == 0 || Character.isDigit(r.charAt(0)))
			r.insert(0, '_');
		return r.toString();
	}

	public String getName() {
		return name;
	}

	public Style getParentStyle() {
		return parent;
	}

	/** Live list, filled by the parser. */
	public List<StyleDecl> getDeclarations() {
		return declarations;
	}

	/**
	 * Definitions declared in this style whose kind is in include (0: any) and not in exclude. Live list when both
	 * are 0, so the parser fills it through this call.
	 */
	public List<Definition> getDeclaredDefinitions(int include, int exclude) {
		if (include == 0 && exclude == 0)
			return definitions;
		List<Definition> r = new ArrayList<>();
		for (Definition d : definitions)
			if ((include == 0 || (d.kind & include) != 0) && (d.kind & exclude) == 0)
				r.add(d);
		return r;
	}

	public Collection<Definition> getDeclaredAttributes() {
		return getDeclaredDefinitions(Definition.ATTR, 0);
	}

	public Collection<Definition> getDeclaredRules() {
		return getDeclaredDefinitions(Definition.RULE, 0);
	}
}
