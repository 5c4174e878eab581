/* Stand-in for the host framework's text helper: marks a text whose translation is missing, as "!key!". */
package org.corebounce.caf;

public final class I18Ncaf {
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
