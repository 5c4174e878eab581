/* Stand-in for the procedural engine's encoder options: what to generate and key/value option pairs (e.g. "origin"), kept for the engine. */
package com.esri.prt.clients.ce;

import java.util.EnumSet;

public class EncoderOptionsList {
	final EnumSet<IDerivable.Generate> generate;
	final Object[] keyValues;

	public EncoderOptionsList(EnumSet<IDerivable.Generate> generate, Object[] keyValues) {
		this.generate = generate;
		this.keyValues = keyValues;
	}
}
