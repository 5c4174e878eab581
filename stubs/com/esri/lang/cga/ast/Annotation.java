/*
 * Stand-in for the rule language's annotation node (e.g. @Range(min=0, max=10): its literal parameters and source region)
 * and its annotation vocabulary: reads ranges, groups, order, descriptions and file properties from the annotations of
 * compiled rule file entries.
 */
package com.esri.lang.cga.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import com.esri.cgac.AbstractRuleFileInfo;
import com.esri.cgac.AbstractRuleFileInfo.CGAAnnot;
import com.esri.cgac.AbstractRuleFileInfo.CGAAnnotArgument;
import com.esri.cgac.AbstractRuleFileInfo.CGAEntry;
import com.esri.lang.cga.CGABackendInfo.SimpleType;
import com.esri.lang.cga.CGABackendInfo.Type;

import org.corebounce.io.XFile;

public class Annotation extends CGANode {
	public enum Enum {
		ANGLE_DEG("@Angle"), COLOR("@Color"), CONSTRAINTS("@Constraints"), CREDITS("@Credits"), DESCRIPTION("@Description"),
		DISPLAY_NAME("@DisplayName"), DISTANCE("@Distance"), ENUM("@Enum"), FILE("@File"), GROUP("@Group"), HIDDEN("@Hidden"),
		INLINE("@InLine"), INMESH("@InMesh"), INPOINT("@InPoint"), INPOLYGON("@InPolygon"), ORDER("@Order"),
		PERCENT("@Percent"), RANGE("@Range"), START_RULE("@StartRule"), SUMMARY("@Summary"), TAGS("@Tags"), USAGE("@Usage");

		/** The annotation as written in source. */
		public final String label;

		Enum(String label) {
			this.label = label;
		}
	}

	public static class FloatRange {
		public final double min, max, step;
		public boolean restricted;

		public FloatRange(double min, double max) {
			this(min, max, 0, false);
		}

		public FloatRange(double min, double max, double step, boolean restricted) {
			this.min = min;
			this.max = max;
			this.step = step;
			this.restricted = restricted;
		}

		/** Snaps to min + k * step (if step > 0), then clamps to [min, max]; NaN bounds are open. */
		public double snapAndClamp(double v) {
			if (step > 0 && !Double.isNaN(min))
				v = min + Math.round((v - min) / step) * step;
			return v < min ? min : v > max ? max : v;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof FloatRange r && Double.compare(min, r.min) == 0 && Double.compare(max, r.max) == 0
					&& Double.compare(step, r.step) == 0 && restricted == r.restricted;
		}

		@Override
		public int hashCode() {
			return Objects.hash(min, max, step, restricted);
		}
	}

	/** The choices of an attribute (@Enum, or @Range of non-float values). */
	public record EnumRange(List<Object> values, boolean restricted) {}

	/** Parameter of an annotation: a literal value (Boolean, Double, or String as written between the quotes), named by key or positional (key null). */
	public static class Param extends CGANode {
		public final String key;
		public final Object value;

		public Param(XFile file, int offset, int length, String key, Object value) {
			super(file, offset, length);
			this.key = key;
			this.value = value;
		}

		public String evalStr() {
			return String.valueOf(value);
		}
	}

	public final String name;
	public final List<Param> params = new ArrayList<>();
	private final Style style;

	/** style: the style the annotated definition or style declaration belongs to, null for file annotations. */
	public Annotation(XFile file, int offset, int length, String name, Style style) {
		super(file, offset, length);
		this.name = name;
		this.style = style;
	}

	public int getParamCount() {
		return params.size();
	}

	public Param getParam(int i) {
		return params.get(i);
	}

	public Style getStyle() {
		return style;
	}

	public static boolean has(ISimpleAnnotated a, String label) {
		return a instanceof CGAEntry e && e.getAnnotation(label) != null;
	}

	public static String getDisplayName(CGAEntry e) {
		return first(strings(e.getAnnotations(), Enum.DISPLAY_NAME));
	}

	public static double getOrder(CGAEntry e) {
		return number(e.getAnnotation(Enum.ORDER.label));
	}

	/** The float argument of @Group("A", "B", order). */
	public static double getGroupOrder(CGAEntry e) {
		return number(e.getAnnotation(Enum.GROUP.label));
	}

	/** The string arguments of @Group("A", "B", order): {"A", "B"}. */
	public static String[] getGroupPath(CGAEntry e) {
		String[] r = strings(e.getAnnotations(), Enum.GROUP);
		return r == null ? new String[0] : r;
	}

	public static String getDescription(CGAEntry e) {
		return first(strings(e.getAnnotations(), Enum.DESCRIPTION));
	}

