/* Stand-in for the portal client's utilities: file-name sanitizing and byte-size formatting. */
package com.esri.agol.common;

public class AGOLUtilities {
	/** Replaces every run of characters other than letters, digits, '_', '-' and '.' by '_'. */
	public static String sanitizeFileName(String name) {
		return name.replaceAll("[^\\p{L}\\p{N}_.\\-]+", "_");
	}

	/** E.g. 512 -> "512 B", 1536 -> "1.5 KB", 3 * 2^20 -> "3.0 MB". */
	public static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + " B";
		int u = (63 - Long.numberOfLeadingZeros(bytes)) / 10;
		return String.format("%.1f %cB", bytes / Math.pow(1024, u), " KMGTPE".charAt(u));
	}
}
