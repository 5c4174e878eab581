/*
 * Filters each object's toString against ASCII letters, digits, '_', '-' and '.', and substitutes
 * "unnamed" when nothing remains. TextUtilities.makeUniqueByNumber then makes the list unique
 * using spaceReplacement.
 */
package com.talmetra.cga;

import java.util.ArrayList;
import java.util.Collection;

import org.corebounce.util.TextUtilities;

public final class ModelExportUtilities {
	public static ArrayList<String> extractUniqueNames(Collection<?> objs, char spaceReplacement) {
		final ArrayList<String> names = new ArrayList<String>();
		for(Object obj : objs) {
			final String shortName = TextUtilities.filter(obj.toString(), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-.");
			names.add(shortName.isEmpty() ? "unnamed" : shortName);
		}
		return TextUtilities.makeUniqueByNumber(names, spaceReplacement);
	}
}
