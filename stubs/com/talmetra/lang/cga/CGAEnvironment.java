/*
 * Stand-in for the rule compiler's view of a rule file: parses its text (one declaration a line, a rule or value continued
 * on indented lines: version, import, style, attr, const, rule, function, with annotations before them; comments blanked out) into
 * styles, definitions, annotations and imports with their text regions, and records the first syntax error.
 */
package com.talmetra.lang.cga;

import com.esri.lang.cga.ast.Annotation;
import com.esri.lang.cga.ast.Definition;
import com.esri.lang.cga.ast.Import;
import com.esri.lang.cga.ast.ITypedNode.CGAType;
import com.esri.lang.cga.ast.Style;
import com.esri.lang.cga.ast.StyleDecl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.tree.CommonTree;
import org.corebounce.io.XFile;
import org.corebounce.util.TextUtilities;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class CGAEnvironment {
	private static final String ID = "[A-Za-z_][A-Za-z_0-9]*", STR = "\"(?:[^\"\\\\\\n]|\\\\.)*\"";
	static final Pattern STRING = Pattern.compile(STR);
	private static final Pattern VERSION = Pattern.compile("version\\s+(" + STR + ")"),
			IMPORT = Pattern.compile("import\\s+(" + ID + ")\\s*:\\s*(" + STR + ")"),
			STYLE = Pattern.compile("style\\s+(" + ID + ")(?:\\s+extends\\s+(" + ID + "))?"),
			ATTR = Pattern.compile("(attr|const)\\s+(" + ID + ")\\s*=(.*)"),
			RULE = Pattern.compile("(" + ID + ")\\s*(?:\\(([^()]*)\\))?\\s*(-->|=)(.*)"), ANNOT = Pattern.compile("@" + ID),
			DECLARATION = Pattern.compile("@|(attr|const|style|import|version)\\b"),
			ARG = Pattern.compile("\\s*(" + ID + ")\\s*=(.*)", Pattern.DOTALL), NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?"),
			EMPTY_ARRAY = Pattern.compile("(bool|float|string)Array\\(\\s*\\)"), BOOL = Pattern.compile(".*(==|!=|<|>|&&|\\|\\||!|\\btrue\\b|\\bfalse\\b).*");
	/** Annotations that always belong to the file. */
	private static final Set<String> FILE_ANNOTATIONS = Set.of("@Summary", "@Tags", "@Usage", "@Constraints", "@Credits");

	private final XFile file;
	private final IDocument document;
	/** The text with comments blanked out (same offsets). */
	final String code;
	private final Map<String, Style> styles = new LinkedHashMap<>();
	private final Map<String, Annotation> annotations = new LinkedHashMap<>();
	private final List<Import> imports = new ArrayList<>();
	final List<Definition> definitions = new ArrayList<>();
	private IRegion versionRegion = new Region(0, 0);
	/** The version string; the first syntax error ("line n: ..."), null if the file parses. */
	String version, error;

	CGAEnvironment(XFile file) throws IOException {
		this.file = file;
		try (InputStream in = file.getInputStream()) {
			document = new Document(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		code = blankComments(document.get());
		parse();
	}

	private void error(int offset, String message) {
		if (error == null)
			error = "line " + (code.substring(0, offset).split("\n", -1).length) + ": " + message;
	}

	private String blankComments(String t) {
		final char[] c = t.toCharArray();
		for (int i = 0; i < c.length; i++)
			if (c[i] == '"')
				for (i++; i < c.length && c[i] != '"' && c[i] != '\n'; i++)
					i += c[i] == '\\' ? 1 : 0;
			else if (t.startsWith("//", i))
				for (; i < c.length && c[i] != '\n'; i++)
					c[i] = ' ';
			else if (t.startsWith("/*", i)) {
				int e = t.indexOf("*/", i + 2);
				if (e < 0) {
					error = "line " + (t.substring(0, i).split("\n", -1).length) + ": unterminated comment";
					e = c.length;
				}
				for (int j = i; j < Math.min(e + 2, c.length); j++)
					c[j] = c[j] == '\n' ? '\n' : ' ';
				i = e + 1;
			}
		return new String(c);
	}

	private Style style(String name) {
		return styles.computeIfAbsent(name, n -> new Style(file, n));
	}

	private void parse() {
		final List<int[]> pending = new ArrayList<>(); // annotations not attached yet: {offset, end}
		final Map<Style, String> parents = new LinkedHashMap<>();
		final Map<Definition, Integer> values = new LinkedHashMap<>(); // where the value expression or body starts
		Style style = style("Default");
		Definition open = null;
		for (int s = 0, e, line = 1; s <= code.length(); s = e + 1, line++) {
			e = code.indexOf('\n', s);
			e = e < 0 ? code.length() : e;
			int p = s, te = e;
			while (p < te && Character.isWhitespace(code.charAt(p)))
				p++;
			while (te > p && Character.isWhitespace(code.charAt(te - 1)))
				te--;
			if (p == te)
				open = null;
			else if (p > s && open != null && !DECLARATION.matcher(code).region(p, te).lookingAt())
				open.lines.add(new int[] { line, p, te });
			else {
				open = null;
				for (Matcher m = ANNOT.matcher(code).region(p, te); m.lookingAt(); m.region(p, te)) {
					int q = m.end();
					if (q < te && code.charAt(q) == '(')
						q = close(q, te);
					if (q < 0) {
						error(p, "unclosed annotation");
						break;
					}
					pending.add(new int[] { p, q });
					for (p = q; p < te && Character.isWhitespace(code.charAt(p));)
						p++;
				}
				final String rest = code.substring(p, te);
				Matcher m;
				if (rest.isEmpty())
					continue;
				else if ((m = VERSION.matcher(rest)).matches()) {
					version = m.group(1).substring(1, m.group(1).length() - 1);
					versionRegion = new Region(p, te - p);
					attach(pending, annotations, null);
				} else if ((m = IMPORT.matcher(rest)).matches()) {
					final String path = TextUtilities.unescapeAsSourceString(m.group(2).substring(1, m.group(2).length() - 1));
					XFile f = null;
					try {
						f = new WSCGAFileResolver(file.getProject()).resolveImportPath(file, path);
					} catch (RuntimeException x) {
						// left unresolved
					}
					imports.add(new Import(file, p, te - p, m.group(1), path, f));
					attach(pending, annotations, null);
				} else if ((m = STYLE.matcher(rest)).matches()) {
					style = style(m.group(1));
					final CommonTree t = new CommonTree(new CommonToken(1, "style"));
					for (int g = 1; g <= 2; g++)
						if (m.group(g) != null)
							t.addChild(new CommonTree(new CommonToken(2, m.group(g))));
					final StyleDecl d = new StyleDecl(file, p, te - p, t);
					style.getDeclarations().add(d);
					parents.put(style, m.group(2));
					attach(pending, d.getAnnotations(), style);
				} else if ((m = ATTR.matcher(rest)).matches() || (m = RULE.matcher(rest)).matches()) {
					final boolean attr = m.pattern() == ATTR;
					final List<String[]> params = new ArrayList<>();
					if (!attr && m.group(2) != null && !m.group(2).isBlank())
						for (String a : split(m.group(2), ',')) {
							final String[] w = a.trim().split("\\s+");
							params.add(w.length == 2 ? w : new String[] { null, w[0] });
						}
					open = new Definition(file, attr ? m.group(1).equals("attr") ? Definition.ATTR : Definition.FUNCTION
							: m.group(3).equals("-->") ? Definition.RULE : Definition.FUNCTION, style, m.group(attr ? 2 : 1), params);
					open.lines.add(new int[] { line, p, te });
					values.put(open, p + m.start(attr ? 3 : 4));
					definitions.add(open);
					style.getDeclaredDefinitions(0, 0).add(open);
					attach(pending, open.getAnnotations(), style);
				} else
					error(p, "syntax error at '" + rest + "'");
			}
		}
		attach(pending, annotations, null);
		values.forEach((d, v) -> {
			d.value = code.substring(v, d.getFullRegion().getOffset() + d.getFullRegion().getLength());
			if (!balanced(code.substring(d.getFullRegion().getOffset(), v) + d.value))
				error(v, "unbalanced brackets or string in " + d.getName());
		});
		parents.forEach((st, p) -> {
			st.parent = p != null ? styles.get(p) : st.getName().equals("Default") ? null : styles.get("Default");
			if (p != null && st.parent == null)
				error(st.getDeclarations().get(0).offset, "unknown style " + p);
		});
		for (Style st : styles.values()) {
			int n = 0;
			for (Style a = st.parent; a != null && n <= styles.size(); a = a.parent)
				n++;
			if (n > styles.size())
				error(st.getDeclarations().get(0).offset, "cyclic style " + st.getName());
		}
	}

	/** The index after the parenthesis that closes the one at open, within [open, end); -1 if none does. */
	private int close(int open, int end) {
		int depth = 0;
		for (int i = open; i < end; i++) {
			final char c = code.charAt(i);
			if (c == '"') {
				final Matcher m = STRING.matcher(code).region(i, end);
				if (!m.lookingAt())
					return -1;
				i = m.end() - 1;
			} else if (c == '(')
				depth++;
			else if (c == ')' && --depth == 0)
				return i + 1;
		}
		return -1;
	}

	private static boolean balanced(String s) {
		final StringBuilder stack = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '"') {
				final Matcher m = STRING.matcher(s).region(i, s.length());
				if (!m.lookingAt())
					return false;
				i = m.end() - 1;
			} else if ("([{".indexOf(c) >= 0)
				stack.append(")]}".charAt("([{".indexOf(c)));
			else if (")]}".indexOf(c) >= 0 && (stack.length() == 0 || stack.charAt(stack.length() - 1) != c))
				return false;
			else if (")]}".indexOf(c) >= 0)
				stack.setLength(stack.length() - 1);
		}
		return stack.length() == 0;
	}

	/** Splits at sep outside strings and brackets. */
	static List<String> split(String s, char sep) {
		final List<String> r = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '"') {
				final Matcher m = STRING.matcher(s).region(i, s.length());
				i = m.lookingAt() ? m.end() - 1 : s.length();
			} else if ("([{".indexOf(c) >= 0)
				depth++;
			else if (")]}".indexOf(c) >= 0)
				depth--;
			else if (c == sep && depth == 0) {
				r.add(s.substring(start, i));
				start = i + 1;
			}
		}
		r.add(s.substring(start));
		return r;
	}

	/** Makes the pending annotations nodes in map (file annotations always go to the file's). */
	private void attach(List<int[]> pending, Map<String, Annotation> map, Style style) {
		for (int[] r : pending) {
			final String text = code.substring(r[0], r[1]);
			final int paren = text.indexOf('(');
			final String name = (paren < 0 ? text : text.substring(0, paren)).trim();
			final boolean file = FILE_ANNOTATIONS.contains(name);
			final Annotation a = new Annotation(this.file, r[0], r[1] - r[0], name, file ? null : style);
			if (paren >= 0 && !text.substring(paren + 1, text.length() - 1).isBlank()) {
				int o = r[0] + paren + 1;
				for (String arg : split(text.substring(paren + 1, text.length() - 1), ',')) {
					final Matcher m = ARG.matcher(arg);
					final Object v = literal(m.matches() ? m.group(2) : arg);
					if (v == null)
						error(o, "bad annotation argument '" + arg.trim() + "'");
					a.params.add(new Annotation.Param(this.file, o, arg.length(), m.matches() ? m.group(1) : null, v));
					o += arg.length() + 1;
				}
			}
			(file ? annotations : map).put(name, a);
		}
		pending.clear();
	}

	/** A literal's value: Boolean, Double, or a String as written between the quotes; null if s is no literal. */
	static Object literal(String s) {
		s = s.trim();
		if (s.equals("true") || s.equals("false"))
			return Boolean.valueOf(s);
		if (STRING.matcher(s).matches())
			return s.substring(1, s.length() - 1);
		return NUMBER.matcher(s).matches() ? Double.valueOf(s) : null;
	}

	/** The value of a literal expression (strings unescaped; arrays of literals of one type as boolean[], double[], String[]); null if it is none. */
	static Object value(String expr) {
		expr = expr.trim();
		final Matcher m = EMPTY_ARRAY.matcher(expr);
		if (m.matches())
			return Array.newInstance(m.group(1).equals("bool") ? boolean.class : m.group(1).equals("float") ? double.class : String.class, 0);
		if (expr.startsWith("[") && expr.endsWith("]")) {
			final List<String> es = split(expr.substring(1, expr.length() - 1), ',');
			Object r = null;
			for (int i = 0; i < es.size(); i++) {
				final Object v = value(es.get(i));
				if (v == null || v.getClass().isArray() || r != null && !(Array.get(r, 0).getClass() == v.getClass()))
					return null;
				if (r == null)
					r = Array.newInstance(v instanceof Boolean ? boolean.class : v instanceof Double ? double.class : String.class, es.size());
				Array.set(r, i, v);
			}
			return r;
		}
		final Object v = literal(expr);
		return v instanceof String s ? TextUtilities.unescapeAsSourceString(s) : v;
	}

	/** The type of an attribute's value: of its literal value, else guessed from the expression. */
	static CGAType type(String expr, Object value) {
		if (value != null)
			for (CGAType t : CGAType.values())
				if (t.toType() != null && t.toType().getDefaultValue().getClass() == value.getClass())
					return t;
		expr = expr.trim();
		return expr.startsWith("[") ? expr.contains("\"") ? CGAType.STRA : CGAType.FLOATA
				: expr.contains("\"") ? CGAType.STR : BOOL.matcher(expr).matches() ? CGAType.BOOL : CGAType.FLOAT;
	}

	/** The type a parameter is declared with ("float", "string[]", ...); UNKNOWN if none. */
	static CGAType type(String name) {
		for (CGAType t : CGAType.values())
			if (t.toType() != null && t.toString().equals(name))
				return t;
		return CGAType.UNKNOWN;
	}

	public XFile getFile() {
		return file;
	}

	public IDocument getDocument() {
		return document;
	}

	public Style getStyle(String name) {
		return styles.get(name);
	}

	/** Default first, then in the order of their first declaration. */
	public Collection<Style> getStyles() {
		return styles.values();
	}

	/** File annotations. */
	Collection<Annotation> getAnnotations() {
		return annotations.values();
	}

	public Annotation getAnnotation(String name) {
		return annotations.get(name);
	}

	public Collection<Import> getStaticImports() {
		return imports;
	}

	/** The 'version "..."' line, else an empty region at 0. */
	public IRegion getVersionRegion() {
		return versionRegion;
	}
}
