/* Stand-in for the host's layer group: a folder of layers (and groups) in the scene tree. */
package com.talmetra.cemodel;

import java.util.List;

public class CELayerGroup {
	private final List<Object> children;

	public CELayerGroup(Object... children) {
		this.children = List.of(children);
	}

	public Object[] getChildren(Object o) {
		return children.toArray();
	}
}
