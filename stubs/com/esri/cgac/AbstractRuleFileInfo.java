/*
 * Stand-in for the rule compiler's rule file information: the annotations, styles, attributes and rules of one
 * compiled rule file, held as plain data that the reader of compiled rule files fills through the live lists and
 * addStyle.
 */
package com.esri.cgac;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.esri.lang.cga.CGABackendInfo.Type;
import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.CGACommon;
import com.esri.lang.cga.ast.ISimpleAnnotated;
import com.esri.lang.cga.ast.ITypedNode.CGAType;

public abstract class AbstractRuleFileInfo {
	/** The compiled file; locationURI: the source file, if known. */
	protected URI uri, locationURI;
	private final List<CGAAnnot> annotations = new ArrayList<>();
	private final List<CGAEntry> attributes = new ArrayList<>(), rules = new ArrayList<>();
	private final Map<String, String> styles = new LinkedHashMap<>();

	protected AbstractRuleFileInfo(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	public URI getLocationURI() {
		return locationURI != null ? locationURI : uri;
	}

	/** File name with extension. */
	public String getName() {
		String s = getLocationURI().getSchemeSpecificPart();
		return s.substring(s.lastIndexOf('/') + 1);
	}

	/** File annotations; live list. */
	public List<CGAAnnot> getAnnotations() {
		return annotations;
	}

	/** The file annotation as a syntax node with literal parameters; null if absent. */
	public Annotation getAnnotation(String name) {
		CGAAnnot a = find(annotations, name);
		if (a == null)
			return null;
		Annotation r = new Annotation(null, 0, 0, name, null);
		for (CGAAnnotArgument g : a.arguments)
			r.params.add(new Annotation.Param(null, 0, 0, g.key, g.value()));
		return r;
	}

	/** Adds the annotations, styles, attributes and rules of another info. */
	protected void copy(AbstractRuleFileInfo o) {
		annotations.addAll(o.annotations);
		attributes.addAll(o.attributes);
		rules.addAll(o.rules);
		styles.putAll(o.styles);
	}

	/** parent: null for a style without parent (Default). */
	public void addStyle(String style, String parent) {
		styles.put(style, parent);
	}

	public List<String> getDeclaredStyles() {
		return new ArrayList<>(styles.keySet());
	}

	/** The declared styles as entries (their names; no style, type or annotations), the form scripts get them in. */
	public List<CGAEntry> getStyles() {
		List<CGAEntry> r = new ArrayList<>();
		for (String s : styles.keySet())
			r.add(new CGAEntry(null, s, null, true, false, r.size()));
		return r;
	}

	public String getParentStyle(String style) {
		return styles.get(style);
	}

	/** All attributes; live list. */
	public List<CGAEntry> getAttributes() {
		return attributes;
	}

	public List<CGAEntry> getAttributes(String style) {
		List<CGAEntry> r = new ArrayList<>();
		for (CGAEntry e : attributes)
			if (e.style.equals(style))
				r.add(e);
		return r;
	}

	/** All rules; live list. */
	public List<CGAEntry> getRules() {
		return rules;
	}

	public static CGAAnnot find(List<CGAAnnot> annotations, String name) {
		for (CGAAnnot a : annotations)
			if (a.name.equals(name))
				return a;
		return null;
	}

	/** An attribute or rule of a style. */
	public static class CGAEntry implements ISimpleAnnotated {
		private final String style, name;
		private final CGAType returnType;
		private final boolean local, rootRule;
		private final double sortKey;
		private final List<CGAParameter> parameters = new ArrayList<>();
		private final List<CGAAnnot> annotations = new ArrayList<>();
		/** An attribute's literal default value (Boolean, Double, String or an array of them); null if not a literal. */
		public Object value;

		/** local: declared in this style, not inherited; rootRule: a rule no other rule invokes; sortKey: declaration order. */
		public CGAEntry(String style, String name, CGAType returnType, boolean local, boolean rootRule, double sortKey) {
			this.style = style;
			this.name = name;
			this.returnType = returnType;
			this.local = local;
			this.rootRule = rootRule;
			this.sortKey = sortKey;
		}

		@Override
		public String getName() {
			return name;
		}

		/** style$name; name for a style's entry. */
		public String getFQName() {
			return style == null ? name : style + CGACommon.STYLE_SEP + name;
		}

		public String getStyle() {
			return style;
		}

		public boolean isLocal() {
			return local;
		}

		public boolean isRootRule() {
			return rootRule;
		}

		public double getSortKey() {
			return sortKey;
		}

		public CGAType getReturnType() {
			return returnType;
		}

		/** Live list. */
		public List<CGAParameter> getParameters() {
			return parameters;
		}

		/** Live list. */
		public List<CGAAnnot> getAnnotations() {
			return annotations;
		}

		public CGAAnnot getAnnotation(String name) {
			return find(annotations, name);
		}
	}

	public static class CGAParameter {
		private final String name;
		private final CGAType type;
		private final List<CGAAnnot> annotations = new ArrayList<>();

		public CGAParameter(String name, CGAType type) {
			this.name = name;
			this.type = type;
		}

		public String getName() {
			return name;
		}

		public CGAType getType() {
			return type;
		}

		/** Live list. */
		public List<CGAAnnot> getAnnotations() {
			return annotations;
		}
	}

	/** An annotation as stored in the compiled file, e.g. "@Range" with its arguments. */
	public static class CGAAnnot {
		private final String name;
		private final List<CGAAnnotArgument> arguments = new ArrayList<>();

		public CGAAnnot(String name, CGAAnnotArgument... arguments) {
			this.name = name;
			this.arguments.addAll(List.of(arguments));
		}

		public String name() {
			return name;
		}

		/** Live list. */
		public List<CGAAnnotArgument> getArguments() {
			return arguments;
		}
	}

	/** A bool, float or string argument, optionally named (key = null for positional ones). */
	public static class CGAAnnotArgument {
		public Type type;
		public String key;
		public boolean bval;
		public double dval;
		public String sval;

		public CGAAnnotArgument(String key, Object value) {
			this.key = key;
			if (value instanceof Boolean b) {
				type = Type.BOOL;
				bval = b;
			} else if (value instanceof Number n) {
				type = Type.FLOAT;
				dval = n.doubleValue();
			} else {
				type = Type.STR;
				sval = String.valueOf(value);
			}
		}

		public Object value() {
			return switch (type) {
			case BOOL -> (Object) bval;
			case FLOAT -> dval;
			default -> sval;
			};
		}
	}
}
