/* Stand-in for the procedural engine's shape tree of one derivation and its pickable nodes. */
package com.esri.prt.clients.ce;

import org.corebounce.lib3d2.IC3DIntersectableObject;

public interface IShapeTree {
	DerivationContext getDerivationContext();

	interface IShapeTreeNode extends IC3DIntersectableObject {
		IShapeTree getShapeTree();

		String getTreeKey();
	}
}