	private static final List<String> RANGE_KEYS = List.of("min", "max", "stepsize");

	/** @Range(min, max) or @Range(min=.., max=.., stepsize=.., restricted=..) on a float attribute; restricted by default. */
	public static FloatRange getFloatRange(CGAEntry e, Type type) {
		CGAAnnot a = e.getAnnotation(Enum.RANGE.label);
		if (a == null || type.toSimpleType() != SimpleType.FLOAT)
			return null;
		double[] v = { Double.NaN, Double.NaN, 0 };
		boolean restricted = true;
		int pos = 0;
		for (CGAAnnotArgument g : a.getArguments())
			if (g.type == Type.BOOL && "restricted".equals(g.key))
				restricted = g.bval;
			else if (g.type == Type.FLOAT) {
				int i = g.key == null ? pos++ : RANGE_KEYS.indexOf(g.key);
				if (i >= 0 && i < 3)
					v[i] = g.dval;
			}
		return Double.isNaN(v[0]) || Double.isNaN(v[1]) ? null : new FloatRange(v[0], v[1], v[2], restricted);
	}

	/** The unnamed arguments of @Enum (or @Range) that have the attribute's type. */
	public static EnumRange getEnumRange(CGAEntry e, Type type) {
		CGAAnnot a = e.getAnnotation(Enum.ENUM.label);
		if (a == null)
			a = e.getAnnotation(Enum.RANGE.label);
		if (a == null)
			return null;
		List<Object> values = new ArrayList<>();
		boolean restricted = true;
		for (CGAAnnotArgument g : a.getArguments())
			if (g.type == Type.BOOL && "restricted".equals(g.key))
				restricted = g.bval;
			else if (g.key == null && g.type.toSimpleType() == type.toSimpleType())
				values.add(g.value());
		return values.isEmpty() ? null : new EnumRange(values, restricted);
	}

	/** For string attributes: {"@File", ext...} or {"@Color"}; null if neither is present. */
	public static String[] getTypeOfStringAnnotation(CGAEntry e, Type type) {
		if (type.toSimpleType() == SimpleType.STR)
			for (Enum k : new Enum[] { Enum.FILE, Enum.COLOR }) {
				String[] s = strings(e.getAnnotations(), k);
				if (s != null)
					return Stream.concat(Stream.of(k.label), Arrays.stream(s)).toArray(String[]::new);
			}
		return null;
	}

	public static String getSummary(AbstractRuleFileInfo info) {
		return first(strings(info.getAnnotations(), Enum.SUMMARY));
	}

	public static String[] getTags(AbstractRuleFileInfo info) {
		return strings(info.getAnnotations(), Enum.TAGS);
	}

	public static String getUsage(AbstractRuleFileInfo info) {
		return first(strings(info.getAnnotations(), Enum.USAGE));
	}

	public static String getConstraints(AbstractRuleFileInfo info) {
		return first(strings(info.getAnnotations(), Enum.CONSTRAINTS));
	}

	public static String[] getCredits(AbstractRuleFileInfo info) {
		return strings(info.getAnnotations(), Enum.CREDITS);
	}

	/** The known label that name misspells (differs in case or by at most 2 edits); null if name is known or unlike all. */
	public static String getCorrectNameIfMisspelled(String name) {
		for (Enum k : Enum.values())
			if (k.label.equals(name))
				return null;
		for (Enum k : Enum.values())
			if (distance(k.label.toLowerCase(), name.toLowerCase()) <= 2)
				return k.label;
		return null;
	}

	private static int distance(String a, String b) {
		int[] d = new int[b.length() + 1];
		for (int j = 0; j < d.length; j++)
			d[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diag = d[0];
			d[0] = i;
			for (int j = 1; j < d.length; j++) {
				int t = d[j];
				d[j] = Math.min(Math.min(d[j], d[j - 1]) + 1, diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diag = t;
			}
		}
		return d[b.length()];
	}

	/** The string arguments of the annotation, null if it is absent. */
	private static String[] strings(List<CGAAnnot> annotations, Enum k) {
		CGAAnnot a = AbstractRuleFileInfo.find(annotations, k.label);
		return a == null ? null : a.getArguments().stream().filter(g -> g.type == Type.STR).map(g -> g.sval).toArray(String[]::new);
	}

	private static String first(String[] s) {
		return s == null || s.length == 0 ? null : s[0];
	}

	/** The first float argument, Double.MAX_VALUE (sorts last) if none. */
	private static double number(CGAAnnot a) {
		if (a != null)
			for (CGAAnnotArgument g : a.getArguments())
				if (g.type == Type.FLOAT)
					return g.dval;
		return Double.MAX_VALUE;
	}
}
