/* Stand-in for the host's view of an object whose rule attributes come from attribute sources (identity, container, attribute lists). */
package com.esri.prt.clients.ce;

import java.util.UUID;

import org.corebounce.adapters.ListAdapter;

public interface IAttributeSourceProvider extends IAttributeObject {
	UUID getUUID();

	int getSubObjId();

	Object getContainer();

	int getNumAttributeLists();

	ListAdapter<? extends IAttributeSourceRow> getAttributeList(int index);
}
