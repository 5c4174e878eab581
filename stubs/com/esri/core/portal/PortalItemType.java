/* Stand-in for the portal client's item types: the type names items are published under. */
package com.esri.core.portal;

public enum PortalItemType {
	RULE_PACKAGE("Rule Package");

	private final String name;

	PortalItemType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
