/* Stand-in for the engine's codec description: here only the kinds of content the engine reads and writes. */
package com.esri.cgac;

public abstract class AbstractCodecInfo {
	public enum ContentType { CT_CGB, CT_GEOMETRY, CT_TEXTURE }
}
