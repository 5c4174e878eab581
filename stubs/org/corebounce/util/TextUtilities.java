/* Stand-in for the host's text helpers: file names and extensions, paths, splitting, joining, escaping of
 * source-string literals, unique names. */
package org.corebounce.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class TextUtilities {
	private static final String CHARS = "\"\\\n\r\t", ESCAPES = "\"\\nrt";

	public static String filter(String s, String allowedChars) {
		final StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			if (allowedChars.indexOf(c) >= 0)
				b.append(c);
		return b.toString();
	}

	/** Spaces become spaceReplacement; a repeated name gets "_1", "_2", ... appended. */
	public static ArrayList<String> makeUniqueByNumber(List<String> names, char spaceReplacement) {
		final ArrayList<String> result = new ArrayList<>();
		final Set<String> used = new HashSet<>();
		for (String name : names) {
			final String base = name.replace(' ', spaceReplacement);
			String n = base;
			for (int i = 1; !used.add(n); i++)
				n = base + "_" + i;
			result.add(n);
		}
		return result;
	}

	public static String getShortClassName(Object o) {
		final String n = o.getClass().getName();
		return n.substring(n.lastIndexOf('.') + 1);
	}

	public static String toString(IPath path) {
		return path.toString();
	}

	public static String toString(String prefix, String separator, String suffix, Object[] items, int fromIndex) {
		final StringBuilder b = new StringBuilder(prefix);
		for (int i = fromIndex; i < items.length; i++)
			b.append(i > fromIndex ? separator : "").append(items[i]);
		return b.append(suffix).toString();
	}

	/** Extensions may be given as "cga", ".cga" or "*.cga"; compared case-insensitively. */
	public static boolean hasFileExtension(String fileName, String... exts) {
		final String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
		if (ext.length() == fileName.length())
			return false;
		for (String e : exts)
			if (ext.equalsIgnoreCase(e.substring(e.lastIndexOf('.') + 1)))
				return true;
		return false;
	}

	public static boolean hasFileExtension(IResource res, String... exts) {
		return hasFileExtension(res.getName(), exts);
	}

	public static String getFileNameWithoutExtension(String path) {
		return stripFileExtension(path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1));
	}

	public static String stripFileExtension(String name) {
		final int i = name.lastIndexOf('.');
		return i > name.lastIndexOf('/') ? name.substring(0, i) : name;
	}

	/** Text before the last '/', or "" when there is none or it is the leading one. */
	public static String getParentPath(String path) {
		final int i = path.lastIndexOf('/');
		return i > 0 ? path.substring(0, i) : "";
	}

	/** Splits at every sep, keeping empty fields: ";a;" gives {"", "a", ""}. */
	public static String[] split(String s, char sep) {
		return s.split(Pattern.quote(String.valueOf(sep)), -1);
	}

	public static int count(String s, char c) {
		return (int) s.chars().filter(x -> x == c).count();
	}

	public static String intToHex(int v) {
		return String.format("%08x", v);
	}

	public static String intern(String s) {
		return s == null ? null : s.intern();
	}

	/** Formats with '.' as decimal separator in every locale, matching Double.parseDouble on the way back. */
	public static DecimalFormat decimalFormat(String pattern) {
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
	}

	public static String escapeAsSourceString(String s) {
		final StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			final int i = CHARS.indexOf(c);
			if (i < 0)
				b.append(c);
			else
				b.append('\\').append(ESCAPES.charAt(i));
		}
		return b.toString();
	}

	public static String unescapeAsSourceString(String s) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
				final int k = ESCAPES.indexOf(c);
				if (k >= 0)
					c = CHARS.charAt(k);
			}
			b.append(c);
		}
		return b.toString();
	}
}
