/* Stand-in for the host's colour widget: only its check of web colour strings ("#rrggbb"). */
package org.corebounce.ui;

public class ColorCombo {
	public static boolean isValidColorString(String s) {
		return s != null && s.matches("#[0-9a-fA-F]{6}");
	}
}
