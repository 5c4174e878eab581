/* Stand-in for the rule language's typed element and its value types (with the class-file descriptors compiled rule files store them as). */
package com.esri.lang.cga.ast;

import com.esri.lang.cga.CGABackendInfo.Type;

public interface ITypedNode {
	Signature getSignature();

	enum CGAType {
		BOOL(Type.BOOL, "Z"), FLOAT(Type.FLOAT, "D"), STR(Type.STR, "Ljava/lang/String;"), BOOLA(Type.BOOLA, "[Z"), FLOATA(Type.FLOATA, "[D"),
		STRA(Type.STRA, "[Ljava/lang/String;"), SHAPE(null, "V"), UNKNOWN(null, "Ljava/lang/Object;");

		private final Type type;
		public final String descriptor;

		CGAType(Type type, String descriptor) {
			this.type = type;
			this.descriptor = descriptor;
		}

		/** The type with this class-file descriptor; UNKNOWN if none has it. */
		public static CGAType of(String descriptor) {
			for (CGAType t : values())
				if (t.descriptor.equals(descriptor))
					return t;
			return UNKNOWN;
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
