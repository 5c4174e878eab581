/* Stand-in for the rule language's back-end type table: the attribute value types and their defaults. */
package com.esri.lang.cga;

public class CGABackendInfo {
	public enum SimpleType { BOOL, FLOAT, STR }

	public enum Type {
		BOOL("bool"), FLOAT("float"), STR("string"), BOOLA("bool[]"), FLOATA("float[]"), STRA("string[]");

		private final String name;

		Type(String name) {
			this.name = name;
		}

		public boolean isArray() {
			return ordinal() >= BOOLA.ordinal();
		}

		public SimpleType toSimpleType() {
			return SimpleType.values()[ordinal() % 3];
		}

		public Object getDefaultValue() {
			return switch (this) {
			case BOOL -> Boolean.FALSE;
			case FLOAT -> Double.valueOf(0);
			case STR -> "";
			case BOOLA -> new boolean[0];
			case FLOATA -> new double[0];
			case STRA -> new String[0];
			};
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
