/* Stand-in for the rule language's typed element and its value types. */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo.Type;

public interface ITypedNode {
	Signature getSignature();

	enum CGAType {
		BOOL(Type.BOOL), FLOAT(Type.FLOAT), STR(Type.STR), BOOLA(Type.BOOLA), FLOATA(Type.FLOATA), STRA(Type.STRA), SHAPE(null), UNKNOWN(null);

		private final Type type;

		CGAType(Type type) {
			this.type = type;
		}

		/** The attribute value type; null for SHAPE and UNKNOWN. */
		public Type toType() {
			return type;
		}

		public CGAType toArrayType() {
			return type == null || type.isArray() ? this : values()[ordinal() + 3];
		}

		@Override
		public String toString() {
			return type == null ? name().toLowerCase() : type.toString();
		}
	}
}
