/* Stand-in for the renderer's native side of one scene: keeps the set of derivation contexts it draws. */
package com.esri.prt.clients.ce;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class NativeRender {
	/** Decorations drawn on top of shapes (selection, highlights); none are defined in this phase. */
	public enum Decorations {
		;

		private static final Decorations[] VALUES = values();

		public static Decorations[] valuesro() {
			return VALUES;
		}
	}

	private final Set<IRenderableDerivationContext> dcs = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	public void addAllDCs(Collection<? extends IRenderableDerivationContext> c) {
		dcs.addAll(c);
	}

	public void removeDC(IRenderableDerivationContext dc) {
		dcs.remove(dc);
	}
}
