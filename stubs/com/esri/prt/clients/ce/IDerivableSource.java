/* Stand-in for the host's scene object that yields derivables (a shape or a static model). */
package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.lib3d2.IC3DObject;

public interface IDerivableSource extends IC3DObject, IAttributeObject {
	IDerivable[] getDerivables(boolean onlyVisible);

	Object getModel();

	UUID getUUID();

	Object getContainer();
}
